/*
 * Takes the password typed into the dialog's password field when a dialog button is pressed and
 * starts the connection with it through ServersList.connectWithPassword; the view passed in must
 * be the dialog layout that holds that field.
 */
package com.privitra.serversmanager;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

final class PasswordDialogListener implements
        DialogInterface.OnClickListener {
    PasswordDialogListener(final ServersList serversList,
            final View view) {
        this.serversList = serversList;
        this.view = view;
    }

    private ServersList serversList;
    private View view;

    @Override
    public final void onClick(final DialogInterface dialog,
            final int which) {
        final EditText passwordEdit = (EditText) view
                .findViewById(R.id.password_edit);
        final String password = passwordEdit.getText().toString();
        ServersList.connectWithPassword(serversList, password);
    }
}
