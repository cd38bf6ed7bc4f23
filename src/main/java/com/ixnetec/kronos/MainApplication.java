/*
 * Application subclass whose onCreate adds nothing and whose onStop is empty.
 */
package com.ixnetec.kronos;

import android.app.Application;

public class MainApplication extends Application {

	final static String TAG = MainApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void onStop() {
	}
}
