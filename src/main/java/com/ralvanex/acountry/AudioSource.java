/*
 * Wraps a single MediaPlayer. loadMusic always releases the previous player before it prepares a
 * new one synchronously, and the play, stop, pause and resume calls act only while a player is
 * loaded. mPaused tells a pause from a stop, so resumeMusic restarts only what pauseMusic paused.
 * The volume is kept as a 0..1 factor for both channels and carries over to each newly loaded
 * player.
 */
package com.ralvanex.acountry;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One music player over MediaPlayer. Music comes from an asset path, or from a file path when no
 * such asset exists. The volume is a percent.
 */
public class AudioSource {
	private AssetManager mAssets;
	private MediaPlayer mPlayer = null;
	/**
	 * Kept as a factor; setMusicVolume(70) gives this starting 0.7.
	 */
	private float mVolume = 0.7f;
	private boolean mPaused = false;

	public AudioSource(AssetManager assets) {
		mAssets = assets;
	}

	public boolean loadMusic(String path) {
		Shutdown();
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = null;
			// An IOException means the path is not an asset, and it is then handed to
			// setDataSource as a file path.
			try {
				afd = mAssets.openFd(path);
			} catch (IOException e) {
			}
			if (afd != null) {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// After setDataSource returns, the player no longer needs the descriptor, so it is
				// closed at once.
				afd.close();
			} else {
				player.setDataSource(path);
			}
			// prepare blocks until the music can play. A failure here or in setDataSource releases
			// the new player and returns false with no player loaded, because Shutdown has already
			// run.
			player.prepare();
		} catch (Exception e) {
			Logger.error("[AudioSource] loadMusic failed, path: " + path + ", error: " + e.toString());
			player.release();
			return false;
		}
		// The stored volume is applied, so a new track keeps the last level set.
		player.setVolume(mVolume, mVolume);
		mPlayer = player;
		return true;
	}

	public void playMusic(boolean looping) {
		if (mPlayer != null) {
			mPlayer.setLooping(looping);
			mPlayer.start();
			mPaused = false;
		}
	}

	public void stopMusic() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			// Pausing and seeking to 0 stops the music but keeps it prepared, so playMusic can
			// start it again from the beginning.
			mPlayer.seekTo(0);
		}
		// Cleared even when nothing was playing, so a later resumeMusic does not restart it.
		mPaused = false;
	}

	public void pauseMusic() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPaused = true;
		}
	}

	/**
	 * Only music that pauseMusic paused starts again.
	 */
	public void resumeMusic() {
		if (mPlayer != null && mPaused) {
			mPlayer.start();
			mPaused = false;
		}
	}

	public boolean isPlayingMusic() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public void setMusicVolume(int volume) {
		// Example: 50 gives 0.5 on both channels, so 100 is full volume.
		mVolume = 0.01f * volume;
		if (mPlayer != null) {
			mPlayer.setVolume(mVolume, mVolume);
		}
	}

	/**
	 * With no player left, every other call does nothing until a loadMusic succeeds.
	 */
	public void Shutdown() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPaused = false;
	}
}
