package com.dianping.accountservice;

import com.dianping.archive.DPObject;

/**
 * The signed-in user. Both getters return null while nobody is signed in.
 */
public interface AccountService {

    /**
     * The login token, or null.
     */
    String token();

    /**
     * The user's profile object (Token, NickName, Email ...), or null.
     */
    DPObject profile();
}
