/*
 * Robolectric tests that drive the server manager screens end to end: adding entries, editing,
 * connecting, keyboard shortcuts, export and import, and database transactions. Each test launches
 * ServersList. It adds servers by pressing the add button and filling the ServerEdit activity it
 * starts, then reads rows back through the list adapter. Context-menu actions are simulated with
 * menu items that carry an adapter position. The ServersDatabase singleton is the state every test
 * shares, so it is closed and cleared by reflection around each test.
 */
package com.privitra.serversmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;


import com.privitra.RemoteActivity;
import com.privitra.RemotePreferenceActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServersManagerTest {

    /**
     * Running both before and after means a database opened by one test never reaches the next,
     * even if that test fails halfway.
     */
    @Before
    @After
    public void freshDatabase() throws Exception {
        // the singleton keeps the first context it saw; each test has its own application
        Field f = ServersDatabase.class.getDeclaredField("instance");
        // The field is private, so access must be forced before reading or clearing it.
        f.setAccessible(true);
        ServersDatabase db = (ServersDatabase) f.get(null);
        // Closing before clearing the field releases the open handle instead of leaving it for the
        // garbage collector.
        if (db != null) db.close();
        f.set(null, null);
    }

    private static ActivityController<ServersList> launch() {
        // setup() takes the activity through create, start and resume, so the list adapter exists
        // when the test reads it.
        return Robolectric.buildActivity(ServersList.class).setup();
    }

    /**
     * Builds each row view from the adapter rather than from the ListView's children, so rows can
     * be read without a layout pass; an empty adapter gives an empty array.
     */
    private static String[] rows(android.app.ListActivity a, int textId) {
        ListAdapter ad = a.getListView().getAdapter();
        String[] out = new String[ad.getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((TextView) ad.getView(i, null, a.getListView()).findViewById(textId)).getText().toString();
        }
        return out;
    }

    /**
     * onContextItemSelected reads the row only from AdapterContextMenuInfo, so the target view is
     * null and the position doubles as the id.
     */
    private static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** Fills a new entry in ServerEdit as the add button opens it and leaves it (saved on pause). */
    private static void addServer(ServersList list, String user, String host, String pwd) {
        list.findViewById(R.id.add).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The started intent is taken from the activity's queue; asserting its target catches the
        // add button opening the wrong screen.
        assertEquals(ServerEdit.class.getName(), edit.getComponent().getClassName());
        ActivityController<ServerEdit> c = Robolectric.buildActivity(ServerEdit.class, edit).setup();
        ServerEdit e = c.get();
        e.userEdit.setText(user);
        e.hostEdit.setText(host);
        ((EditText) e.findViewById(R.id.password)).setText(pwd);
        // Stop and destroy finish the editor completely, so a later addServer call starts from a
        // fresh activity.
        c.pause().stop().destroy();
    }

    @Test
    public void addListEditConnectAndDeleteServer() {
        ActivityController<ServersList> c = launch();
        ServersList list = c.get();
        assertEquals(0, list.getListView().getAdapter().getCount());

        addServer(list, "alice", "127.0.0.1", "secret");
        // The list is taken through pause and resume before rows are read, so it shows the row
        // that ServerEdit saved while the list was already displayed.
        c.pause().resume();
        assertEquals("[alice@127.0.0.1]", Arrays.toString(rows(list, android.R.id.text1)));
        assertEquals("[alice@127.0.0.1]", Arrays.toString(rows(list, android.R.id.text2)));

        // edit: ServerEdit gets the row id and loads the stored fields
        list.onContextItemSelected(contextItem(ServersList.MENU_EDIT, 0));
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The default of -1 makes a missing id extra fail the check below.
        long id = edit.getLongExtra("_id", -1);
        assertTrue(id > 0);
        ServerEdit e = Robolectric.buildActivity(ServerEdit.class, edit).setup().get();
        assertEquals("127.0.0.1", e.hostEdit.getText().toString());
        // The port was never typed in addServer, so this is the value stored by default.
        assertEquals("3389", ((EditText) e.findViewById(R.id.port)).getText().toString());
        assertEquals("secret", ((EditText) e.findViewById(R.id.password)).getText().toString());
        // resolution picker: the last item ("Fit Device") is stored as 0x0
        e.findViewById(R.id.btnRes).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("0x0", e.resolutionEdit.getText().toString());
        // folder helper: an empty folder takes the program's directory
        e.programEdit.setText("C:\\Tools\\app.exe");
        // The listener is called directly because the view is not really focused. The folder
        // becomes the program path up to and including its last backslash: "C:\Tools\app.exe"
        // gives "C:\Tools\".
        e.folderEdit.getOnFocusChangeListener().onFocusChange(e.folderEdit, true);
        assertEquals("C:\\Tools\\", e.folderEdit.getText().toString());

        // connect with a stored password: RemoteActivity by id, orientation code of "Automatic"
        shadowOf(list.getListView()).performItemClick(0);
        Intent remote = shadowOf(list).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(id, remote.getLongExtra("id", -999));
        // The default of 0 makes a missing orientation extra fail the check.
        assertEquals(1, remote.getIntExtra("orientation", 0));

        // settings button
        list.findViewById(R.id.settings).performClick();
        assertEquals(RemotePreferenceActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        list.onContextItemSelected(contextItem(ServersList.MENU_DELETE, 0));
        // Delete refreshes the adapter immediately, with no pause and resume needed.
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    @Test
    public void entryWithoutPasswordAsksAndConnectsOnExtrasPath() {
        ActivityController<ServersList> c = launch();
        ServersList list = c.get();
        addServer(list, "bob", "localhost", "");
        c.pause().resume();

        shadowOf(list.getListView()).performItemClick(0);
        // With an empty stored password, the click only shows a dialog; nothing starts until the
        // password is entered.
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.password_edit)).setText("typed");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button click posted before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent remote = shadowOf(list).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        // On this path the intent carries every field as an extra instead of the row id.
        assertFalse(remote.hasExtra("id"));
        assertEquals("localhost", remote.getStringExtra("server"));
        assertEquals("3389", remote.getStringExtra("port"));
        assertEquals("bob", remote.getStringExtra("user"));
        assertEquals("typed", remote.getStringExtra("password"));
        // These are the stored defaults for fields addServer never sets. Color, keyboard and
        // orientation travel as ints, while width and height travel as strings.
        assertEquals(16, remote.getIntExtra("color", 0));
        assertEquals(1033, remote.getIntExtra("keyboard", 0));
        assertEquals("800", remote.getStringExtra("width"));
        assertEquals("600", remote.getStringExtra("height"));
        assertEquals(1, remote.getIntExtra("orientation", 0));

        // cancel starts nothing
        shadowOf(list.getListView()).performItemClick(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After a cancel, the queue stays empty once posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void shortcutAddedInShortcutListReachesRemoteShortcuts() {
        ServersList list = launch().get();
        shadowOf(list).clickMenuItem(ServersList.MENU_SHORTCUTS);
        Intent open = shadowOf(list).getNextStartedActivity();
        ShortcutList s = Robolectric.buildActivity(ShortcutList.class, open).setup().get();
        // ShortcutList starts with default entries, so the new shortcut lands at index defaults.
        int defaults = s.getListView().getAdapter().getCount();
        assertTrue(defaults > 0);

        s.findViewById(R.id.add).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String[] keys = s.getResources().getStringArray(R.array.sm_shortcut_keys);
        int[] spinners = { R.id.Spinner01, R.id.Spinner02, R.id.Spinner03, R.id.Spinner04 };
        // A blank " " key in the second spinner leaves no gap in the joined name, giving
        // "CONTROL+ALT+END". indexOf returns -1 for a key missing from the array.
        String[] chosen = { "CONTROL", " ", "ALT", "END" };
        for (int i = 0; i < 4; i++) {
            ((Spinner) d.findViewById(spinners[i])).setSelection(Arrays.asList(keys).indexOf(chosen[i]));
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] shown = rows(s, android.R.id.text1);
        assertEquals("CONTROL+ALT+END", shown[defaults]);
        // RemoteActivity's shortcut dialog lists it
        Intent session = new Intent(s, RemoteActivity.class).putExtra("width", "800").putExtra("height", "600");
        // RemoteActivity is only created, with the width and height extras; the dialog it shows
        // reads shortcuts from storage, so finding the name there shows the shortcut was saved.
        Robolectric.buildActivity(RemoteActivity.class, session).create().get().showDialog(3);
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertTrue(Arrays.asList(items).contains("CONTROL+ALT+END"));

        // ShortcutList answers the same delete id as ServersList; position defaults picks the row
        // just added.
        s.onContextItemSelected(contextItem(ServersList.MENU_DELETE, defaults));
        assertEquals(defaults, s.getListView().getAdapter().getCount());
        // This checks storage directly, not just the adapter, to confirm the delete reached the
        // database.
        assertFalse(ServersDatabase.fetchShortcut(s, "unused").contains("CONTROL+ALT+END"));
    }

    @Test
    public void exportDeleteAllImportBringsServersBack() {
        // External storage is marked as mounted so that export and import run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ServersList> c = launch();
        ServersList list = c.get();
        addServer(list, "carol", "10.0.0.1", "p\t1\r\n%09%");
        // The second entry has an empty password, so the dump must also carry an empty field.
        addServer(list, "dave", "10.0.0.2", "");
        c.pause().resume();
        String[] before = rows(list, android.R.id.text1);
        assertEquals(2, before.length);

        shadowOf(list).clickMenuItem(ServersList.MENU_EXPORT);
        // Position 0 is deleted twice because the remaining row moves up after each delete.
        list.onContextItemSelected(contextItem(ServersList.MENU_DELETE, 0));
        list.onContextItemSelected(contextItem(ServersList.MENU_DELETE, 0));
        assertEquals(0, list.getListView().getAdapter().getCount());

        shadowOf(list).clickMenuItem(ServersList.MENU_IMPORT);
        // Import must restore the same row text in the same order.
        assertEquals(Arrays.toString(before), Arrays.toString(rows(list, android.R.id.text1)));
        // the stored password came back too: connecting by id needs no dialog
        shadowOf(list.getListView()).performItemClick(0);
        Intent remote = shadowOf(list).getNextStartedActivity();
        assertTrue(remote.hasExtra("id"));
        // a separator, line breaks and '%' in a value come back unchanged
        Cursor row = ServersDatabase.getInstance(list).getServerCursor(remote.getLongExtra("id", -1));
        assertEquals("p\t1\r\n%09%", ServersDatabase.getPwd(row));
        row.close();
    }

    @Test
    public void writesInCallersTransactionCommitOrRollBackWithIt() {
        ServersDatabase db = ServersDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The database is opened before getDatabase so that a live SQLiteDatabase is returned.
        db.open();
        SQLiteDatabase sql = db.getDatabase();
        // The rollback pass runs first and leaves 0 rows; the commit pass then expects 2, not 4,
        // which shows the first two inserts were discarded.
        for (boolean commit : new boolean[] { false, true }) {
            sql.beginTransaction();
            db.insertServer("a", "h", "3389", null, "RDP", "u", "", 0, 1033, null, 16, null, null, null, 1);
            db.insertServer("b", "h", "3389", null, "RDP", "u", "", 0, 1033, null, 16, null, null, null, 1);
            if (commit) sql.setTransactionSuccessful();
            // Ending a transaction that was not marked successful rolls it back in Android's
            // SQLite. The inserts must join the caller's transaction for the count to follow it.
            sql.endTransaction();
            Cursor c = db.queryServers(null);
            assertEquals(commit ? 2 : 0, c.getCount());
            c.close();
        }
    }
}
