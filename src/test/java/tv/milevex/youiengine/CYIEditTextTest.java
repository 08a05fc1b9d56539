/*
 * Checks CYIEditText: keyboard settings and typed text reaching the engine, text and selection set
 * by the engine, Back before the keyboard handles it, and editor actions sent to the engine as key
 * events.
 */
package tv.milevex.youiengine;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.milevex.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CYIEditTextTest {
	private final App app = new App();
	private final CYIEditText editText = app.child(CYIEditText.class);

	@After
	public void close() {
		app.close();
	}

	@Test
	public void typedTextReachesTheEngineWithinItsKeyboardSettings() throws Exception {
		// The keyboard settings come from LibCfl fields set before the surface is created; with a
		// limit of 4, "hello" reaches the engine as "hell" with length 4.
		LibCfl.inputType = 3;
		LibCfl.actionType = 2;
		LibCfl.maxCharacters = 4;
		app.surface(true);
		EditorInfo editorInfo = new EditorInfo();
		// The text is committed through the input connection as a keyboard would, and the editor
		// info it filled in is checked next.
		editText.onCreateInputConnection(editorInfo).commitText("hello", 1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, editorInfo.inputType);
		assertEquals(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN, editorInfo.imeOptions);
		App.awaitCall("nativeOnTextChanged(hell, 4)");
	}

	@Test
	public void engineSetsPastesAndSelectsText() {
		editText.setCurrentText("abcd", 2);
		// Pasting at cursor 2 turns the newline into a space, giving "ab" + "X Y" + "cd", and the
		// cursor moves to 2 + 3 = 5.
		editText.pasteText("X\nY");
		assertEquals("abX Ycd", editText.getText().toString());
		assertEquals(5, editText.getSelectionStart());
		// End 8 is past the 7-character text, so the selection stays at 5.
		editText.setSelectionFromNative(1, 8);
		assertEquals(5, editText.getSelectionStart());
		// Start 3 and end 1 are both in range and are kept as given, start after end.
		editText.setSelectionFromNative(3, 1);
		assertEquals(3, editText.getSelectionStart());
		assertEquals(1, editText.getSelectionEnd());
	}

	@Test
	public void backBeforeImeTellsTheEngineAndReturnsFocusToTheSurface() {
		editText.requestFocus();
		// Back on key up, before the IME sees it, is consumed (true), reported to the engine, and
		// focus goes back to the surface view.
		assertTrue(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(LibCfl.calls.contains("nativeBackKeyPressedPreIME()"));
		assertTrue(app.child(CYISurfaceView.class).isFocused());
	}

	@Test
	public void editorActionSendsEnterAndTabOnTv() {
		editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf((UiModeManager) app.activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		editText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// The last three engine calls are two Enter events (key code 66, character 10) and one Tab
		// event (61, 9), all without modifiers.
		assertEquals("[nativeOnKeyEvent(66, 10, 0, false, false, false, false), nativeOnKeyEvent(66, 10, 0, false, false, false, false),"
				+ " nativeOnKeyEvent(61, 9, 0, false, false, false, false)]", LibCfl.calls.subList(LibCfl.calls.size() - 3, LibCfl.calls.size()).toString());
	}
}
