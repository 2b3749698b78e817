/*
 * Alert dialog with four number pickers for a start and end time, where hours run 0 to 23 and
 * minutes are picked by index into fixed labels. Callers construct it with a listener, optionally
 * preload values through setTime, and show it; pressing confirm maps the picker indexes back to
 * labels and passes them to the listener, while cancel has no listener.
 */
package com.dianping.am.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.dianping.am.R;
import com.dianping.am.widget.numberpicker.NumberPicker;

/**
 * 选择起止时间的对话框，分钟只有12个选项（每5分钟一个）
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private OnTimeSelectedListener mCallback;

    private NumberPicker mStartHour;
    private NumberPicker mStartMinute;
    private NumberPicker mEndHour;
    private NumberPicker mEndMinute;

    /**
     * Index i stands for minute 5 * i, e.g. index 3 is "15"; the minute pickers hold these indexes
     * and display the labels.
     */
    private String mDisplayMinutes[] = new String[] { "00", "05", "10", "15", "20", "25", "30",
            "35", "40", "45", "50", "55" };

    public interface OnTimeSelectedListener {
        /**
         * @param startHour
         * @param startMinute
         * @param endHour
         * @param endMinute
         */
        void onTimeSelected(int startHour, String startMinute, int endHour, String endMinute);
    }

    /**
     * All pickers are configured here, so setTime can be called right after construction and
     * before show().
     */
    public TimePickerDialog(Context context, OnTimeSelectedListener callBack) {
        super(context);
        mCallback = callBack;
        Context mContext = getContext();
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.tip_confirm), this);
        // Only the positive button has a listener, so onClick below runs just for confirm; cancel
        // only closes the dialog.
        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.tip_cancel), (OnClickListener) null);

        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.layout_double_time_picker, null);
        setView(view);

        mStartHour = (NumberPicker)view.findViewById(R.id.start_hour);
        mStartMinute = (NumberPicker)view.findViewById(R.id.start_minute);
        mEndHour = (NumberPicker)view.findViewById(R.id.end_hour);
        mEndMinute = (NumberPicker)view.findViewById(R.id.end_minute);

        mStartHour.setMaxValue(23);
        mStartHour.setMinValue(0);

        mStartMinute.setMaxValue(mDisplayMinutes.length - 1);
        mStartMinute.setMinValue(0);
        mStartMinute.setDisplayedValues(mDisplayMinutes);

        mEndHour.setMaxValue(23);
        mEndHour.setMinValue(0);

        mEndMinute.setMaxValue(mDisplayMinutes.length - 1);
        mEndMinute.setMinValue(0);
        mEndMinute.setDisplayedValues(mDisplayMinutes);

    }

    /**
     * Minutes must be given as one of the labels, such as "05"; returns this so the call can be
     * chained onto the constructor.
     */
    public TimePickerDialog setTime(int startHour, String startMinute, int endHour, String endMinute) {
        mStartHour.setValue(startHour);
        mStartMinute.setValue(getMinuteValue(startMinute));

        mEndHour.setValue(endHour);
        mEndMinute.setValue(getMinuteValue(endMinute));
        return this;
    }

    /**
     * Linear search from label to picker index, e.g. "45" gives 9; a label not in the list, such
     * as "07", yields -1.
     */
    private int getMinuteValue(String value) {
        for (int i = 0; i < mDisplayMinutes.length; i++) {
            if (mDisplayMinutes[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picker values are indexes, so they are mapped back through mDisplayMinutes; e.g. index 6
     * reports "30". With no callback the click does nothing.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (mCallback != null) {
            mCallback.onTimeSelected(mStartHour.getValue(), mDisplayMinutes[mStartMinute.getValue()],
                    mEndHour.getValue(), mDisplayMinutes[mEndMinute.getValue()]);
        }
    }
}
