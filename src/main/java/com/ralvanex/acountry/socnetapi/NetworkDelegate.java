/*
 * Keeps the activity for its subclasses and declares the callback through which a delegate's login
 * reports success or an error code.
 */
package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountry;

/**
 * Base of the delegates that hold a social network's sign-in for the activity.
 */
public abstract class NetworkDelegate {
	/**
	 * The outcome of a delegate's login.
	 */
	public interface LoginListener {
		void onComplete();
		void onError(int errorCode);
	}

	protected ACountry activity;

	public NetworkDelegate(ACountry activity) {
		this.activity = activity;
	}
}
