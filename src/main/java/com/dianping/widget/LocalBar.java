package com.dianping.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.locationservice.LocationService;

/**
 * Strip that shows the current address and the locate state (locating, located, failed). The
 * refresh icon asks the listener to locate again; the address text asks it for a manual choice.
 * Callers push the state in through setvalue/setValue/setOnLocating.
 */
public class LocalBar extends LinearLayout {

    /**
     * Locate state shown by the bar.
     */
    public enum State {
        LOCATING, LOCATE_SUCCESS, LOCATE_FAILED
    }

    /**
     * Told when the user taps the refresh icon (relocate) or the address (choose manually).
     */
    public interface OnStartRelocateListener {
        void onStartRelocate();

        void onManualRelocate();
    }

    private View mProgress;
    private View mCurrentIcon;
    private View mFailedIcon;
    private View mRefresh;
    private TextView mText;

    private State mState = State.LOCATING;
    private String mAddress = "";
    private OnStartRelocateListener mListener;

    public LocalBar(Context context) {
        this(context, null);
    }

    public LocalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.local_bar, this, true);
        mProgress = findViewById(R.id.positionProgress);
        mCurrentIcon = findViewById(R.id.positionCurrent);
        mFailedIcon = findViewById(R.id.positionFailed);
        mRefresh = findViewById(R.id.positionRefresh);
        mText = (TextView) findViewById(R.id.positionText);

        mRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStartRelocate();
                }
            }
        });
        mText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onManualRelocate();
                }
            }
        });
        setOnLocating();
    }

    public void setOnStartRelocateListener(OnStartRelocateListener listener) {
        mListener = listener;
    }

    /**
     * Shows the "locating" state; the address is kept for getAddress until a new one arrives.
     */
    public void setOnLocating() {
        mState = State.LOCATING;
        mText.setText(R.string.prompt_location_now);
        showIcons();
    }

    /**
     * Shows what the location service knows: its address once located, failure when its status
     * is negative, and "locating" otherwise.
     */
    public void setvalue(LocationService service) {
        if (service == null) {
            return;
        }
        if (service.hasLocation()) {
            showAddress(service.address());
        } else if (service.status() < 0) {
            mState = State.LOCATE_FAILED;
            mText.setText(R.string.tip_location_fail);
            showIcons();
        } else {
            setOnLocating();
        }
    }

    /**
     * Shows an address given by the caller (a manual or restored location) as located.
     */
    public void setValue(String address) {
        showAddress(address);
    }

    public State getState() {
        return mState;
    }

    /**
     * The last address shown, or "" when none is known.
     */
    public String getAddress() {
        return mAddress;
    }

    private void showAddress(String address) {
        mState = State.LOCATE_SUCCESS;
        mAddress = address == null ? "" : address;
        if (TextUtils.isEmpty(mAddress)) {
            mText.setText(R.string.tip_myGPS);
        } else {
            mText.setText(mAddress);
        }
        showIcons();
    }

    private void showIcons() {
        mProgress.setVisibility(mState == State.LOCATING ? VISIBLE : GONE);
        mCurrentIcon.setVisibility(mState == State.LOCATE_SUCCESS ? VISIBLE : GONE);
        mFailedIcon.setVisibility(mState == State.LOCATE_FAILED ? VISIBLE : GONE);
        mRefresh.setVisibility(mState == State.LOCATING ? GONE : VISIBLE);
    }
}
