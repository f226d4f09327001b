/*
 * Catches Back before the input method handles it. onKeyPreIme sees the key while the soft
 * keyboard is up, reports the current text to the listener, and then lets EditText handle the key
 * as usual.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its EditTextImeBackListener when the soft keyboard is closed with Back.
 */
public class EditTextBackEvent extends EditText {
	private EditTextImeBackListener mOnImeBack = null;

	public EditTextBackEvent(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP counts, so one press reports once rather than on both down and up. With
		// no listener set, nothing is reported.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		// The key still goes on to EditText's own handling, so reporting does not change what Back
		// does.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}
}
