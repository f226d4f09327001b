/*
 * Robolectric tests that launch the game activity, call PlatformUI's keyboard methods and check
 * the native calls that Engine records. Each test starts from a reset Engine and a fresh launch.
 * Tests reset Engine again right before the step under check, so only that step's calls are
 * counted.
 */
package com.ralvanex.acountry;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;
import com.ralvanex.icefarm.ru.IceFarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the hidden edit box that PlatformUI.showKeyboard puts over the launched game. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	private ActivityController<IceFarm> controller;
	private PlatformUI ui;

	@Before
	public void setUp() {
		Engine.reset();
		controller = Device.launch();
		ui = GameMain.instance().getPlatformUI();
	}

	@After
	public void tearDown() {
		Device.close(controller);
	}

	private EditTextBackEvent show(int mode) {
		// showKeyboard must return 1, and the main looper is idled so the queued work that shows
		// and focuses the box has run before the focus is read.
		assertEquals(1, ui.showKeyboard("name", mode));
		shadowOf(getMainLooper()).idle();
		View focus = controller.get().getWindow().getCurrentFocus();
		assertTrue(String.valueOf(focus), focus instanceof EditTextBackEvent);
		return (EditTextBackEvent) focus;
	}

	/** Types through the edit box's input connection, as a soft keyboard does. */
	private static String type(EditTextBackEvent box, String text) {
		box.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		return box.getText().toString();
	}

	private static void back(View root) {
		// Both halves of the key press go in before the IME, which is where the edit box sees
		// back.
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void typedTextEnterAndHideReachTheEngine() throws Exception {
		ui.setMaxLen(8);
		EditTextBackEvent box = show(0);
		assertEquals("name", box.getHint().toString());
		ShadowInputMethodManager imm = shadowOf(box.getContext().getSystemService(InputMethodManager.class));
		assertTrue(imm.isSoftInputVisible());
		// Reset after showing, so only the typed change is checked; its recorded arguments are 1
		// and the text.
		Engine.reset();
		type(box, "Hi");
		assertEquals(Arrays.asList(Arrays.asList("1", "Hi")), Engine.calls("nativeOnEditorTextChange"));

		ui.setText("Bob");
		assertEquals("Bob", box.getText().toString());
		assertEquals(3, box.getSelectionStart());
		// setText changes the box without an engine call, so the count stays at the one typed
		// change.
		assertEquals(1, Engine.calls("nativeOnEditorTextChange").size());

		Engine.reset();
		box.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
		ui.hideKeyboard(1);
		// Enter is reported before the hide, in the order the two actions happened.
		assertEquals(Arrays.asList("nativeOnEditorEnterPressed", "nativeOnSoftKeyboardHide"), Engine.names());
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertFalse(imm.isSoftInputVisible());
	}

	@Test
	public void backOrHideSendsTheHideOncePerShow() throws Exception {
		View root = controller.get().getWindow().getDecorView();
		show(0);
		Engine.reset();
		back(root);
		assertEquals(Arrays.asList("nativeOnSoftKeyboardHide"), Engine.names());
		ui.hideKeyboard(1);
		assertEquals(1, Engine.names().size());

		ui.setMaxLen(8);
		EditTextBackEvent box = show(0);
		Engine.reset();
		// after two shows a typed change reaches the engine once
		type(box, "a");
		assertEquals(1, Engine.calls("nativeOnEditorTextChange").size());
		Engine.reset();
		ui.hideKeyboard(1);
		ui.hideKeyboard(1);
		// Two hides in a row reach the engine once, with the argument 1.
		assertEquals(Arrays.asList(Arrays.asList("1")), Engine.calls("nativeOnSoftKeyboardHide"));
	}

	@Test
	public void eachModeFiltersItsInput() throws Exception {
		ui.setMaxLen(5);
		String[][] cases = {
				// mode, typed, kept
				{"1", "a b!@c.d", "ab@c."}, // mail: user-name characters, then the length
				{"2", "ab1-", ""}, {"2", "ab1", "ab1"}, // alfa_numeric refuses the whole chunk
				{"4", "12a", ""}, {"4", "123", "123"}, // numeric
				{"0", "a-b c!", "a-b c"}, // any: only the length
		};
		for (String[] c : cases) {
			EditTextBackEvent box = show(Integer.parseInt(c[0]));
			// Cleared after each show, so text from the previous case does not count toward the
			// length.
			ui.setText("");
			assertEquals(Arrays.toString(c), c[2], type(box, c[1]));
		}
		EditTextBackEvent box = show(4);
		assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
		// With 8 added, the numeric box takes a password text type but still refuses letters, so
		// "12a" is dropped whole and "12" is kept.
		box = show(4 | 8);
		ui.setText("");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, box.getInputType());
		assertEquals("", type(box, "12a"));
		assertEquals("12", type(box, "12"));
	}
}
