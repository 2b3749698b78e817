/*
 * Hosts the metro detail screen by adding one MetroDetailFragment into the content container of
 * the main layout, but only on a fresh start.
 */
package com.dianping.am.metro;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dianping.am.R;
import com.dianping.app.NovaActivity;

public class MetroDetailActivity extends NovaActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the fragment added earlier, so adding again
		// would create a duplicate.
		if (savedInstanceState == null) {
			showMetroFragment();
		}
	}
	
	private void showMetroFragment(){
		MetroDetailFragment metroDetailFragment = new MetroDetailFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content, metroDetailFragment);
		transaction.commitAllowingStateLoss();
	}
}
