/*
 * A list row showing a POI's icon, name and branch, address, distance from an origin, and a
 * compass arrow pointing toward the POI. setData works out the distance label and the bearing from
 * origin to POI. Headings from the fragment reach every attached row through a static listener
 * list, and each row rotates its arrow to bearing minus heading. Rows join that list on attach and
 * leave it on detach, but only on devices with both an accelerometer and a compass; otherwise the
 * compass area is hidden. The child views are looked up in onFinishInflate, so the row must be
 * inflated from a layout that has those ids.
 */
package com.dianping.am.poi.list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.widget.NetworkImageView;
import com.dianping.archive.DPObject;
import com.dianping.model.GPSCoordinate;

import java.util.ArrayList;
import java.util.List;

public class POIListItemView extends LinearLayout implements OnOrientationChangedListener {
	/**
	 * Names longer than this many characters, branch included, drop the title from 16 to 14 text
	 * size.
	 */
	public static final int BRANCH_NAME_LENGTH = 13;
	
	private NetworkImageView mIcon;
	private TextView mTitle;
	private TextView mAddress;
	private TextView mDistance;
	private View mCompassLay;
	private ImageView mCompass;
	/**
	 * The arrow's last target angle, used as the start of the next rotation. setData resets it to
	 * 0.
	 */
	private float mCurrentDegree = 0f;
	/**
	 * While an animation is running, incoming headings are dropped instead of queued.
	 */
	private boolean mIsInCompassAnim = false;
	private double mPoiDegree;
	private boolean mHasSensor;
	/**
	 * Shared by all rows; the attach and detach callbacks add and remove entries while dispatch
	 * iterates over them.
	 */
	private static final List<OnOrientationChangedListener> mListenerList = new ArrayList<OnOrientationChangedListener>();
	
	public POIListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The compass is shown only when the accelerometer and compass features are present;
		// otherwise rows neither show it nor register.
		PackageManager pm = context.getPackageManager();
		mHasSensor = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
				&& pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
	}
	
	public static void dispatchOrientationChanged(float degree) {
		// A listener that added or removed rows during this loop would make the ArrayList iterator
		// throw ConcurrentModificationException.
		for (OnOrientationChangedListener listener : mListenerList) {
			listener.onOrientationChanged(degree);
		}
	}
	
	public POIListItemView(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mIcon = (NetworkImageView) findViewById(R.id.icon);
		mTitle = (TextView) findViewById(R.id.title);
		mAddress = (TextView) findViewById(R.id.address);
		mDistance = (TextView) findViewById(R.id.distance);
		mCompassLay = findViewById(R.id.compass_lay);
		mCompass = (ImageView) findViewById(R.id.compass);
		if (!mHasSensor) {
			mCompassLay.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mHasSensor) {
			mListenerList.add(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (mHasSensor) {
			mListenerList.remove(this);
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onOrientationChanged(float degree) {
		if (!mIsInCompassAnim) {
			mIsInCompassAnim = true;
			// Rotates about the arrow's centre from the previous target to bearing minus heading.
			// For example, a bearing of 90 with a heading of 30 points the arrow at 60 degrees.
			RotateAnimation ra = new RotateAnimation(mCurrentDegree, (float)(mPoiDegree - degree), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// Only the first update after setData, when mCurrentDegree is 0, animates over 200 ms;
			// later updates jump at once.
			ra.setDuration(mCurrentDegree==0f? 200:0);
			ra.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mIsInCompassAnim = false;
				}
			});
			// Keeps the arrow at its final angle after the animation ends, instead of snapping
			// back.
			ra.setFillAfter(true);
			mCompass.startAnimation(ra);
			mCurrentDegree = (float) (mPoiDegree - degree);
		}
	}
	
	public void setData(DPObject data, double fromLat, double fromLng) {
		setData(data, fromLat, fromLng, true);
	}
	
	public void setData(DPObject data, double fromLat, double fromLng, boolean showIcon) {
		// The icon is shown only when the POI has a category icon and the caller allows it.
		if (!TextUtils.isEmpty(data.getString("CategoryIcon")) && showIcon) {
			mIcon.setImage(data.getString("CategoryIcon"));
			mIcon.setVisibility(View.VISIBLE);
		}else {
			mIcon.setVisibility(View.GONE);
		}
		// The branch is appended in parentheses. For example, "Cafe" with branch "East" becomes
		// "Cafe(East)", 10 characters, which stays at size 16.
		StringBuilder name = new StringBuilder(data.getString("Name"));
		if (!TextUtils.isEmpty(data.getString("BranchName"))) {
			name.append("("+data.getString("BranchName") + ")");
		}
		if (name.length()> BRANCH_NAME_LENGTH) {
			mTitle.setTextSize(14);
		}else {
			mTitle.setTextSize(16);
		}
		mTitle.setText(name.toString());
		mAddress.setText(data.getString("Address"));
		mDistance.setText(distanceText(fromLat, fromLng, data.getDouble("Latitude"), data.getDouble("Longitude")));
		mPoiDegree = angle(new GPSCoordinate(fromLat, fromLng), new GPSCoordinate(data.getDouble("Latitude"), data.getDouble("Longitude")));
		// Resetting this makes the first heading update for the new data use the 200 ms animation.
		mCurrentDegree = 0f;
	}
	
	/**
	 * Returns null if any coordinate is exactly 0, or if the distance is NaN or not positive. The
	 * distance is treated as metres and rounded to the nearest 10 before choosing a format.
	 */
	private String distanceText(double fromLat, double fromLng, double toLat, double toLng) {
		String distanceText = null;
		if (!(fromLat == 0 || fromLng == 0 || toLat == 0 || toLng==0)){
			GPSCoordinate from = new GPSCoordinate(fromLat, fromLng);
			GPSCoordinate to = new GPSCoordinate(toLat, toLng);
			double distance = from.distanceTo(to);
			if (!Double.isNaN(distance) && !(distance<=0)) {
				// For example, 1234 gives round(123.4) = 123, so id is 1230. That falls in the
				// last branch, which turns it into "1.2km".
				int id = (int) Math.round(distance / 10) * 10;
				if (id <= 100) {
					distanceText = "<100m";
				} else if (id > 100000) {
					distanceText = ">100km";
				} else if (id >= 10000) {
					distanceText = new StringBuilder(String.valueOf(id / 1000))
									.append("km").toString();
				} else if (id < 1000) {
					distanceText = new StringBuilder(String.valueOf(id))
									.append("m").toString();
				} else {
					// Drops to hundreds of metres so that a single truncated decimal remains: 1230
					// becomes 12, printed as "1.2km".
					id = id / 100;
					distanceText = new StringBuilder(String.valueOf(id / 10))
									.append(".").append(id % 10).append("km")
									.toString();
				}
			}
		}
		return distanceText;
	}
	
	// Bearing from "from" to "to" in degrees, clockwise from north.
	private double angle(GPSCoordinate from, GPSCoordinate to) {
		double angle = 0d;
		// Points on the same meridian or the same parallel get an exact 0/180 or 90/270 without
		// any trigonometry.
		if (from.longitude() == to.longitude()) {
			angle = from.latitude() > to.latitude()? 180d : 0d;
		}else if (from.latitude() ==to.latitude()) {
			angle = from.longitude() > to.longitude()? 270d : 90d;
		}else {
			// Earth radius in metres. Each arc below becomes a central angle arc/r, since
			// arc/girth*360*PI/180 equals arc/r.
			double r = 6.371004E06;
			double girth = 2 * Math.PI * r;
			double up = from.distanceTo(to);
			double left = from.distanceTo(new GPSCoordinate(from.latitude(), to.longitude()));
			double right = new GPSCoordinate(from.latitude(), to.longitude()).distanceTo(to);
			
			// Turns each surface distance into a straight chord, sqrt(2r² - 2r²cos(arc/r)). The
			// three chords form a triangle whose corner is at (from latitude, to longitude).
			double fromPointInSphereDis = Math.sqrt(Math.pow(r, 2)*2 - Math.pow(r, 2) * 2* Math.cos(up/girth*360*Math.PI/180));
			double pointInSphereSelfDis = Math.sqrt(Math.pow(r, 2)*2 - Math.pow(r, 2) * 2* Math.cos(left/girth*360*Math.PI/180));
			double fromPointInSphereSelfDis = Math.sqrt(Math.pow(r, 2)*2 - Math.pow(r, 2) * 2* Math.cos(right/girth*360*Math.PI/180));
			if (!(fromPointInSphereDis==0 || pointInSphereSelfDis==0 || fromPointInSphereSelfDis==0)) {
				// The law of cosines gives the angle at "from" between the east-west leg and the
				// direct path, in degrees.
				angle = Math.acos((Math.pow(fromPointInSphereDis, 2) + Math.pow(pointInSphereSelfDis, 2) - 
						Math.pow(fromPointInSphereSelfDis, 2))/2/fromPointInSphereDis/pointInSphereSelfDis)*180/Math.PI;
				// Maps that angle to a bearing by quadrant: northeast gives 90-a, southeast 90+a,
				// southwest 270-a, northwest 270+a. For example, a = 30 toward the northeast gives
				// 60.
				if (from.longitude()<to.longitude() && from.latitude() < to.latitude()) {
					angle = 90d-angle;
				}else if(from.longitude()<to.longitude() && from.latitude() > to.latitude()){
					angle = 90d+angle;
				}else if(from.longitude()>to.longitude() && from.latitude() > to.latitude()){
					angle = 270d -angle;
				}else {
					angle = 270d+angle;
				}
			}
		}
		// The result stays 0 when any chord is zero.
		return angle;
	}
}
