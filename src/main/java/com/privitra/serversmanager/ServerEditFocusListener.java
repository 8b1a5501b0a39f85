/*
 * Shows ServerEdit's save-password hint each time the watched field gains focus; losing focus does
 * nothing.
 */
package com.privitra.serversmanager;

import android.view.View;

final class ServerEditFocusListener implements
        View.OnFocusChangeListener {
    private ServerEdit serverEdit;

    ServerEditFocusListener(ServerEdit serverEdit) {
        this.serverEdit = serverEdit;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
            serverEdit.showSavePasswordHint();
        }
    }
}
