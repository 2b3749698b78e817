/*
 * Stand-in for the QQ Connect SDK com.tencent.tauth (sign-in service, not served by a registry),
 * for running here only: the members the app calls, answering as the SDK does on a phone with no
 * QQ account.
 */
package com.tencent.tauth;

/** A failed sign-in (this stand-in reports none). */
public class UiError {
}
