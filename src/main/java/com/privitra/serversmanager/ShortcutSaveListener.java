/*
 * Builds one key combination from the four spinner selections in the dialog's view and saves it
 * through ShortcutList.saveShortcut when a dialog button is pressed.
 */
package com.privitra.serversmanager;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

/**
 * Listener that reads the spinner selections and saves the shortcut.
 */
final class ShortcutSaveListener implements
        DialogInterface.OnClickListener {
    private ShortcutList shortcutList;

    /** The view containing the spinners to read. */
    private View view;

    ShortcutSaveListener(final ShortcutList shortcutList,
            final View view) {
        this.shortcutList = shortcutList;
        this.view = view;
    }

    @Override
    public final void onClick(final DialogInterface dialog,
            final int which) {
        Spinner spinner1 = (Spinner) view.findViewById(R.id.Spinner01);
        // getSelectedItem returns an Object, and the cast assumes each spinner's adapter holds
        // strings; any other item type throws ClassCastException.
        String arg1 = (String) spinner1.getSelectedItem();

        spinner1 = (Spinner) view.findViewById(R.id.Spinner02);
        String arg2 = (String) spinner1.getSelectedItem();

        spinner1 = (Spinner) view.findViewById(R.id.Spinner03);
        String arg3 = (String) spinner1.getSelectedItem();

        spinner1 = (Spinner) view.findViewById(R.id.Spinner04);
        String arg4 = (String) spinner1.getSelectedItem();

        // Each selection is trimmed and skipped if null or blank, and the rest are joined in
        // spinner order with "+" between them. For example, Ctrl, blank, Alt and Del give
        // "Ctrl+Alt+Del".
        String combinedKey = "";
        if (arg1 != null) {
            arg1 = arg1.trim();
            if (arg1.length() > 0) {
                combinedKey += arg1;
            }
        }
        if (arg2 != null) {
            arg2 = arg2.trim();
            if (arg2.length() > 0) {
                // The "+" is added only when the key already holds something, so a blank first
                // spinner never leaves a leading "+".
                if (combinedKey.length() > 0) {
                    combinedKey += "+" + arg2;
                } else {
                    combinedKey += arg2;
                }
            }
        }
        if (arg3 != null) {
            arg3 = arg3.trim();
            if (arg3.length() > 0) {
                if (combinedKey.length() > 0) {
                    combinedKey += "+" + arg3;
                } else {
                    combinedKey += arg3;
                }
            }
        }
        if (arg4 != null) {
            arg4 = arg4.trim();
            if (arg4.length() > 0) {
                if (combinedKey.length() > 0) {
                    combinedKey += "+" + arg4;
                } else {
                    combinedKey += arg4;
                }
            }
        }
        // When all four selections are blank, the empty string is still passed on to be saved.
        ShortcutList.saveShortcut(shortcutList, combinedKey);
    }
}
