package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;

import java.util.HashMap;

/**
 * Skeleton: filled by the advertising work.
 */
public class Advertising {
	public Advertising(ACountry activity, GameMain game) {
	}

	public void start(long flags) {
	}

	public boolean doAction(String provider, String action, HashMap<String, String> param) {
		return false;
	}

	public void onStart(long nativeAppReference) {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
