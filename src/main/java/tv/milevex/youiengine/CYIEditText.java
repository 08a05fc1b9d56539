/*
 * A single-line Android text field that mirrors its edits and cursor to a native engine. Text and
 * selection changes are read on the UI thread, then posted through
 * CYISurfaceView.postToEngineQueue, and the native callbacks run inside those queued runnables.
 * mPreviousSelectionEnd is read and written only in those runnables, so a selection report that
 * matches the last recorded cursor is dropped. When a keyboard connects, onCreateInputConnection
 * asks the native side for the input type, IME action, length limit and cursor position. IME
 * actions are forwarded to the surface view as Enter key presses, followed by Tab on television
 * devices.
 */
package tv.milevex.youiengine;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class CYIEditText extends EditText {
	/**
	 * Starts at Integer.MAX_VALUE and changes only through setMaxCharacters, so getMaxCharacters
	 * reports the same limit the length filter enforces.
	 */
	int mMaxCharacters = Integer.MAX_VALUE;
	int mPreviousSelectionEnd;
	View mSurfaceView;

	public CYIEditText(CYIActivity activity, View surfaceView) {
		super(activity);
		mSurfaceView = surfaceView;
		setSingleLine(true);
	}

	public void setMaxCharacters(int max) {
		mMaxCharacters = max;
		// setFilters replaces any earlier filters, so this LengthFilter is the only one. A max of
		// 0 rejects every inserted character.
		setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
	}

	public int getMaxCharacters() {
		return mMaxCharacters;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Read on the UI thread when the change happened, since the view is not read on the engine
		// thread.
		final String text = s.toString();
		final int selectionEnd = getSelectionEnd();
		CYISurfaceView.postToEngineQueue(new Runnable() {
			public void run() {
				// Storing it lets the next selection callback skip an unchanged cursor.
				mPreviousSelectionEnd = selectionEnd;
				nativeOnTextChanged(text, mPreviousSelectionEnd);
			}
		});
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		CYISurfaceView.postToEngineQueue(new Runnable() {
			public void run() {
				// Skips the native call when the cursor has not moved since the last recorded
				// value. For example, typing 'a' at 0 makes onTextChanged record 1, so a selection
				// runnable queued after it with selEnd 1 sends nothing.
				if (mPreviousSelectionEnd != selEnd) {
					mPreviousSelectionEnd = selEnd;
					nativeOnSelectionChanged(selEnd);
				}
			}
		});
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn = super.onCreateInputConnection(outAttrs);

		// Map the engine's input type to an Android input type
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		// Engine codes 1 to 5 map to phone, number, email, URI and password; any other code keeps
		// the plain text class set above.
		int inputType = nativeGetInputType();
		if (inputType == 1) {
			outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
		} else if (inputType == 2) {
			outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
		} else if (inputType == 3) {
			outAttrs.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
		} else if (inputType == 4) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
			outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_URI;
		} else if (inputType == 5) {
			outAttrs.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
		}
		outAttrs.initialCapsMode = conn.getCursorCapsMode(inputType);

		// Map the engine's action type to an IME action
		int actionType = nativeGetActionType();
		// Codes 0 and 4 both give Done. Any other code outside 1 to 4 keeps whatever imeOptions
		// the superclass set before the no-fullscreen flag is added.
		if (actionType == 1) {
			outAttrs.imeOptions = EditorInfo.IME_ACTION_GO;
		} else if (actionType == 2) {
			outAttrs.imeOptions = EditorInfo.IME_ACTION_SEARCH;
		} else if (actionType == 3) {
			outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
		} else if (actionType == 4 || actionType == 0) {
			outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		}
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN; // keep the keyboard out of fullscreen mode
		// Single-element arrays act as out-parameters for the native call. If it leaves them
		// untouched, both stay 0, which sets a zero-length limit and puts the cursor at 0.
		int[] maximumCharacterCount = {0};
		int[] currentCursorPosition = {0};
		nativeSynchronizeKeyboard(maximumCharacterCount, currentCursorPosition);
		setMaxCharacters(maximumCharacterCount[0]);
		outAttrs.initialSelStart = currentCursorPosition[0];
		outAttrs.initialSelEnd = currentCursorPosition[0];
		return conn;
	}

	void setCurrentText(String text, int newCursorPosition) {
		if ("".equals(text)) {
			setText(null);
		} else {
			setText(text);
		}
		// newCursorPosition must lie within 0 and the new text length, because this call does no
		// bounds check.
		setSelection(newCursorPosition, newCursorPosition);
	}

	void pasteText(String text) {
		// get the current placement of the cursor
		int selectionEnd = getSelectionEnd();

		// surround the cursor with the string
		String currentText = getText().toString();
		// Inserts at the selection end and leaves any selected range in place. With text 'abcd',
		// the cursor at 2 and paste 'XY', the result is 'abXYcd'.
		currentText = currentText.substring(0, selectionEnd) + text + currentText.substring(selectionEnd);

		// strip new lines
		currentText = currentText.replaceAll(System.getProperty("line.separator"), " ");

		// set text on native side
		setText(currentText);

		// move the cursor to the end of the pasted text
		int newPosition = Math.min(selectionEnd + text.length(), this.getText().toString().length());
		// The length filter can shorten the text set above, so the cursor is clamped to the final
		// length. With max 3, 'abXYcd' becomes 'abX' and the position is min(4, 3) = 3.
		setSelection(newPosition, newPosition);
	}

	void setSelectionFromNative(int start, int end) {
		String currentText = getText().toString();
		int currentTextLength = currentText.length();

		// Out-of-range requests are logged and ignored, leaving the current selection unchanged.
		if ((start >= 0) && (start <= currentTextLength) && (end >= 0) && (end <= currentTextLength) ) {
			setSelection(start, end);
		} else {
			Log.e("CYIEditText", "Requested selection is out of bounds for current text. View may be out of sync with engine.");
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back handling is skipped only when both the model-prefix check and the manufacturer
		// check match.
		if (!Build.MODEL.startsWith("AFT") || !Build.MANUFACTURER.equals("Amazon")) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				// The native result decides whether the key is consumed; false lets the default
				// Back handling continue.
				handled = nativeBackKeyPressedPreIME();
				((CYIActivity) getContext()).onKeyboardHidden();
			}
		}
		return handled;
	}

	@Override
	public void onEditorAction(int actionCode) {
		UiModeManager uiModeManager = (UiModeManager) mSurfaceView.getContext().getSystemService(Context.UI_MODE_SERVICE);
		// On a television UI mode, each IME action also sends a Tab key after Enter.
		boolean bShouldSendTabEvent = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);

		switch (actionCode) {
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_NEXT:
			case EditorInfo.IME_ACTION_SEARCH:
			case EditorInfo.IME_ACTION_DONE:
				// Each of these actions reaches the surface view only as an Enter key-down; no
				// key-up is sent.
				mSurfaceView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				if (bShouldSendTabEvent) {
					mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
				}
				break;
			case EditorInfo.IME_ACTION_PREVIOUS:
				mSurfaceView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				if (bShouldSendTabEvent) {
					// Shift+Tab moves focus backwards
					mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON));
				}
				break;
		}
	}

	native void nativeOnTextChanged(String currentText, int currentCursorPosition);
	native void nativeOnSelectionChanged(int currentCursorPosition);
	/**
	 * Fills both single-element arrays; onCreateInputConnection ignores the int return value.
	 */
	native int nativeSynchronizeKeyboard(int[] maximumCharacterCount, int[] currentCursorPosition);
	native int nativeGetInputType();
	native int nativeGetActionType();
	native boolean nativeBackKeyPressedPreIME();
}
