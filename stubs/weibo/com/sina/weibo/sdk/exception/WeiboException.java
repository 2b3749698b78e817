/*
 * Stand-in for the Sina Weibo SDK (sign-in service, not served by a registry), for running here
 * only: the members the app calls, answering as the SDK does on a phone with no Weibo account.
 */
package com.sina.weibo.sdk.exception;

/** A failed sign-in. */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
