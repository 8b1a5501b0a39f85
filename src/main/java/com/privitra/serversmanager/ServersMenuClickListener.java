/*
 * Dispatches clicks from the servers screen buttons by view id: settings opens the preferences
 * activity, add shows the add dialog, and back ends the whole process. Other ids are ignored.
 */
package com.privitra.serversmanager;

import android.content.Intent;
import android.view.View;

import com.privitra.RemotePreferenceActivity;

final class ServersMenuClickListener implements View.OnClickListener {
    private ServersList serversList;

    ServersMenuClickListener(ServersList serversList) {
        this.serversList = serversList;
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
        case R.id.settings:
            // Request code 4 is the value the activity result callback receives for this launch.
            serversList.startActivityForResult(new Intent(serversList,
                    RemotePreferenceActivity.class),
                    4);
            break;
        case R.id.add:
            serversList.showAddDialog();
            break;
        case R.id.back:
            System.exit(0);
            break;
        }
    }
}
