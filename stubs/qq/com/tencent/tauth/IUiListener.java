/*
 * Stand-in for the QQ Connect SDK com.tencent.tauth (sign-in service, not served by a registry),
 * for running here only: the members the app calls, answering as the SDK does on a phone with no
 * QQ account.
 */
package com.tencent.tauth;

/** Told how a sign-in ended; onComplete gets the answer as a JSONObject. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
