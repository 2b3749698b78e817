/*
 * Queues map actions from any thread for an ActionExecutor, and runs a background poll thread that
 * ticks about fps times per second. enqueue and addMove add actions and post a flush request. The
 * poll thread turns any number of requests posted between two ticks into one
 * execute(MapAction.TYPE_FLUSH). The queued list is drained through runNext, flushActions or
 * clearActions, each under the actions list's monitor. onMapParam stamps activity, and the poll
 * thread reports a timeout once 500 ms pass with no new parameters.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;
import java.util.LinkedList;

public class ActionQueue implements MapParamListener {
	/**
	 * Guarded by its own monitor wherever it is touched; index 0 is the next action runNext hands
	 * out.
	 */
	private ArrayList<MapAction> actions = new ArrayList<MapAction>();
	/**
	 * Scratch list reused by flushActions and clearActions to hold the actions they keep.
	 */
	private ArrayList<MapAction> pendingActions = new ArrayList<MapAction>();
	/**
	 * Flush tokens; only emptiness matters, so many requests between two ticks collapse into one
	 * flush.
	 */
	private LinkedList<Object> pendingFlush;

	private PollThread poller;
	/**
	 * Ticks per second of the poll thread; 60 gives a 16 ms sleep.
	 */
	private int fps = 60;

	private boolean pendingIdle;
	private long lastActivityTime;
	private TimeoutListener timeoutListener;

	private ActionExecutor executor;
	private CameraController.MapTaskListener actionObserver = null;

	public ActionQueue(final ActionExecutor executor) {
		this.executor = executor;
		pendingFlush = new LinkedList<Object>();
	}

	public void start() {
		poller = new PollThread();
		poller.start();
	}

	public void stop() {
		if (poller != null) {
			// destroy only clears the loop flag, so join waits until the thread finishes its
			// current sleep, at most one frame delay.
			poller.destroy();
			try {
				poller.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setTimeoutListener(TimeoutListener listener) {
		timeoutListener = listener;
	}

	public void enqueue(MapAction action) {
		synchronized (actions) {
			// At 201 queued actions the next enqueue drops them all, leaving just the new one.
			if (actions.size() > 200) { // 队列过大时直接清空
				actions.clear();
			}
			actions.add(action);
		}
		requestFlush();
	}

	public void requestFlush() {
		synchronized (pendingFlush) {
			pendingFlush.add(MapAction.TYPE_FLUSH);
		}
	}

	public void addMove(double x, double y) {
		synchronized (actions) {
			// Folds trailing type-3 moves into this one by summing offsets, e.g. queued (2,1) then
			// (3,0) plus a new (1,1) become a single (6,2).
			while (!actions.isEmpty()) {
				MapAction last = actions.get(actions.size() - 1);
				if (last.type == 3) {
					actions.remove(actions.size() - 1);
					x += last.params[0];
					y += last.params[1];
				} else {
					break;
				}
			}

			// enqueue takes the same monitor again, which Java allows because the lock is
			// reentrant.
			enqueue(new MapAction(3, new double[] { x, y }));
		}
	}

	public void removeByType(int type) {
		synchronized (actions) {
			int count = actions.size();
			if (count != 0) {
				MapAction mapAction;
				for (int i = 0; i < count; i++) {
					mapAction = actions.get(i);
					if (mapAction != null && mapAction.type == type) {
						actions.remove(i);
						count--;
						// Steps back after a removal so the element shifted into slot i is also
						// checked and every match is removed.
						i--;
					}
				}
			}
		}
	}

	/**
	 * Every cancellable action runs now. The cantBeCanceled ones keep their order and are put back
	 * into the queue, and pendingActions is reused as the spare list.
	 */
	public void flushActions() {
		pendingActions.clear();
		boolean isFound = false;
		synchronized (actions) {
			for (MapAction a : actions) {
				if (a.cantBeCanceled) {
					isFound = true;
					pendingActions.add(a);
				} else {
					a.execute();

					// The observer sees each action right after it ran; actions kept for later are
					// not reported.
					if (actionObserver != null) {
						actionObserver.onTask(a);

					}
				}
			}
			actions.clear();
			if (isFound) {
				actions.addAll(pendingActions);
			}
		}
	}

	/**
	 * Same split as flushActions, but executed actions are not reported to the observer.
	 */
	public void clearActions() {
		pendingActions.clear();
		boolean isFound = false;
		synchronized (actions) {
			for (MapAction a : actions) {
				if (a.cantBeCanceled) {
					isFound = true;
					pendingActions.add(a);
				} else {
					a.execute();
				}
			}
			actions.clear();
			if (isFound) {
				actions.addAll(pendingActions);
			}
		}
	}

	public boolean runNext() {
		MapAction action;
		synchronized (actions) {
			if (actions.isEmpty()) {
				return false;
			}
			// Peeks without removing, so the executor runs outside the lock while other threads
			// may still enqueue.
			action = actions.get(0);
		}
		if (action != null) {
			// Read before execution, so the decision reflects the action's state before execute
			// runs.
			boolean canRemove = action.canBeRemoved();
			executor.execute(action);
			if (canRemove) {
				synchronized (actions) {
					// remove(Object) matches by equals, which MapAction does not override, so this
					// exact instance is removed even if new actions arrived meanwhile.
					actions.remove(action);
				}
			}
		}

		// True tells the caller more work is waiting.
		synchronized (actions) {
			return !actions.isEmpty();
		}
	}

	@Override
	public void onMapParam(byte[] data) {
		// Each parameter change restarts the idle window watched by the poll thread.
		pendingIdle = true;
		lastActivityTime = System.currentTimeMillis();
	}

	public void setActionObserver(CameraController.MapTaskListener listner) {
		actionObserver = listner;
	}

	private class PollThread extends Thread {
		private volatile boolean running;

		@Override
		public synchronized void start() {
			running = true;
			super.start();
		}

		public void destroy() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				synchronized (pendingFlush) {
					if (!pendingFlush.isEmpty()) {
						// Runs while holding pendingFlush, so requestFlush callers wait until this
						// flush returns.
						executor.execute(MapAction.TYPE_FLUSH);
						pendingFlush.clear();
					}
				}

				if (pendingIdle) {
					if (System.currentTimeMillis() - lastActivityTime > 500) { // 锁定时长 500 ms
						// Cleared first, so one quiet period yields exactly one onTimeout.
						pendingIdle = false;
						if (timeoutListener != null) {
							timeoutListener.onTimeout();
						}
					}
				}

				try {
					Thread.sleep(frameDelay());
				} catch (InterruptedException ex) {
					// NO OP
				}
			}
		}

		private long frameDelay() {
			// Integer division: 60 fps gives 16 ms; above 1000 fps the result is 0 and is raised
			// to 1.
			long delay = 1000 / fps;
			if (delay == 0) {
				// incase of fps too large
				delay = 1;
			}

			return delay;
		}
	}

	public interface ActionExecutor {
		void execute(MapAction action);
	}
}
