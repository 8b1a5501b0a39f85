/*
 * Turns an entry picked from a list of choices into a resolution string for ServerEdit.
 */
package com.privitra.serversmanager;

import android.content.DialogInterface;

final class ServerEditChoiceListener implements
        DialogInterface.OnClickListener {
    private String[] choices;
    private ServerEdit serverEdit;

    ServerEditChoiceListener(final ServerEdit serverEdit,
            final String[] choices) {
        this.serverEdit = serverEdit;
        this.choices = choices;
    }

    @Override
    public final void onClick(final DialogInterface dialog,
            final int which) {
        final String choice = choices[which];
        // Every entry but the last is passed on as its own text, and the last one becomes "0x0":
        // with three choices, which 2 gives "0x0" and which 1 gives choices[1].
        String resolution = (which == (choices.length - 1)) ? "0x0"
                : choice;

        ServerEdit.setResolution(serverEdit, resolution);
    }
}
