/*
 * Turns soft-keyboard input into keystrokes on the remote view. Committed text goes out one
 * character at a time through sendChar. Deletions and the Enter action become press-and-release
 * pairs of mapped key codes, and raw key events go to the view's onKeyDown or onKeyUp. Composing
 * text is held back until commitText replaces it or finishComposingText flushes it. batchState
 * tracks batch edits and decides whether finishing a composition hides the key row. No local text
 * buffer is kept, so queries about the edited text return null or 0.
 */
package com.privitra;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

final class KeyInputConnection implements InputConnection {

	private AbstractRemoteView view;
	/**
	 * 0 before any batch or after finishComposingText, 1 after beginBatchEdit, 2 after
	 * endBatchEdit; no nesting count is kept.
	 */
	private int batchState;
	/**
	 * Latest text from setComposingText; null once it has been committed or superseded.
	 */
	private CharSequence composingText;

	KeyInputConnection(AbstractRemoteView view) {
		this.view = view;
		batchState = 0;
	}

	@Override
	public final boolean beginBatchEdit() {
		batchState = 1;
		return true;
	}

	@Override
	public final boolean clearMetaKeyStates(int states) {
		return true;
	}

	@Override
	public final boolean commitCompletion(CompletionInfo text) {
		return true;
	}

	@Override
	public final boolean commitText(CharSequence text, int newCursorPosition) {
		commitChars(text);
		// Composing text is superseded by the committed text, so it is dropped rather than sent
		// later.
		composingText = null;
		return true;
	}

	private final void commitChars(CharSequence text) {
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			view.sendChar(ch);
		}
	}

	/**
	 * Each repetition maps key again and sends a press followed by a release; e.g. DEL with times
	 * 3 gives three press/release pairs.
	 */
	private void sendKeyRepeat(int key, int times) {
		for (int i = 0; i < times; i++) {
			view.sendKeyCode(view.mapKeyCode(key));
			view.releaseKey(view.mapKeyCode(key));
		}
	}

	@Override
	public final boolean deleteSurroundingText(int leftLength, int rightLength) {
		// leftLength counts backspaces and rightLength forward deletes; e.g. (2, 1) sends DEL
		// twice, then FORWARD_DEL once. Zero or negative lengths send nothing.
		if (leftLength > 0)
			sendKeyRepeat(KeyEvent.KEYCODE_DEL, leftLength);
		if (rightLength > 0)
			sendKeyRepeat(KeyEvent.KEYCODE_FORWARD_DEL, rightLength);
		return true;
	}

	@Override
	public final boolean endBatchEdit() {
		batchState = 2;
		return true;
	}

	@Override
	public final boolean finishComposingText() {
		// The key row is hidden unless a batch is still open (state 1).
		if (batchState == 0 || 2 == batchState)
			view.activity.setKeysVisible(false);
		if (composingText != null) {
			commitChars(composingText);
			composingText = null;
		}
		batchState = 0;
		return true;
	}

	@Override
	public final int getCursorCapsMode(int reqModes) {
		return 0;
	}

	@Override
	public final ExtractedText getExtractedText(ExtractedTextRequest request,
			int flags) {
		// Shows the key row unless the full keyboard flag is set.
		view.activity.setKeysVisible(!AbstractRemoteView.fullKeyboard);
		return null;
	}

	@Override
	public final CharSequence getTextAfterCursor(int n, int flags) {
		return null;
	}

	@Override
	public final CharSequence getTextBeforeCursor(int n, int flags) {
		return null;
	}

	@Override
	public final boolean performContextMenuAction(int id) {
		return true;
	}

	@Override
	public final boolean performEditorAction(int actionCode) {
		// An unspecified action acts as Enter on the remote and Done hides the soft keyboard;
		// every other action is reported as unhandled.
		switch (actionCode) {
		case EditorInfo.IME_ACTION_UNSPECIFIED:
			view.tapKey(view.mapKeyCode(KeyEvent.KEYCODE_ENTER));
			break;
		case EditorInfo.IME_ACTION_DONE:
	        InputMethodManager imm = (InputMethodManager)
	        		view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public final boolean performPrivateCommand(String action, Bundle data) {
		return true;
	}

	@Override
	public final boolean reportFullscreenMode(boolean enabled) {
		return true;
	}

	@Override
	public final boolean sendKeyEvent(KeyEvent e) {
		// Any action other than ACTION_DOWN, such as ACTION_UP or ACTION_MULTIPLE, is routed to
		// onKeyUp.
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			return view.onKeyDown(e.getKeyCode(), e);
		} else {
			return view.onKeyUp(e.getKeyCode(), e);
		}
	}

	@Override
	public final boolean setComposingText(CharSequence text, int newCursorPosition) {
		// Only stored; nothing reaches the remote until finishComposingText flushes it or
		// commitText supersedes it.
		composingText = text;
		return true;
	}

	@Override
	public final boolean setSelection(int start, int end) {
		return true;
	}

	@Override
	public final boolean commitCorrection(CorrectionInfo info) {
		return true;
	}

	@Override
	public final CharSequence getSelectedText(int reqFlags) {
		return null;
	}

	@Override
	public final boolean setComposingRegion(int start, int end) {
		return true;
	}

	// Members InputConnection added after the API level this was written for.
	@Override public final boolean deleteSurroundingTextInCodePoints(int before, int after) { return deleteSurroundingText(before, after); }
	/**
	 * Cursor updates are refused, and no handler or content commit is offered.
	 */
	@Override public final boolean requestCursorUpdates(int cursorUpdateMode) { return false; }
	@Override public final android.os.Handler getHandler() { return null; }
	@Override public final void closeConnection() { }
	@Override public final boolean commitContent(android.view.inputmethod.InputContentInfo info, int flags, Bundle opts) { return false; }

}
