/*
 * Monitoring contract: pv takes a long, a string and six ints; getCommand maps a string; flush.
 */
package com.dianping.monitor;

public interface MonitorService {
    public void pv(final long p0, final String p1, final int p2, final int p3, final int p4, final int p5, final int p6, final int p7);
    
    public String getCommand(final String p0);
    
    public void flush();
}
