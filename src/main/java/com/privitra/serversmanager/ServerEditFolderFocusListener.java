/*
 * Pre-fills an empty program field with a default folder prefix when it gains focus, and clears it
 * again on focus loss if nothing was typed after that prefix, so an untouched field ends up empty.
 */
package com.privitra.serversmanager;

import android.view.View;

final class ServerEditFolderFocusListener implements
        View.OnFocusChangeListener {
    private ServerEdit serverEdit;

    ServerEditFolderFocusListener(ServerEdit serverEdit) {
        this.serverEdit = serverEdit;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        final String txt = serverEdit.programEdit.getText().toString();
        if (hasFocus) {
            if (txt == null || txt.length() <= 0) {
                serverEdit.programEdit.setText("C:\\Program Files\\");
                // The cursor goes to the end so typing continues after the prefix.
                ServerEdit.moveCursorToEnd(serverEdit.programEdit);
            }
        } else {
            if ("C:\\Program Files\\".equals(txt)) {
                serverEdit.programEdit.setText("");
            }
        }
    }
}
