/*
 * Keeps a static, newest-first list of GA event bundles and renders it as colored text in a
 * scrolling overlay window. addGA stores each event and, if the manager reports the GA window as
 * shown, calls showGA on that window. showGA builds the text, records each field's range inside
 * its bundle, and then colors those ranges. tempShowUI makes the overlay touchable and restarts a
 * 2 s timer that fades it to 30% alpha and makes it untouchable. Scrolling restarts that timer,
 * and setParams must supply the window's layout params before this view, as gaWindow, shows
 * events.
 */
package com.dianping.debug;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.widget.DPScrollView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示debugwindow中GA内容的view
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DebugWindowGAView extends LinearLayout implements DPScrollView.ScrollViewListener {
    private View layoutView;
    private DPScrollView scrollView;
    private TextView textView;
    private Timer timer;
    private WindowManager windowManager;
    private WindowManager.LayoutParams mParams;

    /**
     * Shared by all instances, with the newest event at index 0; it stays null until the first
     * addGA or showGA call.
     */
    public static ArrayList<Bundle> gaList;
    /**
     * Static, so each new instance overwrites these with its own layout's declared size, which may
     * be a constant such as MATCH_PARENT rather than pixels.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * addGA trims the oldest entries beyond this count.
     */
    public static int MAX_GA_COUNT = 20;

    public DebugWindowGAView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.debug_window_ga, this);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        scrollView = (DPScrollView) findViewById(R.id.content_scroll);

        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setScrollViewListener(this);
        layoutView = findViewById(R.id.ga_window_layout);
        viewWidth = layoutView.getLayoutParams().width;
        viewHeight = layoutView.getLayoutParams().height;
        textView = (TextView) findViewById(R.id.gatextview);
        textView.setTextColor(Color.LTGRAY);
    }

    /**
     * GA回调的时候调用，将GA实时列表暂存
     */
    static public void addGA(Bundle gaData) {
        if (gaList == null) {
            gaList = new ArrayList<Bundle>();
        }
        // Inserting at the front and trimming from the end drops the oldest: with 20 stored, a new
        // event makes 21 and the loop removes index 20.
        gaList.add(0, gaData);
        while (gaList.size() > MAX_GA_COUNT) {
            gaList.remove(gaList.size() - 1);
        }

        // Refreshes the view only while the GA window is visible; otherwise the event just waits
        // in the list.
        if (DebugWindowManager.isGAWindowShown()) {
            DebugWindowManager.gaWindow.showGA();
        }
    }

    /**
     * 显示GA列表的方法
     *
     */
    public void showGA() {
        StringBuffer sb = new StringBuffer();

        if (gaList == null) {
            gaList = new ArrayList<Bundle>();
        }

        for (Bundle gaBundle : gaList) {
            String category = gaBundle.getString("category");
            String action = gaBundle.getString("action");
            String label = gaBundle.getString("label");
            // Integer.MIN_VALUE marks an absent value, so the value field is skipped below.
            int value = gaBundle.getInt("value", Integer.MIN_VALUE);
            String extra = gaBundle.getString("extra");

            // each field's text range is stored packed as (start << 16) | end
            if (category != null && category.length() != 0) {
                sb.append("category:");
                int start = sb.length();
                sb.append(category);
                int end = sb.length();
                // Packs start and end into one int: for the first bundle, "category:" puts start
                // at 9, so a 5-char category gives end 14 and stores (9<<16)|14 = 589838. It
                // decodes correctly only while both offsets stay below 65536.
                gaBundle.putInt("categoryScop", (start << 16) | end);
                sb.append(" ");
            }
            if (action != null && action.length() != 0) {
                sb.append("action:");
                int start = sb.length();
                sb.append(action);
                int end = sb.length();
                gaBundle.putInt("actionScop", (start << 16) | end);
                sb.append(" ");
            }
            if (label != null && label.length() != 0) {
                sb.append("label:");
                int start = sb.length();
                sb.append(label);
                int end = sb.length();
                gaBundle.putInt("labelScop", (start << 16) | end);
                sb.append(" ");
            }
            if (value != Integer.MIN_VALUE) {
                sb.append("value:");
                int start = sb.length();
                sb.append(value);
                int end = sb.length();
                gaBundle.putInt("valueScop", (start << 16) | end);
                sb.append(" ");
            }
            if (extra != null && extra.length() != 0) {
                sb.append("extra:");
                int start = sb.length();
                sb.append(extra);
                int end = sb.length();
                gaBundle.putInt("extraScop", (start << 16) | end);
                sb.append(" ");
            }
            // A blank line separates consecutive events.
            sb.append("\n\n");
        }
        // Spans are applied in a second pass because they need the finished text; the ranges come
        // back from the bundles written in the first pass.
        SpannableString ss = new SpannableString(sb);
        for (Bundle gaBundle : gaList) {
            int categoryScop = gaBundle.getInt("categoryScop", 0);
            int actionScop = gaBundle.getInt("actionScop", 0);
            int labelScop = gaBundle.getInt("labelScop", 0);
            int valueScop = gaBundle.getInt("valueScop", 0);
            int extraScop = gaBundle.getInt("extraScop", 0);

            // Zero means the range key was never stored; a real range can't start at 0 because
            // every value follows its label.
            if (categoryScop != 0)
                ss.setSpan(new ForegroundColorSpan(Color.RED), categoryScop >> 16, categoryScop & 0xffff, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (actionScop != 0)
                ss.setSpan(new ForegroundColorSpan(Color.BLUE), actionScop >> 16, actionScop & 0xffff, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (labelScop != 0)
                ss.setSpan(new ForegroundColorSpan(Color.MAGENTA), labelScop >> 16, labelScop & 0xffff, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (valueScop != 0)
                ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), valueScop >> 16, valueScop & 0xffff, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (extraScop != 0)
                ss.setSpan(new ForegroundColorSpan(Color.GRAY), extraScop >> 16, extraScop & 0xffff, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(ss);
        // Jumps to the top, where the newest event is.
        scrollView.scrollTo(0, 0);

        tempShowUI();
    }

    /**
     * 保证新的GA进来时能有明显的刷新标志
     */
    private void tempShowUI() {
        // Makes the window receive touches again before the fade timer restarts.
        enableUserInteractive(true);
        // Cancels a pending fade so the 2 s delay counts from this call.
        if (timer != null) {
            timer.cancel();
        }
        layoutView.setAlpha(255);
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {

                    // Fades from fully opaque to 0.3 over 800 ms.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(layoutView, "alpha", 1, 0.3f).setDuration(800);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Once faded, the window stops taking touches, so they reach whatever
                            // lies beneath it.
                            enableUserInteractive(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    anim.start();


                    // Cancelling ends the one-shot timer's thread; clearing the field leaves
                    // nothing for the next tempShowUI call to cancel.
                    timer.cancel();
                    timer = null;
                }
                super.handleMessage(msg);
            }
        };
        // Each call starts a fresh Timer that posts message 1 after 2000 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, 2000L);
    }

    /**
     * Stores the params used to add this view to the window manager; enableUserInteractive changes
     * their flags and applies them again.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    private void enableUserInteractive(Boolean enable) {
        // a fade that ends after the window was removed has no window to update
        if (DebugWindowManager.gaWindow != this) {
            return;
        }
        // FLAG_NOT_TOUCH_MODAL sends touches outside the window to the windows behind it; adding
        // FLAG_NOT_TOUCHABLE below makes every touch pass through.
        if (enable) {
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // The new flags take effect only once the layout is pushed back to the window manager.
        windowManager.updateViewLayout(this, mParams);
    }

    @Override
    public void onScrollChanged(View sv, int x, int y, int oldx, int oldy) {
        // Any scroll restarts the fade timer and restores touch, so the window stays usable while
        // it is being read.
        tempShowUI();
    }

}
