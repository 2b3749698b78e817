/*
 * Shows a map for correcting or adding a shop's position, built on selectLocationFragment.
 * onActivityCreated reads an origin point, a shop point, two addresses and an action from the
 * intent URI. It sets the title from the action, draws pins for each point that has both
 * coordinates, and fills the address field, preferring the shop address. Whenever
 * startRequestAddress runs, the pins are redrawn with the origin point and the current map centre.
 */
package com.dianping.am.poi.info;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dianping.am.R;
import com.dianping.am.location.selectLocationFragment;
import com.dianping.am.util.Utils;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.locationservice.LocationListener;
import com.dianping.map.IGeoPoint;

public class EditPosMapFragment extends selectLocationFragment implements View.OnTouchListener, View.OnClickListener,
        MApiRequestHandler, LocationListener {
    /**
     * Origin point kept for redrawing; null when fromlat or fromlng was missing.
     */
    private DPObject mFrom;
    private static final String LOG_TAG = EditPosMapFragment.class.getSimpleName();

    public EditPosMapFragment() {

    }

    @Override
    public int layoutResId() {
        return R.layout.fragment_poi_edit_pos;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Uri data = getActivity().getIntent().getData();
        if (data != null) {
            String fromlat = data.getQueryParameter("fromlat");
            String fromlng = data.getQueryParameter("fromlng");
            String fromaddress = data.getQueryParameter("fromaddress");
            String shoplat = data.getQueryParameter("shoplat");
            String shoplng = data.getQueryParameter("shoplng");
            String shopaddress = data.getQueryParameter("shopaddress");
            String action = data.getQueryParameter("action");
            // Any other action, or none, leaves the title unchanged here.
            if ("addresserror".equals(action)) {
                setTitle(getResources().getString(R.string.tip_feedback_error));
            } else if ("addshopaddress".equals(action)) {
                setTitle(getResources().getString(R.string.tip_feedback_add_location));
            }
            DPObject from = null;
            DPObject shop = null;
            if (!Utils.isTextEmpty(fromlat) && !Utils.isTextEmpty(fromlng)) {
                // The origin uses OffsetLat/OffsetLng keys while the shop uses Latitude/Longitude;
                // Double.valueOf throws on non-numeric text.
                from = new DPObject().edit().putDouble("OffsetLat", Double.valueOf(fromlat))
                        .putDouble("OffsetLng", Double.valueOf(fromlng)).generate();
            }
            if (!Utils.isTextEmpty(shoplat) && !Utils.isTextEmpty(shoplng)) {
                shop = new DPObject().edit().putDouble("Latitude", Double.valueOf(shoplat))
                        .putDouble("Longitude", Double.valueOf(shoplng)).generate();
            }
            mFrom = from;
            showPins(from, shop, true, true);
            String address = null;
            // If both addresses are empty, setText receives null.
            if (!Utils.isTextEmpty(shopaddress)) {
                address = shopaddress;
            } else if (!Utils.isTextEmpty(fromaddress)) {
                address = fromaddress;
            }
            mAddress.setText(address);
        }
    }

    @Override
    protected void startRequestAddress() {
        // The base request starts first; then the overlay is cleared and drawn again.
        super.startRequestAddress();
        drawPins();
    }

    private void drawPins() {
        // The map centre takes the place of the shop point, and clearOverlay removes the pins
        // drawn before.
        IGeoPoint gp = mapView().getMapCenter();
        mapView().clearOverlay();
        showPins(mFrom, gp, false, false);
    }
}
