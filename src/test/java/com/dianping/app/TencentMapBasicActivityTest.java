/*
 * Builds a minimal screen on the map base activity with Robolectric to check what the base gives
 * every map screen. That covers the map with the screen's info-window adapter set, a my-position
 * marker at the location's offset coordinates, camera moves, and info windows that open on marker
 * clicks and close on map clicks. The subclass makes its own layout, a frame holding a map
 * fragment, and adds one shop marker in setUpMap as its only info-window marker.
 */
package com.dianping.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.dianping.am.Phone;
import com.dianping.am.R;
import com.dianping.model.Location;
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The map screens' base: a screen built on it gets the map, shows my position, moves the camera
 * and shows a marker's info window through its adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class TencentMapBasicActivityTest {

    /** A map screen as the program's screens build one: the map fragment under R.id.map. */
    public static class MapScreen extends TencentMapBasicActivity {
        /**
         * Set in setUpMap and handed back as the only marker allowed an info window.
         */
        Marker shop;

        @Override
        protected int getContentViewResId() {
            // The id is not used to inflate anything, because the setContentView override below
            // builds the view itself.
            return 0;
        }

        @Override
        public void setContentView(int layoutResID) {
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.map);
            setContentView(frame);
            // executePendingTransactions attaches the map fragment before setContentView returns,
            // instead of on a later looper pass.
            getSupportFragmentManager().beginTransaction().add(R.id.map, new SupportMapFragment()).commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        @Override
        protected void setUpMap() {
            // The my-position marker is placed before the shop marker, which gives the two markers
            // the test counts.
            updateMyLocationMarker();
            shop = getMap().addMarker(new MarkerOptions().position(new LatLng(31.2, 121.5))
                    .title("Shop").snippet("Road 1").icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_normal)));
        }

        @Override
        protected List<Marker> getShowInfoWindowsMarkerList() {
            // Only the shop is listed, so clicking my position opens no info window.
            return Collections.singletonList(shop);
        }
    }

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.launch();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void mapComesUpWithMyPositionAndMovesAndShowsInfoWindows() {
        MapScreen screen = Robolectric.buildActivity(MapScreen.class).setup().get();
        TencentMap map = screen.getMap();
        assertNotNull(map);
        assertSame(screen.getCustomInfoWindowAdapter(), map.getInfoWindowAdapter());

        Location here = screen.location();
        Marker me = screen.getmMyPosition();
        // The marker uses the location's offset coordinates, not its raw ones.
        assertEquals(new LatLng(here.offsetLatitude(), here.offsetLongitude()), me.getPosition());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot), me.getIcon());
        assertEquals(2, map.getMarkers().size());

        LatLng target = new LatLng(31.25, 121.45);
        screen.moveToLatLng(target);
        assertEquals(target, screen.getMapCenter());
        // gotoMyLocation returns my position and re-centres the camera on it.
        assertEquals(me.getPosition(), screen.gotoMyLocation());
        assertEquals(me.getPosition(), screen.getMapCenter());

        // My position has no info window; a shop's shows its title and snippet, and a tap on the map closes it.
        map.clickMarker(me);
        assertFalse(me.isInfoWindowShown());
        map.clickMarker(screen.shop);
        assertTrue(screen.shop.isInfoWindowShown());
        assertEquals("Shop", ((TextView) screen.shop.getInfoWindow().findViewById(R.id.title)).getText().toString());
        assertEquals("Road 1", ((TextView) screen.shop.getInfoWindow().findViewById(R.id.subtitle)).getText().toString());
        // Clicking anywhere on the map closes the shop's open info window.
        map.clickMap(target);
        assertFalse(screen.shop.isInfoWindowShown());
    }
}
