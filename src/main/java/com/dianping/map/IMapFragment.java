package com.dianping.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A map screen's life, driven by its host map activity: the host attaches it, inflates
 * layoutResId() through onCreateView and forwards each lifecycle step.
 */
public interface IMapFragment {
	int layoutResId();

	void onAttach(Activity activity);

	void onCreate(Bundle savedInstanceState);

	View onCreateView(LayoutInflater inflater, Bundle savedInstanceState);

	void onActivityCreated(Bundle savedInstanceState);

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onDetach();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
