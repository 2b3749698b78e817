/*
 * A LinearLayout row that shows one route step as an icon, an instruction text and a connector
 * line. The child views are found once inflation finishes, so setDirectionStep works only after
 * that point.
 */
package com.dianping.am.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

public class StepItem extends LinearLayout {

    private ImageView typeView;
    private TextView instructionView;
    private ImageView lineView;

    public StepItem(Context context) {
        super(context);
    }

    public StepItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        typeView = (ImageView) findViewById(R.id.type);
        instructionView = (TextView) findViewById(R.id.instruction);
        lineView = (ImageView) findViewById(R.id.line);
    }

    /**
     * The left-turn phrase is checked before the right-turn one, so text containing both gets the
     * left icon; any other text, including an empty string, gets the straight icon.
     */
    private int getDirectionPictureSource(String direction) {
        int source;
        if (direction.contains("左转")) {
            source = R.drawable.map_turn_left;
        } else if (direction.contains("右转")) {
            source = R.drawable.map_turn_right;
        } else {
            source = R.drawable.map_straight;
        }

        return source;
    }

    public void setDirectionStep(String direction, String instruction, Boolean isEnd) {
        // An end step shows a dot and hides the connector line. isEnd is unboxed here, so it must
        // not be null.
        typeView.setImageResource(isEnd ? R.drawable.map_line_dot : getDirectionPictureSource(direction));
        instructionView.setText(instruction);
        lineView.setVisibility(isEnd ? View.GONE : View.VISIBLE);
    }
}
