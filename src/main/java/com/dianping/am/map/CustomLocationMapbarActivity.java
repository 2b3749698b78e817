package com.dianping.am.map;

import android.app.Activity;
import android.text.Html;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.error.report.CustomLocationBasicActivity;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class CustomLocationMapbarActivity extends CustomLocationBasicActivity {

    @Override
    protected void initFirstLocation() {
        String locationStr = getSharedPreferences(getPackageName(),
                Activity.MODE_PRIVATE).getString("findconditions_region", null);
        if (locationStr != null) {
            // The saved region holds fields joined by "IAMSPLIT"; only a four-field value counts,
            // and its first two fields are latitude and longitude. Any other field count falls
            // through to the city position.
            String[] items = locationStr.split("IAMSPLIT");
            if (items.length == 4) {
                double lat = Double.valueOf(items[0]);
                double lng = Double.valueOf(items[1]);
                LatLng latLng = new LatLng(lat, lng);

                moveToLatLng(latLng);
                return;
            }
        }

        // No saved region: fall back to the current city's position
        LatLng cityLatLng = new LatLng(city().latitude(), city().longitude());
        moveToLatLng(cityLatLng);
    }

    @Override
    protected void finishWithGPS() {
        // The home shows and keeps the picked address, so a point goes back only with it; until
        // then the map stays and says why (loading, or no address found).
        if (address == null) {
            Toast.makeText(this, mInfoTextView.getText(), Toast.LENGTH_SHORT).show();
            return;
        }
        super.finishWithGPS();
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        super.onRequestFinish(req, resp);
        // Only Location results update the caption; a null rangeStr shows as nothing rather than
        // the text "null".
        if (resp.result() instanceof DPObject && ((DPObject) resp.result()).isClass("Location")) {
            mInfoTextView.setText(Html.fromHtml(address + " 周边 " + (rangeStr == null ? "" : rangeStr)));
        }
    }
}
