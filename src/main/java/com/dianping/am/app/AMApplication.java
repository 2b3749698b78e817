/*
 * Application subclass of DPApplication with no members or overrides of its own.
 */
package com.dianping.am.app;

import com.dianping.app.DPApplication;

public class AMApplication extends DPApplication {
}
