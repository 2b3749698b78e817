/*
 * Keeps one lazily created shared instance holding an Intent stored by setQQIntent and read by
 * getQQIntent; it stays null until set.
 */
package com.dianping.share;

import android.content.Intent;

public class QQAio {

	private static QQAio sInstance;

	private Intent mQQIntent;

	public static QQAio getInstance() {
		if (sInstance == null) {
			sInstance = new QQAio();
		}
		return sInstance;
	}

    public Intent getQQIntent() {
        return mQQIntent;
    }

    public void setQQIntent(Intent qqIntent) {
        this.mQQIntent = qqIntent;
    }
    
	
}
