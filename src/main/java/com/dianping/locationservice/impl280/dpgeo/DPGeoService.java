/*
 * Declares start, stop, listener registration returning booleans, and doRgc taking two
 * coordinates, zoom, source and an int.
 */
package com.dianping.locationservice.impl280.dpgeo;

public interface DPGeoService {
    public boolean addListener(DPGeoListener listener);

    public boolean removeListener(DPGeoListener listener);

    public void doRgc(double flat, double flng, int zoom, String source, int getlocal);

    public void start();

    public void stop();
}
