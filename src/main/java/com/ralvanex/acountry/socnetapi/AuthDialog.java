/*
 * A Dialog subclass that only hands its Context to Dialog, giving every auth dialog one common
 * base type.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Dialog;
import android.content.Context;

/**
 * The auth web dialog that ACountry.createAuthDialog returns; an app may override createAuthDialog
 * to give its own.
 */
public class AuthDialog extends Dialog {
	public AuthDialog(Context context) {
		super(context);
	}
}
