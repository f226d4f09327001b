/*
 * Routes audio focus changes to the game's SoundManager and does nothing while there is none. A
 * gain restores the music and may wake the sound. Any loss lowers the music and puts the sound to
 * sleep, and a permanent loss also clears the activity's flag so that focus is requested again.
 */
package com.ralvanex.acountry;

import android.media.AudioManager;

/**
 * The audio focus listener that ACountry registers: on a loss the music is lowered and the sound
 * sleeps (after a loss for good the next onResume asks for the focus again); on a gain the music
 * comes back, and the sound wakes unless the screen is locked or the game is stopped (in the
 * background).
 */
public class AFListener implements AudioManager.OnAudioFocusChangeListener {
	private GameMain mGame;

	public AFListener(GameMain game) {
		mGame = game;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Logger.info("[AFListener] onAudioFocusChange: " + focusChange);
		SoundManager sound = mGame.getSoundManager();
		// Without a sound manager there is nothing to change, so the event is only logged.
		if (sound == null) {
			return;
		}
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			sound.restoreMusicVolume();
			if (!sound.checkLockedScreen() && !mGame.isStopped()) {
				sound.setSleepMode(false);
			}
		} else if (focusChange < 0) {
			sound.reduceMusicVolume();
			sound.setSleepMode(true);
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// lost for good: the next onResume starts ACountry's retry
				mGame.getCountryView().mActivity.notNeedToRequestAudioFocus = false;
			}
		}
	}
}
