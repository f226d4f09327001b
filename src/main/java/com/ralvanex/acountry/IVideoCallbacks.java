/*
 * Two callbacks a video view uses to report how playback finished.
 */
package com.ralvanex.acountry;

/**
 * What VideoPlayerView tells its owner: the video played to its end, or the user closed it.
 */
public interface IVideoCallbacks {
	void onVideoEnded();
	void onVideoClosed();
}
