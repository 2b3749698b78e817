/*
 * Keeps an ordered, duplicate-free list of CanvasCallback layers and renders them through one
 * LineDrawer. Adding or removing a layer asks the map view for a new frame through MapContext. All
 * three methods share the instance monitor, so list changes from other threads wait for a draw in
 * progress.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;

public class LayerManager {
    private MapContext context;
    private ArrayList<CanvasCallback> layers;

    public LayerManager(MapContext context) {
        this.context = context;
    }

    public synchronized void addLayer(CanvasCallback layer) {
        // Created on first add; drawLayers and removeLayer treat null as empty.
        if (layers == null) {
            layers = new ArrayList<CanvasCallback>();
        }

        if (!layers.contains(layer)) {
            layers.add(layer);
            context.getMapView().onFrame();
        }
    }

    public synchronized void removeLayer(CanvasCallback layer) {
        if (layers != null && layer != null) {
            if (layers.remove(layer)) {
                context.getMapView().onFrame();
            }
        }
    }

    public synchronized void drawLayers(LineDrawer canvas) {
        if (layers != null) {
            for (int i = 0, size = layers.size(); i < size; i++) {
                layers.get(i).onRender(canvas);
            }
        }
    }
}
