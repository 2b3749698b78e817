/*
 * Declares a single no-argument run callback with no result.
 */
package com.tencent.map.gl;

public interface Refreshable {
    void run();
}
