package com.dianping.locationservice.impl12v8;

import java.security.InvalidKeyException;

import javax.crypto.spec.DESKeySpec;

/**
 * Holds the DES key for the AMap lookup's data.
 */
public class AMapDeseder {

	private static DESKeySpec keySpec;

	/**
	 * The key's bytes, at least eight of them.
	 */
	public static void setKeySpec(String key) throws InvalidKeyException {
		keySpec = new DESKeySpec(key.getBytes());
	}

}
