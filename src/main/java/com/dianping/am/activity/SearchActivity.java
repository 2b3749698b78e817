/*
 * Opens the search screen by copying location, keyword and the fromList flag from the launching
 * intent into arguments for a SearchFragment placed in R.id.content.
 */
package com.dianping.am.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dianping.am.R;
import com.dianping.am.fragment.SearchFragment;
import com.dianping.app.NovaActivity;

public class SearchActivity extends NovaActivity {
    private double mLat;
    private double mLng;

    private String mKeyword;
    private boolean fromList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideTitleBar();
        setContentView(R.layout.activity_main);

        Bundle bundle = new Bundle();
        // Missing extras fall back to 31.23 and 121.48 for lat and lng and to true for fromList;
        // keyword may be null.
        mLat = getIntent().getDoubleExtra("lat", 31.23);
        mLng = getIntent().getDoubleExtra("lng", 121.48);
        fromList = getIntent().getBooleanExtra("fromList", true);
        mKeyword = getIntent().getStringExtra("keyword");

        bundle.putDouble("lat", mLat);
        bundle.putDouble("lng", mLng);
        bundle.putBoolean("fromList", fromList);
        bundle.putString("keyword", mKeyword);
        // On recreation the FragmentManager restores the earlier fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            showSearchFragment(bundle);
        }
    }

    public void showSearchFragment(Bundle args) {
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();//为了支持Fragment低版本
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.content, searchFragment);
        // Allows the commit even after state has been saved, accepting that the transaction may be
        // lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
