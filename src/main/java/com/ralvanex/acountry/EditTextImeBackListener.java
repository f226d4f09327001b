/*
 * Callback that receives the field and its text at the moment Back closes its keyboard.
 */
package com.ralvanex.acountry;

/**
 * Told when the soft keyboard of an EditTextBackEvent is closed with Back.
 */
public interface EditTextImeBackListener {
	void onImeBack(EditTextBackEvent ctrl, String text);
}
