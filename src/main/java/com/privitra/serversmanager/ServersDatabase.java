package com.privitra.serversmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Servers database interaction.
 */
public final class ServersDatabase {
    /** Column definitions for the servers table. */
    public static final String[] SERVER_COLUMNS = { "_id", "title", "host",
            "port", "resolution", "protocol", "user", "pwd", "sound",
            "card", "path", "int1", "pre1", "pre2", "pre3", "int2" };

    /**
     * Columns returned by queryOption and queryOptions. getValue reads the "value" column from
     * these cursors.
     */
    public static final String[] OPTION_COLUMNS = { "_id", "key", "value" };

    /** Database object. */
    private SQLiteDatabase database;

    /**
     * Application context used for opening and creating the database.
     */
    private final Context context;

    /** The singleton instance. */
    private static ServersDatabase instance = null;

    /**
     * Prevent direct instantiation.
     */
    private ServersDatabase(final Context context) {
        this.context = context;
    }

    /**
     * Access the singleton instance.
     * 
     * @param context
     *            application context.
     * @return the singleton instance.
     */
    public static ServersDatabase getInstance(final Context context) {
        // Only the first call creates the instance, so the context passed first is used for every
        // later open. Contexts passed in later calls are ignored.
        if (instance == null) {
            instance = new ServersDatabase(context);
        }
        return instance;
    }

    /**
     * Open the database, creating it if needed.
     */
    public final void open() {
        // A non-null database is left as it is, so a second open neither reopens nor reruns table
        // creation. Both tables use "if not exists", so existing rows survive each open.
        if (database == null) {
            database = context.openOrCreateDatabase("remote.db",
                    SQLiteDatabase.OPEN_READWRITE
                            | SQLiteDatabase.CREATE_IF_NECESSARY, null);

            // Set the schema version
            database.setVersion(1);

            // Create the servers table
            database
                    .execSQL("create table if not exists servers(_id integer"
                            + " primary key autoincrement, title text not null,"
                            + " host text not null, port integer default 3389,"
                            + " protocol text, user text, pwd text,"
                            + " resolution text,path text,"
                            + " sound integer default 0,"
                            + " card integer default 0,"
                            + " desc text, pre1 text, pre2 text, pre3 text, pre4 text, pre5 text, pre6 text"
                            + " keyboard integer default 1033, int1 integer, int2 integer,int3 integer"
                            + ");");

            // Create the options table
            database
                    .execSQL("create table if not exists options(_id integer"
                            + " primary key autoincrement,"
                            + " key text not null, value text" + ");");
        }
    }

    /**
     * Get the database object.
     * 
     * @return the database object
     */
    public final SQLiteDatabase getDatabase() {
        // Null until open is called, and null again after close.
        return database;
    }

    /**
     * Attempt to close the database connection.
     */
    public final void close() {
        if (database != null) {
            if (database.isOpen()) {
                database.close();
            }
            // Cleared even when the connection was already closed, so the next open or ensureOpen
            // creates a fresh connection.
            database = null;
        }
    }

    /**
     * Add a new database entry.
     * 
     * @param title
     *            the server entry title
     * @param host
     *            the name or IP address of the host server
     * @param port
     *            The port number
     * @param resolution
     *            the resolution to use when launching the session
     * @param protocol
     *            the protocol to use while connecting
     * @param user
     *            the user name to use when connecting
     * @param pwd
     *            the user password
     * @param sound
     *            the option bits to use in the session
     * @param card
     *            the keyboard layout
     * @param path
     *            the program to start
     * @param int1
     *            the number of color bits for the session
     * @param pre1
     *            extra value
     * @param pre2
     *            extra value
     * @param pre3
     *            extra value
     * @param int2
     *            extra value
     * @return the ID of the new row
     */
    public final long insertServer(final String title, final String host,
            final String port, final String resolution,
            final String protocol, final String user, final String pwd,
            final Integer sound, final Integer card, final String path,
            final Integer int1, final String pre1, final String pre2,
            final String pre3, final Integer int2) {
        // Keys must match the servers column names. A null argument is stored as SQL NULL.
        final ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("host", host);
        initialValues.put("port", port);
        initialValues.put("resolution", resolution);
        initialValues.put("protocol", protocol);
        initialValues.put("user", user);
        initialValues.put("pwd", pwd);
        initialValues.put("sound", sound);
        initialValues.put("card", card);
        initialValues.put("path", path);
        initialValues.put("int1", int1);
        initialValues.put("pre1", pre1);
        initialValues.put("pre2", pre2);
        initialValues.put("pre3", pre3);
        initialValues.put("int2", int2);

        // Returns the new row ID, or -1 when the insert fails.
        final long res = database.insert("servers", null, initialValues);
        // A transaction the caller has open is left for the caller to mark successful, so it can
        // hold several writes and roll back a failed one.
        if (database.inTransaction()) {
            Log.d("RDP", " transaction");
        }
        return res;
    }

    /**
     * Adds a row without checking for an existing key, so the same key can end up in several rows.
     */
    public final long insertOption(final String key, final String value) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("key", key);
        initialValues.put("value", value);

        final long res = database.insert("options", null, initialValues);
        if (database.inTransaction()) {
            Log.d("RDP", " transaction");
        }
        return res;
    }

    /**
     * Delete the server entry with the given rowId.
     * 
     * @param rowId
     *            id of the server entry to delete
     * @return true if deleted, false otherwise
     */
    public final boolean deleteServer(final long rowId) {
        // True only if at least one row was removed. An unknown ID gives false.
        final boolean res = database.delete("servers", "_id=" + rowId,
                null) > 0;
        if (database.inTransaction()) {
            Log.d("RDP", " transaction");
        }
        return res;
    }

    /**
     * Opens the shared instance, reads, then closes it, so every holder of the instance finds the
     * connection closed afterwards. The query methods reopen it through ensureOpen. Insert, update
     * and delete need open to be called first.
     */
    public static String fetchShortcut(final Context context,
            final String defaultValue) {
        String shortcut = null;
        final ServersDatabase instance = ServersDatabase
                .getInstance(context);
        instance.open();
        shortcut = instance.readShortcut(defaultValue);
        instance.close();
        return shortcut;
    }
    
    public final String readShortcut(String defaultValue) {
        // This key must stay identical to the one written below, or a stored shortcut will no
        // longer be found.
        final Cursor servCursor = queryOption("shorcut");
        String shortcut = null;
        // If several rows share the key, only the first one is used.
        if (servCursor.moveToFirst()) {
            shortcut = getValue(servCursor);
        } else {
            shortcut = defaultValue;
            if (shortcut != null) {
                insertOption("shorcut", shortcut);
            }
        }
        servCursor.close();
        return shortcut;
    }

    /** Stores the tab-separated shortcut list under the key readShortcut reads. */
    public final void writeShortcut(final String shortcuts) {
        final Cursor servCursor = queryOption("shorcut");
        if (servCursor.moveToFirst()) {
            updateOption(getId(servCursor), "shorcut", shortcuts);
        } else {
            insertOption("shorcut", shortcuts);
        }
        servCursor.close();
    }

    /**
     * Return a Cursor over the options with the given key.
     * 
     * @param key
     *            the option key
     * @return Cursor over the matching options.
     */
    public final Cursor queryOption(final String key) {
        // Opens the database on first use. The cursor comes back on its first row, if there is
        // one, and the caller must close it.
        ensureOpen();
        final String whereClause = "key=?";

        final Cursor cursor = database
                .query("options", OPTION_COLUMNS, whereClause,
                        new String[] { key }, null, null, null);

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Replaces both key and value of the row. Returns false when no row has that ID.
     */
    public final boolean updateOption(final long rowId, final String key,
            final String value) {
        final ContentValues args = new ContentValues();
        args.put("key", key);
        args.put("value", value);
        final boolean res = database.update("options", args, "_id=" + rowId,
                null) > 0;
        if (database.inTransaction()) {
            Log.d("RDP", " transaction");
        }
        return res;
    }

    /**
     * Return a Cursor over the list of all servers in the table.
     * 
     * @param order
     *            the ordering to use when sorting the returned rows
     * @return Cursor over all servers.
     */
    public final Cursor queryServers(final String order) {
        // order is used as the ORDER BY text, and null leaves the row order to SQLite. The caller
        // must close the cursor.
        ensureOpen();
        final Cursor cursor = database.query("servers", SERVER_COLUMNS,
                null, null, null, null, order);

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Return a Cursor over the list of all options in the table.
     * 
     * @return Cursor over all options.
     */
    public final Cursor queryOptions() {
        ensureOpen();
        final Cursor cursor = database.query("options", OPTION_COLUMNS,
                null, null, null, null, null);

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Used by every query method, so they work without an explicit call to open.
     */
    private final void ensureOpen() {
        if (!isOpen()) {
            open();
        }
    }

    /**
     * Return a Cursor positioned at the server that matches the given rowId
     * 
     * @param rowId
     *            id of server to retrieve
     * @return Cursor positioned to matching server, if found
     * @throws SQLException
     *             if server could not be found/retrieved
     */
    public final Cursor getServerCursor(final long rowId)
            throws SQLException {
        // Any result other than exactly one row, including none, closes the cursor and throws
        // SQLException. A returned cursor is therefore always on the matching row.
        ensureOpen();
        final Cursor cursor = database.query("servers", SERVER_COLUMNS,
                "_id=" + rowId, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor;
            }
            cursor.close();
        }

        throw new SQLException("No server matching ID: " + rowId);
    }

    /**
     * Update the server identified by the given ID
     * 
     * @param rowId
     *            id of server to update
     * @param title
     *            the server entry title
     * @param host
     *            the name or IP address of the host server
     * @param port
     *            The port number
     * @param resolution
     *            the resolution to use when launching the session
     * @param protocol
     *            the protocol to use while connecting
     * @param user
     *            the user name to use when connecting
     * @param pwd
     *            the user password
     * @param sound
     *            the option bits to use in the session
     * @param card
     *            the keyboard layout
     * @param path
     *            the program to start
     * @param int1
     *            the number of color bits for the session
     * @param pre1
     *            extra value
     * @param pre2
     *            extra value
     * @param pre3
     *            extra value
     * @param int2
     *            extra value
     * @return true if the server was successfully updated, false otherwise
     */
    public final boolean updateServer(final long rowId, final String title,
            final String host, final String port, final String resolution,
            final String protocol, final String user, final String pwd,
            final Integer sound, final Integer card, final String path,
            final Integer int1, final String pre1, final String pre2,
            final String pre3, final Integer int2) {
        // Every listed column is overwritten, so a null argument clears that column instead of
        // keeping its old value.
        final ContentValues args = new ContentValues();
        args.put("title", title);
        args.put("host", host);
        args.put("port", port);
        args.put("resolution", resolution);
        args.put("protocol", protocol);
        args.put("user", user);
        args.put("pwd", pwd);
        args.put("sound", sound);
        args.put("card", card);
        args.put("path", path);
        args.put("int1", int1);
        args.put("pre1", pre1);
        args.put("pre2", pre2);
        args.put("pre3", pre3);
        args.put("int2", int2);

        final boolean res = database.update("servers", args, "_id=" + rowId,
                null) > 0;
        if (database.inTransaction()) {
            Log.d("RDP", " transaction");
        }
        return res;
    }

    public static long getId(final Cursor item) {
        // getColumnIndex returns -1 when the cursor lacks the column. These getters need a cursor
        // built with SERVER_COLUMNS, or OPTION_COLUMNS for getValue.
        final int indx = item.getColumnIndex("_id");
        return item.getLong(indx);
    }

    public static String getTitle(final Cursor item) {
        final int indx = item.getColumnIndex("title");
        return item.getString(indx);
    }

    public static String getHost(final Cursor item) {
        final int indx = item.getColumnIndex("host");
        return item.getString(indx);
    }

    public static String getProtocol(final Cursor item) {
        final int indx = item.getColumnIndex("protocol");
        return item.getString(indx);
    }

    public static String getPort(final Cursor item) {
        final int indx = item.getColumnIndex("port");
        return item.getString(indx);
    }

    /**
     * Needs at least three characters and an 'x' after the first character. Null, "800" or "x600"
     * fall back to the defaults.
     */
    private final static boolean hasResolutionSeparator(final String resolution) {
        return ((resolution != null) && (resolution.length() >= 3) && (resolution
                .indexOf('x') > 0));
    }

    /**
     * "Fit Device" gives "0" and "1024x768" gives "1024". Anything without a usable 'x' gives
     * "800".
     */
    public static String getWidth(final Cursor item) {
        final int indx = item.getColumnIndex("resolution");
        String result = item.getString(indx);
        if ("Fit Device".equals(result)) {
            result = "0";
        } else if (hasResolutionSeparator(result)) {
            result = result.substring(0, result.indexOf('x'));
        } else {
            result = "800";
        }
        return result;
    }

    /**
     * "Fit Device" gives "0" and "1024x768" gives "768". Anything without a usable 'x' gives
     * "600".
     */
    public static String getHeight(final Cursor item) {
        final int indx = item.getColumnIndex("resolution");
        String result = item.getString(indx);
        if ("Fit Device".equals(result)) {
            result = "0";
        } else if (hasResolutionSeparator(result)) {
            result = result.substring(result.indexOf('x') + 1);
        } else {
            result = "600";
        }
        return result;
    }

    /**
     * Only "Fit Device" is rewritten, to "0x0". Any other stored value, including null, is
     * returned unchanged.
     */
    public static String getResolution(final Cursor item) {
        final int indx = item.getColumnIndex("resolution");
        String result = item.getString(indx);
        if ("Fit Device".equals(result)) {
            result = "0x0";
        }
        return result;
    }

    /**
     * A null column becomes "", so callers never receive null from here.
     */
    public static String getUser(final Cursor item) {
        final int indx = item.getColumnIndex("user");
        final String result = item.getString(indx);
        return result == null ? "" : result;
    }

    public static String getPwd(final Cursor item) {
        final int indx = item.getColumnIndex("pwd");
        final String result = item.getString(indx);
        return result == null ? "" : result;
    }

    /**
     * The sound column holds the option bits, and each test below checks one of them. For example,
     * a stored 5 makes isConsole and isDiskRedirect true and the others false.
     */
    public static boolean isConsole(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 1) != 0;
    }

    public static boolean isClipboard(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 2) != 0;
    }

    public static boolean isDiskRedirect(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 4) != 0;
    }

    public static boolean isSoundOnDevice(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 8) != 0;
    }

    public static boolean isRecordAudio(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 64) != 0;
    }

    public static boolean isLegacy(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 128) != 0;
    }

    public static boolean isSoundOff(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 16) != 0;
    }

    public static boolean isVisualEffects(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 32) != 0;
    }

    public static boolean isCredentialsRequired(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 256) != 0;
    }

    /**
     * This test is inverted: it is true when bit 512 is not set, so a stored 0 returns true.
     */
    public static boolean isCompressionOn(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        final int result = item.getInt(indx);
        return (result & 512) == 0;
    }

    public static int getOptions(final Cursor item) {
        final int indx = item.getColumnIndex("sound");
        return item.getInt(indx);
    }

    /**
     * Zero or negative stored values give 1033. Positive values are returned as stored.
     */
    public static int getKeyboardLayout(final Cursor item) {
        final int indx = item.getColumnIndex("card");
        final int result = item.getInt(indx);
        return result > 0 ? result : 1033;
    }

    public static String getProgram(final Cursor item) {
        final int indx = item.getColumnIndex("path");
        return item.getString(indx);
    }
    
    /**
     * Values below 8, such as 0, give 16. Anything from 8 up is returned as stored.
     */
    public static int getColorDepth(final Cursor item) {
        final int indx = item.getColumnIndex("int1");
        final int result = item.getInt(indx);
        return result < 8 ? 16 : result;
    }

    public static String getDomain(final Cursor item) {
        final int indx = item.getColumnIndex("pre1");
        return item.getString(indx);
    }

    public static String getValue(final Cursor item) {
        final int indx = item.getColumnIndex("value");
        return item.getString(indx);
    }

    public static String getClientName(final Cursor item) {
        final int indx = item.getColumnIndex("pre2");
        return item.getString(indx);
    }

    public static String getFolder(final Cursor item) {
        final int indx = item.getColumnIndex("pre3");
        return item.getString(indx);
    }

    /**
     * Returned as stored with no default, unlike getColorDepth.
     */
    public static int getOrientation(final Cursor item) {
        final int indx = item.getColumnIndex("int2");
        return item.getInt(indx);
    }

    /**
     * False before open, after close, and when the connection has been closed some other way.
     */
    public final boolean isOpen() {
        return database != null && database.isOpen();
    }
}
