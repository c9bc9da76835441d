/*
 * Records the single application instance in a static field for global access when the process
 * starts, then starts the shared Android looper.
 */
package com.draronix.xuanmiao_cloud_note.application;

import android.app.Application;

import garsazo.looper.CAndroidLooper;

public class CApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		s_instance = this;
		
		CAndroidLooper.Instance().Start();
	}
	
	public static CApplication Get_instance() {
		return s_instance;
	}
	
    private static CApplication s_instance;
 }
