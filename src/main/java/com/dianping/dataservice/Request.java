package com.dianping.dataservice;

/**
 * Root of every request a DataService executes; handlers compare requests by identity.
 */
public interface Request {

    String url();
}
