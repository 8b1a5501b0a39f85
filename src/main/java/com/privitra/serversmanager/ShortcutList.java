/*
 * Keeps the shortcuts as one tab-joined string in ServersDatabase and mirrors them in the
 * shortcuts list, which also backs the ListView's adapter. onCreate loads the list. Adding through
 * saveShortcut or deleting from the context menu changes the list, and store then writes the
 * joined string back and reloads it, so the screen always shows the stored value. The helpers are
 * static and take the activity as a parameter, so code that holds the activity can call them.
 */
package com.privitra.serversmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored key shortcuts (the remote session's shortcut dialog reads them), adds one from
 * four key spinners and removes one from its context menu.
 */
public class ShortcutList extends ListActivity implements View.OnClickListener {
    private ServersDatabase database;
    /**
     * Replaced on every refresh. The adapter wraps this same list, so a list position is also an
     * index here.
     */
    private List<String> shortcuts = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcutlist);
        database = ServersDatabase.getInstance(getApplicationContext());
        findViewById(R.id.add).setOnClickListener(this);
        registerForContextMenu(getListView());
        refreshShortcuts(this);
    }

    /** Opens the dialog of four key spinners. */
    @Override
    public void onClick(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.shortcut_add, null);
        new AlertDialog.Builder(this).setTitle(R.string.sm_add_shortcut).setView(view)
                .setPositiveButton(android.R.string.ok, new ShortcutSaveListener(this, view))
                .setNegativeButton(android.R.string.cancel, new ShortcutRefreshListener(this))
                .show();
    }

    static void refreshShortcuts(ShortcutList shortcutList) {
        // Passes the def_shortcut string resource to readShortcut. A null result leaves the list
        // empty.
        String data = shortcutList.database.readShortcut(shortcutList.getString(R.string.def_shortcut));
        shortcutList.shortcuts = new ArrayList<String>();
        if (data != null) {
            // A tab separates entries, so an entry must not contain one. Empty pieces are dropped,
            // so an empty stored string gives no entries.
            for (String s : data.split("\t")) {
                if (s.length() > 0) shortcutList.shortcuts.add(s);
            }
        }
        shortcutList.setListAdapter(new ArrayAdapter<String>(shortcutList,
                android.R.layout.simple_list_item_1, shortcutList.shortcuts));
    }

    static void saveShortcut(ShortcutList shortcutList, String key) {
        shortcutList.shortcuts.add(key);
        shortcutList.store();
    }

    private void store() {
        database.open();
        // Removing the last entry joins to an empty string, which the refresh reads back as no
        // entries. The refresh also rebinds the adapter to a fresh list.
        database.writeShortcut(String.join("\t", shortcuts));
        refreshShortcuts(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, ServersList.MENU_DELETE, 0, R.string.sm_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != ServersList.MENU_DELETE) return false;
        // The menu position indexes shortcuts directly, because the adapter shows that list in the
        // same order.
        shortcuts.remove(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        store();
        return true;
    }
}
