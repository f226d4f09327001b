/*
 * Ignores every broadcast until a GameMain that has a SoundManager is set. SCREEN_OFF puts the
 * sound to sleep directly, and any other action the receiver gets goes to reinitSound.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off puts the game's sound to sleep; screen on and unlock wake it, through
 * GameMain.reinitSound, when the screen is not locked.
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {
	private GameMain mGame = null;

	public void setGameMain(GameMain game) {
		mGame = game;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("[ScreenBroadcastReceiver] " + intent.getAction());
		if (mGame == null || mGame.getSoundManager() == null) {
			return;
		}
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			mGame.getSoundManager().setSleepMode(true);
		} else {
			mGame.reinitSound();
		}
	}
}
