package com.draronix.xuanmiao_cloud_note;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
