/*
 * Opens ServerEdit's managed dialog with id 1 whenever the attached view is clicked.
 */
package com.privitra.serversmanager;

import android.view.View;

final class ServerEditShowDialogListener implements View.OnClickListener {
    private ServerEdit serverEdit;

    ServerEditShowDialogListener(ServerEdit serverEdit) {
        this.serverEdit = serverEdit;
    }

    @Override
    public final void onClick(final View view) {
        serverEdit.showDialog(1);
    }
}
