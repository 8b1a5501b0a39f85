/*
 * Dialog asking for user name, password and domain; onCreate fills the three fields from prefill
 * and wires the confirm button to LoginClickListener, which passes the entered values back to the
 * activity's remote view.
 */
package com.privitra;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.privitra.serversmanager.R;

final class LoginDialog extends Dialog {
    final RemoteActivity activity;
    /**
     * Must hold at least three entries, user, password and domain in that order; a shorter array
     * throws when the dialog is created.
     */
    private String[]     prefill;

    public LoginDialog(RemoteActivity remoteActivity, Context context, String[] prefill) {
        super(context);
        this.activity = remoteActivity;
        this.prefill = prefill;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog_text_entry);
        setTitle(R.string.text_entry);

        ((Button) findViewById(R.id.button_confirm)).setOnClickListener(new LoginClickListener(this));

        ((EditText) findViewById(R.id.user_edit)).setText(prefill[0]);
        ((EditText) findViewById(R.id.password_edit)).setText(prefill[1]);
        ((EditText) findViewById(R.id.domain_edit)).setText(prefill[2]);
    }

}
