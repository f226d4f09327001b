/*
 * An AuthDialog built on the activity, which serves as the dialog's Context.
 */
package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountry;

/**
 * The default auth web dialog of ACountry.createAuthDialog.
 */
public class JAuthDialog extends AuthDialog {
	public JAuthDialog(ACountry activity) {
		super(activity);
	}
}
