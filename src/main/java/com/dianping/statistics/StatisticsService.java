package com.dianping.statistics;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * Collects usage records and events.
 */
public interface StatisticsService {

    /**
     * A raw record, e.g. a page load time or a locate timing.
     */
    void record(List<NameValuePair> params);

    /**
     * An event in category/action/label/value form; extra may be null.
     */
    void event(String category, String action, String label, int value, List<NameValuePair> extra);

    /**
     * Sends what is pending now.
     */
    void flush();
}
