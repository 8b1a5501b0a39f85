package com.privitra.serversmanager;

import android.content.DialogInterface;

/**
 * Listener stub for handling button events on dialogs. This listener does
 * nothing when the button is clicked.
 */
final class ServersListNoOpListener implements
        DialogInterface.OnClickListener {
    private ServersList serversList;

    ServersListNoOpListener(final ServersList serversList) {
        this.serversList = serversList;
    }

    /**
     * Nothing is read or saved here, and closing is left to the dialog itself.
     */
    @Override
    public final void onClick(final DialogInterface dialog,
            final int which) {
        // do nothing
    }
}
