/*
 * Refreshes the shortcut list through ShortcutList.refreshShortcuts when any button of the
 * attached dialog is pressed; the button pressed makes no difference.
 */
package com.privitra.serversmanager;

import android.content.DialogInterface;

/**
 * Dialog button listener that refreshes the shortcuts when clicked.
 */
final class ShortcutRefreshListener implements
        DialogInterface.OnClickListener {
    ShortcutRefreshListener(final ShortcutList shortcutList) {
        this.shortcutList = shortcutList;
    }

    private ShortcutList shortcutList;

    @Override
    public final void onClick(final DialogInterface dialog,
            final int which) {
        ShortcutList.refreshShortcuts(shortcutList);
    }
}
