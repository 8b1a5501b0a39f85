/*
 * Handles the confirm button of LoginDialog: reads the user, password and domain fields, hands
 * them to the activity's remote view through applyArgs, and closes the dialog.
 */
package com.privitra;

import android.view.View;
import android.widget.EditText;

import com.privitra.serversmanager.R;

final class LoginClickListener implements View.OnClickListener {
    private LoginDialog dialog;

    LoginClickListener(LoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        EditText user_edit = (EditText) dialog.findViewById(R.id.user_edit);
        EditText password_edit = (EditText) dialog.findViewById(R.id.password_edit);
        EditText domain_edit = (EditText) dialog.findViewById(R.id.domain_edit);

        String username = user_edit.getText().toString();
        String password = password_edit.getText().toString();
        String domain = domain_edit.getText().toString();
        // The array order, user then password then domain, is the same order LoginDialog reads
        // from its prefill array.
        dialog.activity.remoteView.applyArgs(new String[] { username, password, domain });
        dialog.dismiss();
    }

}
