package com.dianping.am;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
