/*
 * Describes one queued map operation: a numeric type, optional double parameters, and an optional
 * Message, callback, runnable or sub-actions. The static instances are single shared objects, so
 * their public fields are shared by every user.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Message;

import java.util.ArrayList;

public class MapAction {
    public static final MapAction TYPE_RESET = new MapAction(1, null);
    /**
     * Marked cantBeCanceled; if placed in ActionQueue's list, flushActions and clearActions keep
     * it rather than run it.
     */
    public static final MapAction TYPE_FLUSH = new MapAction(2, null, true);
    
    public static final MapAction TYPE_LAYOUT = new MapAction(104, null);
    public static final MapAction TYPE_REFRESH = new MapAction(105, null);
    
    public long timestamp = -1;
    
    public int type;

    public double[] params;

    public boolean cantBeCanceled;
    public boolean done = false;
    
    public Message message = null;
    
    public ActionCallback callback = null;
    
    public ArrayList<MapAction> subActions;
    
    public Runnable runnable;

    public MapAction(int type, double[] params, boolean cantBeCanceled) {
        this.type = type;
        this.params = params;
        this.cantBeCanceled = cantBeCanceled;
    }
    
    public MapAction(ActionCallback callRun) {
        this.type = 111;
        this.callback = callRun;
    }
    
    public MapAction(Runnable runnable) {
        this.type = 6;
        this.runnable = runnable;
    }

    public MapAction(int type, double[] params) {
        this(type, params, false);
    }

    /**
     * This base behaviour lets ActionQueue.runNext drop the action after one execution; execute
     * does nothing here.
     */
    public boolean canBeRemoved() {
        return true;
    }

    public void execute() {
    }
}
