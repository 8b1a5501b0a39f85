/*
 * On any focus change, gaining or losing alike, fills an empty folder field with the directory
 * part of the program field, so the folder defaults to where the program lives.
 */
package com.privitra.serversmanager;

import android.view.View;

final class ServerEditPathFocusListener implements
        View.OnFocusChangeListener {
    private ServerEdit serverEdit;

    ServerEditPathFocusListener(ServerEdit serverEdit) {
        this.serverEdit = serverEdit;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        final String prog = serverEdit.programEdit.getText().toString();
        if (prog != null) {
            final String path = serverEdit.folderEdit.getText()
                    .toString();
            if (path == null || path.length() <= 0) {
                // Fill the folder with the program's directory
                final int i = prog.lastIndexOf('\\');
                // The trailing backslash is kept: C:\Apps\run.exe gives C:\Apps\; a program with
                // no backslash, or one only at index 0, leaves the folder empty.
                if (i > 0) {
                    serverEdit.folderEdit.setText(prog.substring(0,
                            i + 1));
                    ServerEdit.moveCursorToEnd(serverEdit.folderEdit);
                }
            }
        }
    }
}
