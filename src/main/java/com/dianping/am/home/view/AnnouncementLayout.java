package com.dianping.am.home.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dianping.am.R;
import com.dianping.am.widget.NavigationDot;
import com.dianping.am.widget.NetworkImageView;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.statistics.StatisticsService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 公告板组件
 * 
 */
public class AnnouncementLayout extends FrameLayout implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Auto-advance interval in milliseconds, shared by the flipper and the indicator so both move
	 * on the same beat.
	 */
	private static final int DELEAYED_TIME = 5000;
	private ViewFlipper flipper;
	/**
	 * Minimum horizontal fling speed, in pixels per second, that counts as a page swipe; slower
	 * flings are ignored.
	 */
	protected static final int FLING_VELOCITY = 500;
	private NavigationDot navigationDot;
	private SharedPreferences preferences;
	/**
	 * True only while more than one page is shown; it gates manual flings so a lone page cannot be
	 * swiped.
	 */
	private boolean shouldFlip;
	private Animation PUSH_LEFT_IN;
	private Animation PUSH_LEFT_OUT;
	private Animation PUSH_RIGHT_IN;
	private Animation PUSH_RIGHT_OUT;

	public AnnouncementLayout(Context context) {
		this(context, null);
	}

	public AnnouncementLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Every page step, automatic or manual, passes through these overrides so the indicator
		// dot stays in step with the flipper. navigationDot is assigned later in this constructor,
		// which works because no step can happen before construction ends.
		flipper = new ViewFlipper(context) {
			@Override
			public void showNext() {
				super.showNext();
				navigationDot.moveToNext();
			}

			@Override
			public void showPrevious() {
				super.showPrevious();
				navigationDot.moveToPrevious();
			}
		};
		flipper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		flipper.setFlipInterval(DELEAYED_TIME);
		addView(flipper);

		PUSH_LEFT_IN = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_left_in);
		PUSH_LEFT_OUT = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_left_out);
		PUSH_RIGHT_IN = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_right_in);
		PUSH_RIGHT_OUT = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_right_out);

		// Starts with the left-push pair, which the automatic forward advance uses.
		resetAnimation();

		ImageView btnClose = new ImageView(context);
		btnClose.setImageResource(R.drawable.announcement_close);
		btnClose.setScaleType(ImageView.ScaleType.CENTER);
		// A fixed strip 60 pixels wide at the right edge, full height, drawn over the flipper
		// because it is added after it.
		btnClose.setLayoutParams(new LayoutParams(60, LayoutParams.MATCH_PARENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		addView(btnClose);

		// Dismisses the banner and remembers which titles were showing when it was closed.
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnnouncementLayout.this.setVisibility(View.GONE);
				Editor editor = preferences.edit();
				// The stored list holds title hash codes as strings, newest first, each followed
				// by a comma; split drops the trailing empty piece.
				String announcesHashCode = preferences.getString("announce_list", null);
				List<String> hashCodeList = new ArrayList<String> (20);
				
				if (!TextUtils.isEmpty(announcesHashCode)) {
					hashCodeList.addAll(Arrays.asList(announcesHashCode.split(",")));
				}
				
				// Prepends hash codes not yet stored. For example, stored "11,22," and titles
				// hashing to 33 and 22 give [33, 11, 22], written as "33,11,22,".
				for (int i = 0; i < announces.length; i++) {
					String title = announces[i].getString("Title");
					if (title != null && !hashCodeList.contains(title.hashCode()+"")) {
						hashCodeList.add(0, title.hashCode()+"");
					}
				}
				
				StringBuilder announceHashCode = new StringBuilder();
				// Keeps only the 20 newest entries, so the stored string stays bounded.
				if (hashCodeList.size() > 20) {
					hashCodeList = hashCodeList.subList(0, 20);
				}
				
				for (String hashCode : hashCodeList) {
					announceHashCode.append(hashCode).append(",");
				}
				editor.putString(
						"announce_list", announceHashCode.toString());
				// One commit writes both the hash list and the closed flag, since both were put on
				// the same editor.
				editor.putBoolean("announce_closed", true).commit();
				((StatisticsService) DPApplication.instance().getService(
						"statistics"))
						.event("nearby", "nearby_banner", "close",
								0, null);
			}
		});

		// Being long-clickable makes the flipper keep the whole touch stream after the down event,
		// so moves and the release reach the gesture detector.
		flipper.setLongClickable(true);
		flipper.setOnTouchListener(this);

		// The indicator sits centred at the bottom, 6 pixels above the edge, and ticks at the same
		// interval as the flipper.
		navigationDot = new NavigationDot(getContext(), true);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
		lp.setMargins(0, 0, 0, 6);
		navigationDot.setLayoutParams(lp);
		navigationDot.setFlipInterval(DELEAYED_TIME);
		addView(navigationDot);
	}

	public void startFlipping() {
		flipper.startFlipping();
	}

	public void stopFlipping() {
		flipper.stopFlipping();
	}

	public void moveToPrevious() {
		flipper.showPrevious();
	}

	public void moveToNext() {
		flipper.showNext();
	}

	/**
	 * Restores the forward animation pair; it is called after a backward swipe so the next
	 * automatic advance slides the usual way.
	 */
	private void resetAnimation() {
		flipper.setInAnimation(PUSH_LEFT_IN);
		flipper.setOutAnimation(PUSH_LEFT_OUT);
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			// A leftward fling (negative velocityX) goes forward and a rightward one goes back.
			// Flipping stops before the move and starts after it, so the interval timer counts
			// again from the manual step.
			if (shouldFlip)
				if (velocityX < -FLING_VELOCITY) {
					flipper.setInAnimation(PUSH_LEFT_IN);
					flipper.setOutAnimation(PUSH_LEFT_OUT);
					stopFlipping();
					moveToNext();
					startFlipping();
					result = true;
				} else if (velocityX > FLING_VELOCITY) {
					flipper.setInAnimation(PUSH_RIGHT_IN);
					flipper.setOutAnimation(PUSH_RIGHT_OUT);
					stopFlipping();
					moveToPrevious();
					startFlipping();
					// The backward swipe uses the right-push animations for this one step only.
					resetAnimation();
					result = true;
				}
			return result;
		}
	};

	/**
	 * Built as a field initializer, so it exists before the constructor registers this layout as
	 * the flipper's touch listener.
	 */
	private final GestureDetector gestureDetector = new GestureDetector(
			gestureListener);

	/**
	 * The last array passed to setAnnouncements; the close button reads the titles from it.
	 */
	private DPObject[] announces;

	/**
	 * 设置数据
	 */
	public void setAnnouncements(DPObject[] announces,
			SharedPreferences preferences) {
		// Null input leaves the current pages, preferences and visibility unchanged.
		if (announces == null) {
			return;
		}

		// Pages are rebuilt from scratch on each call.
		flipper.removeAllViews();
		this.preferences = preferences;
		this.announces = announces;
		
		// checkIsAnnouncesChanged comes first in the condition, so it runs on every call: it
		// stores the new ID list and clears the closed flag when the set changes. The banner shows
		// when the set changed or was never closed, and only if it is non-empty.
		if ((checkIsAnnouncesChanged(announces) || !preferences.getBoolean("announce_closed", false)) && announces.length > 0) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}

		int announceCount = 0;
		for (int i = 0; i < announces.length; i++) {
			DPObject announce = announces[i];
			String title = announce.getString("Title");

			if (isAnnounceValid(announce.getLong("BeginTime"),
					announce.getLong("EndTime"))) {

				String content = announce.getString("Content");
				String imageUrl = announce.getString("Image");

				View announcementItem = null;
				if (!TextUtils.isEmpty(imageUrl)
						&& imageUrl.startsWith("http://")) {
					announcementItem = LayoutInflater.from(getContext())
							.inflate(R.layout.announcement_image_item, flipper,
									false);
					((NetworkImageView) announcementItem).setImage(imageUrl);

					// The tag and listeners are attached only when there is content, so onClick is
					// only registered on pages tagged with an Announce.
					if (!TextUtils.isEmpty(content)) {
						announcementItem.setTag(new Announce(title, content));
						announcementItem.setOnTouchListener(this);
						announcementItem.setOnClickListener(this);
					}
				} else if (!TextUtils.isEmpty(title)) {
					announcementItem = LayoutInflater.from(getContext())
							.inflate(R.layout.announcement_text_item, this,
									false);
					((TextView) announcementItem).setText(title);

					if (!TextUtils.isEmpty(content)) {
						announcementItem.setTag(new Announce(title, content));
						announcementItem.setOnTouchListener(this);
						announcementItem.setOnClickListener(this);
					}
				}

				// announceCount counts built pages, not records, and drives the indicator and the
				// flipping.
				if (announcementItem != null) {
					flipper.addView(announcementItem);
					announceCount++;
				}
			}
		}
		navigationDot.setTotalDot(announceCount);
		// The indicator is hidden only when there is exactly one page.
		if (announceCount == 1) {
			navigationDot.setVisibility(View.GONE);
		} else {
			navigationDot.setVisibility(View.VISIBLE);
		}
		// With zero or one page, auto-advance stops and swipes are ignored.
		if (announceCount > 1) {
			startFlipping();
			shouldFlip = true;
		} else {
			stopFlipping();
			shouldFlip = false;
		}
	}

	/**
	 * Joins the records' integer IDs with commas in array order (IDs 5 and 9 give "5,9") and
	 * compares the result with the stored "announce_ids", so the same IDs in another order count
	 * as a change. A change clears "announce_closed", and the new list is stored either way, so
	 * the next call compares against this set. It needs preferences assigned first.
	 */
	private boolean checkIsAnnouncesChanged(DPObject[] announces) {
		boolean result;
		StringBuilder newIds = new StringBuilder();
		
		for (int i = 0; i < announces.length; i++) {
			if (i == 0) {
				newIds.append(announces[i].getInt("ID"));
			} else {
				newIds.append("," + announces[i].getInt("ID"));
			}
		}
		String ids = preferences.getString("announce_ids", null);
		
		result = !newIds.toString().equals(ids);

		if (result) {
			preferences.edit().putBoolean("announce_closed", false).commit();
		}
		
		preferences.edit().putString("announce_ids", newIds.toString())
				.commit();
		
		return result;
	}

	/**
	 * 目前所有公告都视为有效
	 * 
	 * @return 是否合法
	 */
	private boolean isAnnounceValid(long beginTime, long endTime) {
		return true;
	}

	@Override
	public void onClick(View v) {
		((StatisticsService) DPApplication.instance().getService(
				"statistics")).event(
				"nearby", "nearby_banner", "click", 0, null);

		// The tag is present because click listeners are only set together with it.
		Announce announce = (Announce) v.getTag();
		String content = announce.content;
		if (!TextUtils.isEmpty(content)) {
			if (content.startsWith("http://")) {
				try {
					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("dplocal://web?title=公告&url="
									+ URLEncoder.encode(content, "utf-8")));
					getContext().startActivity(i);
				} catch (Exception e) {
				}
			} else if (content.startsWith("dplocal://")) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
					getContext().startActivity(i);
				} catch (Exception e) {
				}
			} else {
				// Any other content is shown as text in a dialog whose only button closes it.
				new AlertDialog.Builder(getContext())
						.setTitle(
								getContext().getString(R.string.tip_bulletinboar))
						.setMessage(content)
						.setPositiveButton(
								getContext().getString(R.string.tip_close),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only when a gesture handler consumes the event, which here means a
		// qualifying fling; otherwise the view's own click handling still runs.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Holds the title and content of one page, stored as that page view's tag for onClick.
	 */
	class Announce {
		String title;
		String content;

		public Announce(String title, String content) {
			this.title = title;
			this.content = content;
		}
	}
}
