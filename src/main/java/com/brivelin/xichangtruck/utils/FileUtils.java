/*
 * Builds an "images" folder inside the app's cache directory when constructed and hands out its
 * absolute path.
 */
package com.brivelin.xichangtruck.utils;

import android.content.Context;

import java.io.File;

/**
 * Gives the folder in the app's cache where images are written.
 */
public class FileUtils {
	private File dir;

	public FileUtils(Context context) {
		dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
	}

	public String getAbsolutePath() {
		return dir.getAbsolutePath();
	}
}
