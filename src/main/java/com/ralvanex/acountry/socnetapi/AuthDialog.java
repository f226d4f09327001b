package com.ralvanex.acountry.socnetapi;

import android.app.Dialog;
import android.content.Context;

/**
 * Skeleton: filled by the web dialog work.
 */
public class AuthDialog extends Dialog {
	public AuthDialog(Context context) {
		super(context);
	}
}
