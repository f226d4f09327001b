package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountry;

/**
 * Skeleton: filled by the web dialog work.
 */
public class JAuthDialog extends AuthDialog {
	public JAuthDialog(ACountry activity) {
		super(activity);
	}
}
