/*
 * Sends the shortcut picked in the key dialog as a chord. The '+'-separated key names are looked
 * up with keyCodeFor, pressed in order and released in reverse; e.g. CONTROL+ALT+DELETE presses
 * Ctrl, Alt, Delete, then releases Delete, Alt, Ctrl.
 */
package com.privitra;

import android.content.DialogInterface;

import com.privitra.util.CharSplitter;

import java.util.ArrayList;

final class KeySelectListener implements DialogInterface.OnClickListener {

	private RemoteActivity activity;

	KeySelectListener(RemoteActivity a) {
		activity = a;
	}

	@Override
	public final void onClick(DialogInterface dialog, int index) {
		// index matches shortcuts because the dialog lists that same array.
		String item = activity.shortcuts[index];
		CharSplitter sp = new CharSplitter(item, '+');
		ArrayList<String> list = new ArrayList();
		while (sp.hasMore()) {
			String s = sp.nextToken();
			// Null or empty tokens are skipped, so they never become key presses.
			if (s == null || s.length()==0) continue;
			list.add(s);
        }
        int count = list.size();
        String[] keys = new String[count];
        list.toArray(keys);
		for (int i = 0; i < count; i++) {
			int keyCode = activity.keyCodeFor(keys[i]);
			activity.remoteView.sendKeyCode(keyCode);
		}
		// release in reverse order of pressing
		for (int i = count - 1; i >= 0; i--) {
			int keyCode = activity.keyCodeFor(keys[i]);
			activity.remoteView.releaseKey(keyCode);
		}
	}

}
