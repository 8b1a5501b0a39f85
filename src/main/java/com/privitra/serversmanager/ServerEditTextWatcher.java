/*
 * Splits its work across two text callbacks: before each edit it records in serverEdit.titleAuto
 * whether the title still matches user@host, and after the edit it asks ServerEdit to update the
 * title.
 */
package com.privitra.serversmanager;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watcher that keeps track of whether the title follows "user@host" and
 * updates the title when the text changes.
 */
final class ServerEditTextWatcher implements TextWatcher {
    private ServerEdit serverEdit;

    ServerEditTextWatcher(ServerEdit serverEdit) {
        this.serverEdit = serverEdit;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        ServerEdit.updateTitle(serverEdit);
    }

    /**
     * This check runs before the text changes, so it compares the old values, before the edit can
     * make the title stop matching. For example, user bob, host srv and title bob@srv set
     * titleAuto true, and an empty host sets it true as well.
     */
    @Override
    public final void beforeTextChanged(final CharSequence s,
            final int start, final int count, final int after) {
        final String host = serverEdit.hostEdit.getText().toString();
        if (host == null || host.length() == 0) {
            serverEdit.titleAuto = true;
        } else {
            final String titleValue = serverEdit.titleEdit.getText()
                    .toString();
            final String userHost = serverEdit.userEdit.getText()
                    .toString()
                    + "@" + serverEdit.hostEdit.getText().toString();
            serverEdit.titleAuto = titleValue.equals(userHost);
        }
    }

    @Override
    public final void onTextChanged(final CharSequence s,
            final int start, final int before, final int count) {
    }
}
