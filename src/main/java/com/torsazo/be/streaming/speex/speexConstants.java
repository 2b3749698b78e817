/*
 * Names the three band modes as the integers 0 to 2.
 */
package com.torsazo.be.streaming.speex;

public interface speexConstants {
    public final static int NARROWBAND = 0;
    public final static int WIDEBAND = 1;
    public final static int ULTRAWIDEBAND = 2;
}
