package com.solneto.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.solneto.main.ListenerService;

/**
 * The application: keeps its context for the static helpers and starts ListenerService.
 */
public class GlobalApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		startService(new Intent(this, ListenerService.class));
	}

	public static Context getContext() {
		return context;
	}
}
