/*
 * Holds one business-hours entry, a set of weekdays plus a start and end time, and turns it into
 * display text for two child TextViews found after inflation. The selected array runs Monday to
 * Sunday in the same order as items and is compared with the three public patterns to pick a
 * summary label, while the hour and minute fields build the time range. The two change flags
 * decide whether real values or a placeholder prompt are shown, so callers set them after storing
 * values. The position field carries an index supplied by the caller.
 */
package com.dianping.am.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

public class BusinessTimeItem extends LinearLayout {

    /**
     * Field initializers run after the LinearLayout constructor, so getResources() is available
     * here; index 0 is Monday and 6 is Sunday, matching selected and the three patterns.
     */
    final String[] items = new String[] {
            getResources().getString(R.string.tip_date_monday),
            getResources().getString(R.string.tip_date_tuesday),
            getResources().getString(R.string.tip_date_wednesday),
            getResources().getString(R.string.tip_date_thursday),
            getResources().getString(R.string.tip_date_friday),
            getResources().getString(R.string.tip_date_saturday),
            getResources().getString(R.string.tip_date_sunday) };
    /**
     * Defaults to Monday through Friday, the same as workDay; setSelected swaps in the caller's
     * array, which must keep seven entries because getDateString reads items and the patterns at
     * its positions.
     */
    boolean[] selected = new boolean[] { true, true, true, true, true, false,
            false };
    public static final boolean[] workDay = new boolean[] { true, true, true,
            true, true, false, false };
    public static final boolean[] allDay = new boolean[] { true, true, true,
            true, true, true, true };
    public static final boolean[] weekend = new boolean[] { false, false,
            false, false, false, true, true };

    private int mSelStartHour = 9;
    /**
     * Minutes are kept as two-character strings such as "05" so they join straight into the
     * display text, while hours are ints printed without padding.
     */
    private String mSelStartMinute = "00";
    private int mSelEndHour = 17;
    private String mSelEndMinute = "00";
    private boolean mTimeHasChange = false;
    private boolean mDateHasChange = false;
    private int mPosition = 0;

    public BusinessTimeItem(Context context) {
        super(context);
    }

    public BusinessTimeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Example: start 9 and "00", end 17 and "30" gives "9:00 - 17:30"; until the time flag is set
     * the prompt string is returned instead.
     */
    public String getTimeString() {

        if (isTimeHasChange()) {

            // 如果时间发生变化，显示 "起始小时:起始分钟 - 结束小时：结束分钟"
            return String.valueOf(mSelStartHour) + ":" + mSelStartMinute
                    + " - " + String.valueOf(mSelEndHour) + ":"
                    + mSelEndMinute;

        }
        return getResources().getString(R.string.tip_time_select);
    }

    public String getDateString() {

        if (isDateHasChange()) {

            String result = "";
            // 如果日期发生变化，显示日 week模式
            boolean isWorkDay = true;
            boolean isAllDay = true;
            boolean isWeekend = true;

            // One pass builds the comma-joined day names and checks the selection against each
            // pattern; !(a ^ b) is true only when both values agree, so any mismatching day clears
            // that flag for the rest of the loop.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    if (!"".equals(result)) {
                        result += ",";
                    }
                    result += items[i];
                }

                isWorkDay = isWorkDay & !(selected[i] ^ workDay[i]);
                isAllDay = isAllDay & !(selected[i] ^ allDay[i]);
                isWeekend = isWeekend & !(selected[i] ^ weekend[i]);

            }
            // The patterns differ from one another, so at most one flag survives. A selection
            // matching none, e.g. Monday and Wednesday only, returns items[0] + "," + items[2],
            // and an all-false selection returns the empty string.
            if (isAllDay) {
                return getResources().getString(
                        R.string.tip_date_everyday);

            } else if (isWorkDay) {
                return getResources().getString(
                        R.string.tip_date_workday);

            } else if (isWeekend) {
                return getResources().getString(
                        R.string.tip_date_weekend);
            }
            return result;

        } else {
            return getResources().getString(
                    R.string.tip_date_select);
        }

    }

    public boolean isTimeHasChange() {
        return mTimeHasChange;
    }

    public void setTimeHasChange(boolean mTimeHasChange) {
        this.mTimeHasChange = mTimeHasChange;
    }

    public boolean isDateHasChange() {
        return mDateHasChange;
    }

    public void setDateHasChange(boolean mDateHasChange) {
        this.mDateHasChange = mDateHasChange;
    }

    public boolean[] getSelected() {
        return selected;
    }

    public void setSelected(boolean[] selected) {
        this.selected = selected;
    }

    public int getSelStartHour() {
        return mSelStartHour;
    }

    public void setSelStartHour(int mSelStartHour) {
        this.mSelStartHour = mSelStartHour;
    }

    public String getSelStartMinute() {
        return mSelStartMinute;
    }

    public void setSelStartMinute(String mSelStartMinute) {
        this.mSelStartMinute = mSelStartMinute;
    }

    public int getSelEndHour() {
        return mSelEndHour;
    }

    public void setSelEndHour(int mSelEndHour) {
        this.mSelEndHour = mSelEndHour;
    }

    public String getSelEndMinute() {
        return mSelEndMinute;
    }

    public void setSelEndMinute(String mSelEndMinute) {
        this.mSelEndMinute = mSelEndMinute;
    }

    private TextView selDateTextView;
    private TextView selTimeTextView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The two TextViews are looked up only once inflation finishes, so getDateView and
        // getTimeView return null before that point.
        selDateTextView = (TextView) findViewById(R.id.poi_report_sel_date);
        selTimeTextView = (TextView) findViewById(R.id.poi_report_sel_time);
    }

    public TextView getDateView() {
        return this.selDateTextView;
    }

    public TextView getTimeView() {
        return this.selTimeTextView;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }
}
