/*
 * Stores the application context statically at startup so code without a Context can reach it; the
 * field is null before onCreate runs.
 */
package com.cytevo.soundtest;

import android.app.Application;
import android.content.Context;

public class ThisApplication extends Application {

	private static Context appContext;
	
	public static Context getAppContext() {
		return appContext;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = super.getApplicationContext();
	}
	
}
