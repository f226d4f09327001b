/*
 * Works out the three directory paths once, in the constructor, and hands them out as absolute
 * strings; dump logs all three.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * The directories the engine works in: the one that holds the apk, the document directory
 * (files that last, such as preferences.txt, settings.ini and mail attachments) and the cache.
 */
public class ApplicationActivityDirectory {
	private String mApkDirectory;
	private String mDocumentDirectory;
	private String mCacheDirectory;

	public ApplicationActivityDirectory(Preferences prefs, Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		// sourceDir is the apk's path, so its parent is the directory that holds it; for example,
		// a/b/base.apk gives a/b.
		File apk = info.sourceDir != null ? new File(info.sourceDir) : null;
		// When sourceDir is null or has no parent, the app's dataDir stands in for the apk
		// directory.
		mApkDirectory = (apk != null && apk.getParent() != null) ? apk.getParent() : info.dataDir;
		// getFilesDir and getCacheDir are the app's private internal directories; the system may
		// clear the cache when storage runs low.
		mDocumentDirectory = context.getFilesDir().getAbsolutePath();
		mCacheDirectory = context.getCacheDir().getAbsolutePath();
	}

	public String getApkDirectory() {
		return mApkDirectory;
	}

	public String getDocumentDirectory() {
		return mDocumentDirectory;
	}

	public String getCacheDirectory() {
		return mCacheDirectory;
	}

	public void dump() {
		Logger.info("[ApplicationActivityDirectory] apk: " + mApkDirectory);
		Logger.info("[ApplicationActivityDirectory] documents: " + mDocumentDirectory);
		Logger.info("[ApplicationActivityDirectory] cache: " + mCacheDirectory);
	}
}
