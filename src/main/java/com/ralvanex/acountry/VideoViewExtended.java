/*
 * A VideoView subclass that adds nothing of its own and passes the context straight to VideoView.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.widget.VideoView;

/**
 * The VideoView that VideoPlayerView plays its video in.
 */
public class VideoViewExtended extends VideoView {
	public VideoViewExtended(Context context) {
		super(context);
	}
}
