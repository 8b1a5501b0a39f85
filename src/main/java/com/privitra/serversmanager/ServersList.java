/*
 * Launcher activity over the stored server entries. fillList reads every row into a two-line list
 * and into ids in the same order, so a list position from a click or a context menu maps straight
 * to a row id. A click starts RemoteActivity with only the id when a password is stored; otherwise
 * a password dialog opens, and connectWithPassword copies all of the entry's fields into intent
 * extras along with the typed password. The options menu opens shortcuts and exports or imports
 * the table as a tab-separated file.
 */
package com.privitra.serversmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.privitra.RemoteActivity;
import com.privitra.database.dump.TableDump;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the stored servers, connects to one on a click, edits or deletes one from
 * its context menu.
 */
public class ServersList extends ListActivity {
    /**
     * Ids 1 and 2 belong to the context menu and 3 to 5 to the options menu; onContextItemSelected
     * and onOptionsItemSelected each switch on their own set.
     */
    static final int MENU_EDIT = 1;
    static final int MENU_DELETE = 2;
    static final int MENU_SHORTCUTS = 3;
    static final int MENU_EXPORT = 4;
    static final int MENU_IMPORT = 5;

    private ServersDatabase database;
    /** Row ids in list order. */
    private long[] ids = new long[0];
    /** The entry the password dialog connects to. */
    private long selectedId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serverslist);
        database = ServersDatabase.getInstance(getApplicationContext());
        // Opened once here; delete and dump call open again before they use the database.
        database.open();
        ServersMenuClickListener listener = new ServersMenuClickListener(this);
        findViewById(R.id.settings).setOnClickListener(listener);
        findViewById(R.id.add).setOnClickListener(listener);
        findViewById(R.id.back).setOnClickListener(listener);
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refilled on every resume, so entries added or edited in ServerEdit show up on return.
        fillList();
    }

    private void fillList() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Cursor c = database.queryServers("title");
        // A fresh array with one slot per row replaces the old one, so positions and ids stay in
        // step with the adapter set below.
        ids = new long[c.getCount()];
        for (int i = 0; i < ids.length; i++, c.moveToNext()) {
            ids[i] = ServersDatabase.getId(c);
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", ServersDatabase.getTitle(c));
            row.put("host", ServersDatabase.getUser(c) + "@" + ServersDatabase.getHost(c));
            rows.add(row);
        }
        c.close();
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "title", "host" },
                new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    final void showAddDialog() {
        startActivity(new Intent(this, ServerEdit.class));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes ids, which fillList built in display order.
        connect(ids[position]);
    }

    /** Starts the session by the entry's id, or asks for the password when none is stored. */
    final void connect(long id) {
        // The cursor is read and closed before any UI is built, so the dialog path holds no open
        // cursor.
        Cursor c = database.getServerCursor(id);
        String pwd = ServersDatabase.getPwd(c);
        int orientation = ServersDatabase.getOrientation(c);
        c.close();
        if (pwd.length() == 0) {
            // Kept because the dialog's OK listener later calls connectWithPassword, which reads
            // the entry again by this id.
            selectedId = id;
            View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
            // the login layout: only its password field is used here
            view.findViewById(R.id.user_edit).setVisibility(View.GONE);
            view.findViewById(R.id.domain_edit).setVisibility(View.GONE);
            view.findViewById(R.id.button_confirm).setVisibility(View.GONE);
            new AlertDialog.Builder(this).setTitle(R.string.sm_password).setView(view)
                    .setPositiveButton(android.R.string.ok, new PasswordDialogListener(this, view))
                    .setNegativeButton(android.R.string.cancel, new ServersListNoOpListener(this))
                    .show();
            return;
        }
        Intent intent = new Intent(this, RemoteActivity.class);
        // This path passes only the id and orientation; none of the entry's other fields go into
        // the intent.
        intent.putExtra("id", id);
        intent.putExtra("orientation", orientation);
        startActivity(intent);
    }

    /** Starts the session on the extras path with the typed password. */
    static void connectWithPassword(ServersList serversList, String password) {
        // Depends on connect having set selectedId first; the entry is read again here, not handed
        // over from the dialog.
        Cursor c = serversList.database.getServerCursor(serversList.selectedId);
        Intent intent = new Intent(serversList, RemoteActivity.class);
        intent.putExtra("server", ServersDatabase.getHost(c));
        intent.putExtra("port", ServersDatabase.getPort(c));
        intent.putExtra("user", ServersDatabase.getUser(c));
        intent.putExtra("password", password);
        intent.putExtra("domain", ServersDatabase.getDomain(c));
        intent.putExtra("program", ServersDatabase.getProgram(c));
        intent.putExtra("folder", ServersDatabase.getFolder(c));
        intent.putExtra("as_host", ServersDatabase.getClientName(c));
        intent.putExtra("color", ServersDatabase.getColorDepth(c));
        intent.putExtra("options", ServersDatabase.getOptions(c));
        intent.putExtra("keyboard", ServersDatabase.getKeyboardLayout(c));
        intent.putExtra("width", ServersDatabase.getWidth(c));
        intent.putExtra("height", ServersDatabase.getHeight(c));
        intent.putExtra("orientation", ServersDatabase.getOrientation(c));
        c.close();
        serversList.startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
        menu.add(0, MENU_DELETE, 0, R.string.sm_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-pressed position is mapped through ids, the same way as a click.
        long id = ids[((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position];
        switch (item.getItemId()) {
        case MENU_EDIT:
            startActivity(new Intent(this, ServerEdit.class).putExtra("_id", id));
            return true;
        case MENU_DELETE:
            // Opened again before the delete; the list is then rebuilt so ids matches the
            // remaining rows.
            database.open();
            database.deleteServer(id);
            fillList();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SHORTCUTS, 0, R.string.sm_shortcuts);
        menu.add(0, MENU_EXPORT, 0, R.string.sm_export);
        menu.add(0, MENU_IMPORT, 0, R.string.sm_import);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SHORTCUTS:
            startActivity(new Intent(this, ShortcutList.class));
            return true;
        case MENU_EXPORT:
        case MENU_IMPORT:
            // Both items share one method, and the item id picks the direction.
            dumpServers(item.getItemId() == MENU_EXPORT);
            return true;
        }
        return false;
    }

    /** Exports the servers table to, or imports it from, remote/servers.txt on external storage. */
    private void dumpServers(boolean export) {
        // Without mounted external storage nothing is read or written; only the toast appears.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, R.string.sdcard_not_ready, Toast.LENGTH_LONG).show();
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "remote");
        // An existing folder is kept as it is.
        dir.mkdirs();
        File file = new File(dir, "servers.txt");
        try {
            database.open();
            if (export) {
                Cursor c = database.queryServers(null);
                try {
                    // Writes all rows of the SERVER_COLUMNS columns, tab separated; the cursor is
                    // closed in finally even if the export throws.
                    TableDump.exportTable("servers", c, ServersDatabase.SERVER_COLUMNS, file, '\t');
                } finally {
                    c.close();
                }
            } else {
                TableDump.importTable(database.getDatabase(), file, '\t');
                // Rebuilt so imported rows appear and ids matches them.
                fillList();
            }
            Toast.makeText(this, getString(export ? R.string.sm_exported : R.string.sm_imported,
                    file.getPath()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.sm_dump_failed, e.toString()),
                    Toast.LENGTH_LONG).show();
        }
    }
}
