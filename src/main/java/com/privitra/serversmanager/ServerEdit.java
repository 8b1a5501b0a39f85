/*
 * An activity form that shows and saves one server record. onCreate binds the views and opens the
 * database. It takes the record id from saved state, else from the intent extras, then fills the
 * fields from that record's cursor or sets defaults for a new record, and attaches listeners.
 * saveRecord runs on every pause and state save. It turns the fields into stored values, including
 * an option bitmask, and inserts the record while rowId is -1, keeping the new id, or else updates
 * it. Static helpers act on a given activity's package-visible fields.
 */
package com.privitra.serversmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class ServerEdit extends Activity 
{
	/**
	 * -1 means no stored record yet; saveRecord then inserts and stores the returned id, so later
	 * saves update that same row.
	 */
	private long rowId = -1;
	private ServersDatabase database;
	EditText titleEdit;
	EditText hostEdit;
	private EditText portEdit;
	EditText resolutionEdit;
	EditText userEdit;
	private EditText passwordEdit;
	private EditText domainEdit;
	private EditText clientNameEdit;
	EditText folderEdit;
	EditText programEdit;
	private CheckBox clipboardCheck;
	private CheckBox sdcardCheck;
	private CheckBox consoleCheck;
	private CheckBox recordCheck;
	private CheckBox compressCheck;
	private CheckBox legacyCheck;
	private Spinner soundSpinner;
	private Spinner colorSpinner;
	private Spinner keyboardSpinner;
	private Spinner effectSpinner;
	private Spinner credentialsSpinner;
	private Spinner orientSpinner;
	private Button resolutionButton;
	/**
	 * updateTitle rewrites the title only while this is true.
	 */
	boolean titleAuto = false;
	
	// places the cursor after the last character of the text
	static void moveCursorToEnd(EditText edit)
	{
		Editable text = edit.getText();
		Selection.setSelection(text, text.length());
	}
	
	// builds the title as user@host while automatic titles are enabled
	static void updateTitle(ServerEdit activity)
	{
		if (activity.titleAuto)
		{
			activity.titleEdit.setText(activity.userEdit.getText().toString() + "@" + activity.hostEdit.getText().toString());
		}
	}
	
	static void setResolution(ServerEdit activity, String resolution)
	{
		activity.resolutionEdit.setText(resolution);
	}
	
	 @Override 
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serveredit);
		
		titleEdit = (EditText) findViewById(R.id.title);
		hostEdit = (EditText) findViewById(R.id.host);
		portEdit = (EditText) findViewById(R.id.port);
		userEdit = (EditText) findViewById(R.id.user);
		passwordEdit = (EditText) findViewById(R.id.password);
		domainEdit = (EditText) findViewById(R.id.domain);
		consoleCheck = (CheckBox) findViewById(R.id.console);
		clipboardCheck = (CheckBox) findViewById(R.id.clipboard);
		sdcardCheck = (CheckBox) findViewById(R.id.sdcard);
		soundSpinner = (Spinner) findViewById(R.id.sound);
		recordCheck = (CheckBox) findViewById(R.id.record);
		legacyCheck = (CheckBox) findViewById(R.id.legacy);
		resolutionEdit = (EditText) findViewById(R.id.resolution);
		resolutionButton = (Button) findViewById(R.id.btnRes);
		keyboardSpinner = (Spinner) findViewById(R.id.spinnerKeyboard);
		colorSpinner = (Spinner) findViewById(R.id.spinnerColor);
		effectSpinner = (Spinner) findViewById(R.id.effect);
		programEdit = (EditText) findViewById(R.id.program);
		folderEdit = (EditText) findViewById(R.id.folder);
		orientSpinner = (Spinner) findViewById(R.id.spinnerOrient);
		credentialsSpinner = (Spinner) findViewById(R.id.spinnerEncrypt);
		compressCheck = (CheckBox) findViewById(R.id.compress);
		clientNameEdit = (EditText) findViewById(R.id.ashost);
        
		rowId = -1;
		database = ServersDatabase.getInstance(getApplicationContext());
		// saveRecord reopens the database if it has been closed since this call.
		database.open();
		
		// A saved instance state's id takes priority over the intent extra, so a recreated
		// activity keeps the record inserted before recreation.
		rowId = (savedInstanceState != null) ? savedInstanceState.getLong( "_id" ): -1;
		if(rowId == -1)
		{
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? extras.getLong( "_id" ) : -1;
		}
		
		if (rowId != -1)
		{
			Cursor row = null;
			// If the lookup throws, rowId returns to -1, so the form stays empty and the next save
			// inserts a new record.
			try
			{
				row = database.getServerCursor(rowId);
			}
			catch (SQLException ex)
			{
				Log.e("REMOTE", "can not find a record for row id:" + rowId);
				rowId = -1;
			}
			if (rowId != -1)
			{
				titleEdit.setText(ServersDatabase.getTitle(row));
				hostEdit.setText(ServersDatabase.getHost(row));
				portEdit.setText(ServersDatabase.getPort(row));
				String s = ServersDatabase.getResolution(row).trim();
				resolutionEdit.setText(s);
				ServersDatabase.getProtocol(row);
				s = ServersDatabase.getUser(row);
				if (s != null) userEdit.setText(s);
				s = ServersDatabase.getPwd(row);
				if (s != null)
				{
					passwordEdit.setText(s);
					// The save-password toast appears only when a non-empty password is stored.
					if (s.length() > 0) showSavePasswordHint();
				}
				consoleCheck.setChecked(ServersDatabase.isConsole(row));
				clipboardCheck.setChecked(ServersDatabase.isClipboard(row));
				sdcardCheck.setChecked(ServersDatabase.isDiskRedirect(row));
				// Sound on device selects position 0, off selects 2, otherwise 1; saveRecord turns
				// positions 0 and 2 back into option bits 8 and 16.
				if (ServersDatabase.isSoundOnDevice(row)) soundSpinner.setSelection(0);
				else if (ServersDatabase.isSoundOff(row)) soundSpinner.setSelection(2);
				else soundSpinner.setSelection(1);
				recordCheck.setChecked(ServersDatabase.isRecordAudio(row));
				legacyCheck.setChecked(ServersDatabase.isLegacy(row));
				// A layout code missing from kbd_values falls back to position 0.
				keyboardSpinner.setSelection(findKeyboardPosition(ServersDatabase.getKeyboardLayout(row)));
				s = ServersDatabase.getProgram(row);
				if (s != null) programEdit.setText(s);
				s = ServersDatabase.getFolder(row);
				if (s != null) folderEdit.setText(s);
				// Color items begin with the depth and a '-', so depth 16 selects the first item
				// starting with "16-".
				colorSpinner.setSelection(findSpinnerPosition(colorSpinner, "" + ServersDatabase.getColorDepth(row) + "-"));
				s = ServersDatabase.getDomain(row);
				if (s != null) domainEdit.setText(s);
				effectSpinner.setSelection(ServersDatabase.isVisualEffects(row) ? 1: 0);
				s = ServersDatabase.getClientName(row);
				if (s != null) clientNameEdit.setText(s);
				// stored orientation codes 1, 2, 4 map to spinner positions 0, 1, 2
				final int ori = ServersDatabase.getOrientation(row);
				// Any stored code other than 1, 2 or 4 selects position 0.
				orientSpinner.setSelection(ori == 1 ? 0: ori == 2 ? 1
								 : ori == 4 ? 2: 0);
				credentialsSpinner.setSelection(ServersDatabase.isCredentialsRequired(row) ? 1: 0);
				compressCheck.setChecked(ServersDatabase.isCompressionOn(row));
				// The cursor is closed only after a successful lookup, since row stays null when
				// the lookup threw.
				row.close();
			}
		}
		else
		{
			// Defaults for a new record: no console, the first keyboard entry, color position 2,
			// no effects, compression on.
			consoleCheck.setChecked(false);
			keyboardSpinner.setSelection(0);
			colorSpinner.setSelection(2);
			effectSpinner.setSelection(0);
			compressCheck.setChecked(true);
		}
		// The window title uses the title text loaded above, which is empty for a new record.
		setTitle(this.getResources().getString(R.string.menu_edit)+" "+titleEdit.getText().toString());
		// One watcher instance is shared by the host and user fields.
		ServerEditTextWatcher textChangeListener = new ServerEditTextWatcher(this);
		hostEdit.addTextChangedListener(textChangeListener);
		userEdit.addTextChangedListener(textChangeListener);
		passwordEdit.setOnFocusChangeListener(new ServerEditFocusListener(this));
		programEdit.setOnFocusChangeListener(new ServerEditFolderFocusListener(this));
		folderEdit.setOnFocusChangeListener(new ServerEditPathFocusListener(this));
        resolutionButton.setOnClickListener(new ServerEditShowDialogListener(this));
		
	} 
	 
	@Override 
	protected Dialog onCreateDialog(int id) 
	{ 
		
		final String[] resolutions = this.getResources().getStringArray(R.array.resolutions);

		Dialog dialog = null; 
		switch(id) 
		{ 
			// Only id 1 builds a dialog, a list of the resolutions array; any other id returns
			// null.
			case 1: 
				dialog = new AlertDialog.Builder(this).setTitle(R.string.resolution)
											.setItems(
												resolutions, 
												new ServerEditChoiceListener(this, resolutions))
												.create();
				break; 
		} 
		return dialog; 
	}
	
	/**
	 * Returns the index of the first item whose text starts with the prefix, or -1 if none does.
	 */
	private static int findSpinnerPosition(Spinner spinner, String item)
	{
		int count = spinner.getCount();
		for (int i  = 0;  i  <  count;  i++)
		{
			String s = (String)spinner.getItemAtPosition(i);
			if( s.startsWith(item) )
			{
				return i;
			}
		}
		return -1;
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState); 
		// Saving before storing the id means a record inserted by this save has its new id written
		// to the bundle.
		saveRecord(); 
		outState.putLong("_id", rowId); 
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Saving on each pause persists edits without an explicit save action.
		saveRecord();
	}
	
	private void saveRecord()
	{
		final String title = titleEdit.getText().toString();
		if ( title == null || title.length() == 0)
		{
			// An empty title saves nothing and keeps rowId, so a later save with a title updates
			// the same record.
			return; 
		}
		String host = hostEdit.getText().toString();
		if (host != null)
			host = host.trim();
		String port = portEdit.getText().toString();
		final String resolution = resolutionEdit.getText().toString();
		// An empty port field is stored as 3389.
		if (port == null || port.length() == 0)
			port = "3389";
		else
			port = port.trim();
		String user = userEdit.getText().toString();
		if (user != null) user = user.trim();
		final String password = passwordEdit.getText().toString();
		// option bits stored with the server record
		int options = 0;
		// For example, console and clipboard checked with sound off give 1 | 2 | 16 = 19.
		if (consoleCheck.isChecked())
			options |= 1;
		if (clipboardCheck.isChecked())
			options |= 2;
		if (sdcardCheck.isChecked())
			options |= 4;
		if (recordCheck.isChecked())
			options |= 64;
		if (legacyCheck.isChecked())
			options |= 128;
		boolean compress = compressCheck.isChecked();
		// Bit 512 is set when the compression box is unchecked, so it records compression off.
		if (!compress)
			options |= 512;
		// Position 1 sets neither sound bit, the reverse of onCreate's selection.
		int soundSelection = soundSpinner.getSelectedItemPosition();
		if (soundSelection == 0)
			options |= 8;
		else if (soundSelection == 2)
			options |= 16;
		int sel = effectSpinner.getSelectedItemPosition();
		if (sel == 1)
		{
			options |= 32;
		}
		int credentialsSel = credentialsSpinner.getSelectedItemPosition();
		if (credentialsSel == 1)
		{
			options |= 256;
		}
		int keyPos = keyboardSpinner.getSelectedItemPosition();
		// With no selection, position -1, the code 0x199 is used; otherwise the kbd_values entry
		// is parsed as hex, so "409" gives 1033.
		final Integer kbdLayout = keyPos < 0 ? 0x199: Integer.parseInt(this.getResources().getStringArray(R.array.kbd_values)[keyPos], 16); 
		String program = programEdit.getText().toString();
		// Program text exactly equal to C:\Program Files\ is stored as null, as is the same folder
		// text below.
		if (program!=null && program.equals("C:\\Program Files\\"))
		{
			program = null;
		}
		String folder = folderEdit.getText().toString();
		if (folder!=null && folder.equals("C:\\Program Files\\"))
		{
			folder = null;
		}
		String item = (String) colorSpinner.getItemAtPosition(colorSpinner.getSelectedItemPosition());
		// The depth is the number before the first '-', so an item "24-..." gives 24.
		final int colorSelection = Integer.parseInt(item.substring(0, item.indexOf("-")));
		String domain = domainEdit.getText().toString();
		if (domain != null) domain = domain.trim();
		String clientName = clientNameEdit.getText().toString();
		int oriPos = orientSpinner.getSelectedItemPosition();
		// The reverse of onCreate's mapping: positions 0, 1, 2 become codes 1, 2, 4, and anything
		// else becomes 1.
		final int orientation = oriPos == 0 ? 1
				: oriPos == 1 ? 2
						: oriPos == 2 ? 4
								: 1;
		if (!database.isOpen())
			database.open();
		if (rowId == -1)
		{
			// The protocol is always "RDP"; a negative insert result leaves rowId at -1, so the
			// next save tries the insert again.
			final long row = database.insertServer(title, host, port, resolution, "RDP",
				user, password, Integer.valueOf(options), kbdLayout, program,
				Integer.valueOf(colorSelection), domain, clientName, folder, Integer.valueOf(orientation));
			if (row >= 0)
			{
				rowId = row;
			}
		}
		else
			database.updateServer(rowId, title, host, port, resolution, "RDP",
				 user, password,Integer.valueOf(options), kbdLayout, program, 
				 Integer.valueOf(colorSelection), domain, clientName, folder, Integer.valueOf(orientation));
		return;
	}
	
	public final void showSavePasswordHint()
	{
		Toast.makeText(this, R.string.save_password, Toast.LENGTH_SHORT).show();
		return;
	}
	
	/**
	 * Compares each kbd_values entry parsed as hex with the stored code and returns the first
	 * match, or 0 when none matches.
	 */
	private final int findKeyboardPosition(int kbd)
	{
		String[] kbdValues = this.getResources().getStringArray(R.array.kbd_values);
		int count = kbdValues.length;
		for (int i = 0;  i < count;  i++)
		{
			if (Integer.parseInt(kbdValues[i], 16) == kbd)
			{
				return i;
			}
		}
		return 0;
	}
	
}
