/*
 * Settings editor screen that records its class name in the application as the current activity
 * while resumed and clears it on pause.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An {@code Activity} showing the editor layout; it closes itself on configuration changes.
 */
public class ListEditorActivity extends Activity {
	
	/**
	 * Finishing here means the activity is not rebuilt for the new configuration.
	 */
	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.input_settings);
		setContentView(R.layout.im_pub_editor);
	}
    
	@Override
	public void onPause() {
		super.onPause();
		((ImeApplication) getApplication()).setCurrentActivity(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((ImeApplication) getApplication()).setCurrentActivity(
				ListEditorActivity.class.getName());
	}
}
