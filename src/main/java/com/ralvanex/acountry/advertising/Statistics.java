/*
 * Stores the activity and the game it is built with and has no other members.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;

/**
 * The game's statistics adapter. GameMain holds one per game; nothing on the Java side calls
 * into it.
 */
public class Statistics {
	private ACountry mActivity;
	private GameMain mGame;

	public Statistics(ACountry activity, GameMain game) {
		mActivity = activity;
		mGame = game;
	}
}
