/*
 * Shows the settings screen: sets the title and places one SettingFragment in
 * R.id.setting_content.
 */
package com.dianping.am.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dianping.am.R;
import com.dianping.am.fragment.SettingFragment;
import com.dianping.app.NovaActivity;

public class SettingActivity extends NovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 setTitle("设置");

		setContentView(R.layout.activity_settings);

        // Checking the container rather than the saved state reuses a restored fragment instead of
        // adding a duplicate.
        if (getSupportFragmentManager().findFragmentById(R.id.setting_content) == null) {
            showSettingFragment();
        }
    }

    private void showSettingFragment() {
        SettingFragment settingFragment = new SettingFragment();

        FragmentManager fm = getSupportFragmentManager();//为了支持Fragment低版本
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.setting_content, settingFragment);
        transaction.commitAllowingStateLoss();
    }
}
