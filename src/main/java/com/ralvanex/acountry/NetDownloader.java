/*
 * Only stores the activity it was created with; it has no methods of its own.
 */
package com.ralvanex.acountry;

/**
 * The engine's downloader. GameMain holds one per game; nothing on the Java side calls into it.
 */
public class NetDownloader {
	private ACountry mActivity;

	public NetDownloader(ACountry activity) {
		mActivity = activity;
	}
}
