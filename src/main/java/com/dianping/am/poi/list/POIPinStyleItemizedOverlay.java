/*
 * Map overlay that draws items as pins anchored at their bottom centre, built on
 * PinStyleItemizedOverlay. Both constructors anchor the default marker this way. setItems, which
 * the second constructor also calls, replaces the item list with the map's keys, anchors each
 * item's own marker the same way, and calls populate.
 */
package com.dianping.am.poi.list;

import android.graphics.drawable.Drawable;

import com.dianping.am.poi.line.PinStyleItemizedOverlay;
import com.dianping.archive.DPObject;
import com.dianping.map.IOverlayItem;
import com.dianping.map.NVMapFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class POIPinStyleItemizedOverlay extends PinStyleItemizedOverlay {

    public POIPinStyleItemizedOverlay(NVMapFragment mapFragment, Drawable defaultMarker) {
        super(mapFragment, boundCenterBottom(defaultMarker));
    }
    
    public POIPinStyleItemizedOverlay(NVMapFragment mapFragment, Drawable defaultMarker,
            Map<IOverlayItem, DPObject> itemMap) {
        super(mapFragment, boundCenterBottom(defaultMarker));
        setItems(itemMap);
    }
    
    public void setItems(Map<IOverlayItem, DPObject> itemMap) {
        mOverlayItemList = new ArrayList<IOverlayItem>();
        
        // Only the map's keys are used, in the order the key set iterates them.
        Iterator<IOverlayItem> iterator = itemMap.keySet().iterator();
        while (iterator.hasNext()) {
            IOverlayItem item = iterator.next();
            mOverlayItemList.add(item);
            item.setMarker(boundCenterBottom(item.getmMarker()));
        }
        
        populate();
    }
}
