/*
 * Shows one place row with an icon, the name and branch, the address, a rounded distance label and
 * a compass arrow that points from the user's position toward the place. setData or setPoiDegree
 * fixes the place's bearing from the user and resets the arrow. After that, each heading passed to
 * the static dispatchOrientationChanged reaches every attached row, and each row turns its arrow
 * to the bearing minus the heading. Rows join the shared listener list on attach and leave it on
 * detach, and only when the device has both accelerometer and compass features.
 */
package com.dianping.am.searchshop;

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
import com.dianping.archive.DPObject;
import com.dianping.model.GPSCoordinate;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class POIListItemView extends LinearLayout implements
        OnOrientationChangedListener {
    /**
     * Shared by all instances; it holds only rows that are attached to a window on devices with
     * both sensors.
     */
    private static final List<OnOrientationChangedListener> mListenerList = new ArrayList<OnOrientationChangedListener>();

    /**
     * Character threshold for the combined name-plus-branch text; longer titles get the smaller
     * font in setData.
     */
    public static final int BRANCH_NAME_LENGTH = 13;

    private NetworkImageView mIcon;
    private TextView mTitle;
    private TextView mAddress;
    private TextView mDistance;
    private View mCompassLay;
    private ImageView mCompass;
    /**
     * Computed once per construction; when false the compass area is hidden and the row never
     * registers for headings.
     */
    private boolean mHasSensor;

    /**
     * Rotation the arrow was last sent to; zero marks a freshly bound row, which makes the next
     * rotation animate instead of jump.
     */
    private float mCurrentDegree = 0;
    /**
     * Bearing of the place from the user in degrees clockwise from north, as produced by angle.
     */
    private double mPoiDegree;
    /**
     * True while a rotation is running; headings arriving meanwhile are dropped, not queued.
     */
    private boolean mIsInCompassAnim = false;

    public POIListItemView(Context context) {
        this(context, null);
    }

    public POIListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHasSensor = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_ACCELEROMETER)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    /**
     * Takes the device heading in degrees and hands it to every registered row on the calling
     * thread.
     */
    public static void dispatchOrientationChanged(float degree) {
        for (OnOrientationChangedListener listener : mListenerList) {
            listener.onOrientationChanged(degree);
        }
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

        // if no sensor, hide the compass lay
        if (!mHasSensor)
            mCompassLay.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mHasSensor) {
            // Registering only while attached keeps detached rows from being rotated and from
            // being held by the static list.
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
            // Example: a bearing of 90 and a heading of 30 give a target of 60, so the arrow turns
            // about its own centre from its last angle to 60 degrees.
            RotateAnimation ra = new RotateAnimation(mCurrentDegree,
                    (float) (mPoiDegree - degree),
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            // Only the first rotation after a rebind takes 200 ms; later ones have zero duration,
            // so the arrow follows the heading without lag.
            ra.setDuration(mCurrentDegree == 0 ? 200L : 0L);
            ra.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Lets the next heading through once this rotation ends.
                    mIsInCompassAnim = false;
                }
            });

            // Keeps the arrow at the end angle; without it the image would snap back to its
            // unrotated state.
            ra.setFillAfter(true);
            mCompass.startAnimation(ra);

            // Recorded so the next rotation starts where this one leaves the arrow.
            mCurrentDegree = (float) (mPoiDegree - degree);
        }
    }

    /**
     * 填充商户数据。
     *
     * @param poi 商户对象
     */
    public void setData(DPObject poi, double fromLat, double fromLng) {
        setData(poi, fromLat, fromLng, true);
    }

    public void setData(DPObject poi, double fromLat, double fromLng, boolean haveThumbnails) {
        // The icon shows only when the place has an icon URL and the caller asks for thumbnails;
        // otherwise it is removed from layout.
        if (!TextUtils.isEmpty(poi.getString("CategoryIcon")) && haveThumbnails) {
            mIcon.setImage(poi.getString("CategoryIcon"));
            mIcon.setVisibility(VISIBLE);
        } else {
            mIcon.setVisibility(GONE);
        }

        // Example: name "Cafe" with branch "East" becomes "Cafe(East)", which is 10 characters, so
        // the title keeps size 16.
        StringBuilder name = new StringBuilder(poi.getString("Name"));
        if (!TextUtils.isEmpty(poi.getString("BranchName"))) {
            name.append("(".concat(poi.getString("BranchName")).concat(")"));
        }

        // 名称较长时用小一号字体，保证一行展示得下
        if (name.length() > BRANCH_NAME_LENGTH) {
            mTitle.setTextSize(14);
        } else {
            mTitle.setTextSize(16);
        }

        mTitle.setText(name.toString());
        mAddress.setText(poi.getString("Address"));
        mDistance.setText(distanceText(fromLat, fromLng,
                poi.getDouble("Latitude"),
                poi.getDouble("Longitude"))
        );

        // setData时决定poi和当前位置的夹角度数。这里我默认当作两点间距离很短，可用平面三角形近视
        mPoiDegree = angle(new GPSCoordinate(fromLat, fromLng), new GPSCoordinate(poi.getDouble("Latitude"), poi.getDouble("Longitude")));
        // Reset so the next heading animates the arrow to the new bearing.
        mCurrentDegree = 0;
    }

    /**
     * Set poi degree.
     */
    public void setPoiDegree(double fromLat, double fromLng, double toLat, double toLng) {
        mPoiDegree = angle(new GPSCoordinate(fromLat, fromLng), new GPSCoordinate(toLat, toLng));
        mCurrentDegree = 0;
    }

    /**
     * 将坐标间距离转换为文本。
     *
     * @param fromLat from纬度
     * @param fromLng from经度
     * @param toLat   to纬度
     * @param toLng   to经度
     * @return 距离文本
     */
    private String distanceText(double fromLat, double fromLng, double toLat,
                                double toLng) {
        String distanceText = null;

        // Any coordinate exactly zero is treated as unknown and yields null, which leaves the
        // distance label empty.
        if (fromLat != 0 && fromLng != 0 && toLat != 0 && toLng != 0) {
            GPSCoordinate from = new GPSCoordinate(fromLat, fromLng);
            GPSCoordinate to = new GPSCoordinate(toLat, toLng);
            double distance = from.distanceTo(to);
            if (!(Double.isNaN(distance) || distance <= 0)) {
                // Rounds to the nearest 10 m. Example: 1234.5 m gives round(123.45) = 123, so
                // 1230; that falls in 1000..9999, becomes 12 after dividing by 100, and prints
                // "1.2km". 56789 m gives 56790 and prints "56km".
                int id = (int) Math.round(distance / 10) * 10;
                if (id <= 100) {
                    distanceText = "<100m";
                } else {
                    if (id > 100000) {
                        distanceText = ">100km";
                    } else if (id >= 10000) {
                        distanceText = (id / 1000) + "km";
                    } else {
                        if (id < 1000) {
                            distanceText = (id) + "m";
                        } else {
                            id = id / 100;
                            distanceText = (id / 10) + "." + (id % 10) + "km";
                        }
                    }
                }
            }
        }
        return distanceText;

    }

    /**
     * 计算xy坐标夹角
     *
     * @param from 参照点
     * @param to   目标点
     */
    private double angle(GPSCoordinate from, GPSCoordinate to) {
        double answer;

        // Equal longitudes mean due north (0) or due south (180), and equal latitudes mean due
        // east (90) or due west (270); identical points give 0. These cases skip the triangle
        // below.
        if (from.longitude() == to.longitude()) {
            answer = from.latitude() > to.latitude() ? 180 : 0;
        } else if (from.latitude() == to.latitude()) {
            answer = from.longitude() > to.longitude() ? 270 : 90;
        } else {
            // Builds a triangle from the two points and the corner that shares from's latitude and
            // to's longitude. Each arc length becomes a chord through sqrt(2R² − 2R²cos θ), where
            // θ is the arc's central angle on a sphere of radius 6371004.
            double circumference = (2 * Math.PI * 6371004);
            double AB = from.distanceTo(to);
            double LA = from.distanceTo(new GPSCoordinate(from.latitude(), to.longitude()));
            double LB = new GPSCoordinate(from.latitude(), to.longitude()).distanceTo(to);

            double a = Math.sqrt(Math.pow(6371004, 2) * 2 - Math.pow(6371004, 2) * 2 * Math.cos(((AB / circumference) * 360) * Math.PI / 180));
            double b = Math.sqrt(Math.pow(6371004, 2) * 2 - Math.pow(6371004, 2) * 2 * Math.cos((LA / circumference) * 360 * Math.PI / 180));
            double c = Math.sqrt(Math.pow(6371004, 2) * 2 - Math.pow(6371004, 2) * 2 * Math.cos((LB / circumference) * 360 * Math.PI / 180));

            if (a == 0 || b == 0 || c == 0) {
                answer = 0;
            } else {
                // The law of cosines gives z, the angle at from between the east-west leg and the
                // line to the place.
                double cosZ = (Math.pow(a, 2) + Math.pow(b, 2) - Math.pow(c, 2)) / (2 * a * b);
                double z = Math.acos(cosZ) * 180 / Math.PI;

                // z is then placed in its quadrant as a clockwise bearing from north. Example:
                // with z = 30, a place to the north-east gets 60, south-east 120, south-west 240
                // and north-west 300.
                if (from.longitude() < to.longitude() && from.latitude() < to.latitude()) {
                    answer = 90 - z;
                } else if (from.longitude() < to.longitude() && from.latitude() > to.latitude()) {
                    answer = 90 + z;
                } else if (from.longitude() > to.longitude() && from.latitude() > to.latitude()) {
                    answer = 270 - z;
                } else {
                    answer = 270 + z;
                }
            }
        }

        return answer;
    }
}
