/*
 * Hosts a remote-desktop session screen. onCreate reads preferences and launch extras, shows the
 * connecting dialog, and wires the remote view to this activity, to the PC key row and to this
 * activity as licence store. It also builds the shortcut list. Menu choices, the shortcut and help
 * dialogs and keyboard requests become calls on the remote view, and keyCodeFor turns key names
 * into the view's codes. Licences are kept as one private file per server name. The key row shown
 * by setKeysVisible is shared by the menu, the keyboard methods and configuration changes.
 */
package com.privitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.privitra.audio.SoundPlayer;
import com.privitra.serversmanager.R;
import com.privitra.serversmanager.ServersDatabase;
import com.privitra.util.CharSplitter;

import app.codec.internal.KeyValueStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RemoteActivity extends Activity implements KeyValueStore, ConnectionStatusListener
{
    /** Remote Desktop View. */
    AbstractRemoteView remoteView = null;
    /** Connection progress dialog, dismissed once the connection is established
     * by dismissProgress().
     * */
    private ProgressDialog progressDialog = null;
    /**
     * Shortcut strings from the "keys" extra or the stored default, split on tabs in onCreate.
     * Each entry is a '+'-joined list of key names, and the array supplies the items of dialog 3.
     */
    String[] shortcuts;
	private SoundPlayer soundPlayer;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Log.i("REMOTE", "*** starting remote view");

        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(RemoteActivity.this);

        // statusbar_pref false, the default, means no title bar and a full-screen window.
        boolean status=pref.getBoolean("statusbar_pref",false);
        // keyboard_pref defaults to false, which starts with the soft keyboard suppressed for
        // showKeyboard and hideKeyboard.
        RemoteActivity.this.keyboardSuppressed = !pref.getBoolean("keyboard_pref", false);
        // Decides whether setKeysVisible may change the key row at all.
        RemoteActivity.this.ctrlVisible = pref.getBoolean("show_ctrl_pref", true);

        Window w = getWindow();

        // screen_on defaults to true, keeping the screen on while this window is shown.
        boolean on=pref.getBoolean("screen_on", true);
        if (on)
        	w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must run before setContentView, which is why it comes first.
        if (status==false)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The launching intent must carry extras, since getInt and getString below are called on
        // them directly.
        Bundle extras=this.getIntent().getExtras();


        int orien=extras.getInt("orientation", Configuration.ORIENTATION_PORTRAIT);

        // Value 4 asks for landscape and 2 for portrait. The default ORIENTATION_PORTRAIT matches
        // neither, so a missing extra leaves orientation to the system.
        if (orien==4)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if(orien==2)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Creates and shows the connecting dialog through onCreateDialog(1), which also keeps it
        // in progressDialog for dismissProgress and onDestroy.
        showDialog(1);
        //Set the view
        setContentView(R.layout.remotelayout);
        //initialization
        remoteView=(AbstractRemoteView)findViewById(R.id.remoteView);
        if (!status)
        {
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        remoteView.setController(this);

        remoteView.showZoomPopup(findViewById(R.id.zoomControlLayout));

        keysLayout = findViewById(R.id.pckeyLayout);

        // The five buttons of the PC key row share one ModifierKeyListener, which is then given
        // the remote view as its key listener.
        ModifierKeyListener mkl = new ModifierKeyListener(keysLayout.findViewById(R.id.pcCtrl),
        		keysLayout.findViewById(R.id.pcAlt), keysLayout.findViewById(R.id.pcEsc),
        		keysLayout.findViewById(R.id.pcTab), keysLayout.findViewById(R.id.pcDel));

        // The layout view must be an RdpView for the cast that follows, which makes this activity
        // its licence store through get and put.
        mkl.setKeyListener(remoteView);
        ((RdpView)remoteView).setLicenceStore(this);

        // A missing "keys" extra falls back to the default shortcut resource, passed through
        // ServersDatabase.fetchShortcut.
        String data = extras.getString("keys");
        if (data == null) {
            data = getResources().getString(R.string.def_shortcut);
            data = ServersDatabase.fetchShortcut(getApplicationContext(), data);
        }

        // Entries are tab-separated and empty tokens are skipped; e.g. "CONTROL+C\t\tALT+F4"
        // yields two shortcuts.
        CharSplitter sp = new CharSplitter(data, '\t');
        ArrayList<String> list = new ArrayList();
        while (sp.hasMore()) {
            String s = sp.nextToken();
            if (s == null || s.length()==0) continue;
            list.add(s);
        }
        this.shortcuts = list.toArray(new String[list.size()]);
        // Loaded once here. playSound plays through it.
        soundPlayer = new SoundPlayer();
        soundPlayer.load(this);
    }

    /**
     * e.g. server "host1" gives "host1.lic". The name is used as is, inside the app's private
     * files directory.
     */
    private static String licenceFileName(String server) {
        return server +".lic";
    }

    @Override
    protected void onDestroy()
    {
        Log.i("RDP", "--- RemoteActivity destroy");
        // The dialog is dismissed before the view's session is shut down; both steps are skipped
        // when their object is null.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog=null;
        if(remoteView!=null)
            remoteView.shutdown();
        setResult(Activity.RESULT_OK);
        try{
            Runtime.getRuntime().gc();
        }catch(Exception ex){}

        if(remoteView!=null)
            remoteView = null;
        super.onDestroy();
    }

    /**
     * Reads the whole licence file into an array sized by available(). It returns null when the
     * file is missing or reading fails, so callers must handle null.
     */
    @Override
    public final byte[] get(String server) {
        byte[] licence = null;
        String filename = licenceFileName(server);
        try {
            FileInputStream fis = openFileInput(filename);
            licence = new byte[fis.available()];
            fis.read(licence);
            fis.close();
            Log.i("REMOTE", "########### loaded");
        }
        catch (FileNotFoundException fnfe) {
            Log.w("REMOTE", "Licence file "+ filename + " not found!");
        }
        catch(IOException ioe) {
            Log.w("REMOTE", "IOException in loading licence from file: "+filename);
        }
        return licence;
    }

    /**
     * Writes the licence to the server's file in private mode, replacing earlier content. The
     * stream is closed even if write throws, and failures are only logged.
     */
    @Override
    public final void put(String server, byte[] licence) {
        try {
            String filename = licenceFileName(server);
            FileOutputStream fos = openFileOutput(filename,
                    Context.MODE_PRIVATE);
            try {
                fos.write(licence);
            } finally {
                fos.close();
            }
            Log.i("REMOTE", "Stored licence at " + filename);
        }
        catch (FileNotFoundException fnfe) {
            Log.w("REMOTE", "save_licence: file path not valid!");
        }
        catch (IOException ioe) {
            Log.w("REMOTE", "IOException in save_licence");
        }
    }

    @Override
    protected void onPause() {
        System.out.println("--- pause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d("REMOTE", "--- begining onFreeze");
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
        Log.d("REMOTE", "--- resume");
        // Forces a redraw of the remote screen on return to the foreground.
        remoteView.invalidate();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("REMOTE", "menu creating...");
        super.onCreateOptionsMenu(menu);
        menu.setQwertyMode(true);

        // The item ids here are the ones dispatched in onOptionsItemSelected, and 21 is also
        // looked up in onMenuOpened; the fourth argument sets the item order.
        MenuItem pcKey = menu.add(Menu.NONE,102,Menu.NONE,R.string.menu_mouse);
        pcKey.setIcon(R.drawable.menu_mouse);


        menu.add(Menu.NONE,20,1,R.string.menu_keyboard).setIcon(android.R.drawable.ic_menu_sort_alphabetically);

        MenuItem trackMode = menu.add(Menu.NONE,21,2,R.string.menu_scroll_mouse);
        trackMode.setIcon(R.drawable.ic_menu_mouse);

        menu.add(Menu.NONE,101,3,R.string.menu_keys).setIcon(android.R.drawable.ic_menu_send);
        menu.add(Menu.NONE,103,4,R.string.lockscr).setIcon(R.drawable.menu_lock);
        menu.add(Menu.NONE,16,5,R.string.menu_zoom).setIcon(R.drawable.zoom_in);
        menu.add(Menu.NONE, 25, 6, R.string.menu_disconnect).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(Menu.NONE, 18, 7, R.string.menu_save).setIcon(
                android.R.drawable.ic_menu_save);
        menu.add(Menu.NONE, 19, 8, R.string.menu_help).setIcon(
                android.R.drawable.ic_menu_help);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only in mouse mode is the trackball item matched to the view's mode: mode 1 shows the
        // scroll-mouse title and icon, any other mode the scroll-arrow ones.
        if (menu != null && remoteView != null && remoteView.isMouseMode()) {
            MenuItem trackMode=menu.findItem(21);
            if (trackMode == null)
                return super.onMenuOpened(featureId, menu);
            if(remoteView.getTrackballMode()==1) {
                trackMode.setIcon(R.drawable.ic_menu_mouse);
                trackMode.setTitle(R.string.menu_scroll_mouse);
            }
            else {
                trackMode.setIcon(R.drawable.ic_menu_arrow);
                trackMode.setTitle(R.string.menu_scroll_arrow);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is ignored; the switch alone sets the return value, false for ids
        // it does not list.
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
            case 20: // keyboard
                // Passing true also marks the keyboard as suppressed, after which showKeyboard and
                // hideKeyboard do nothing.
                toggleKeyboard(true);
                break;



            case 21: // trackball mode
            {
                String s = getResources().getString(R.string.menu_scroll_mouse);
                // The title shows the current mode: a scroll-mouse title switches to mode 2 with
                // the arrow title, and any other title switches back to mode 1.
                if(item.getTitle().equals(s)) {
                    item.setTitle(R.string.menu_scroll_arrow);
                    item.setIcon(R.drawable.ic_menu_arrow);
                    remoteView.setTrackballMode((byte) 2);
                }
                else{
                    item.setIcon(R.drawable.ic_menu_mouse);
                    item.setTitle(R.string.menu_scroll_mouse);
                    remoteView.setTrackballMode((byte) 1);
                }
                break;
            }


            case 102: // mouse
                remoteView.toggleControlPad();
                break;
            case 16: // zoom
                remoteView.fitToView();
                break;
            case 18: // save screenshot
                String msg = "";
                try {
                    // saveScreenshot returns the saved path or null. On null, the SD-card notice
                    // is appended when no external storage directory is available.
                    String s = remoteView.saveScreenshot();
                    if (s != null) {
                        msg = getResources().getString(R.string.save_screen_ok)+s;
                    } else {
                        msg = getResources().getString(R.string.save_screen_failed);
                        if (AbstractRemoteView.getExternalStorageDir() == null)
                            msg += getResources().getString(R.string.sdcard_not_ready);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception is shown as the failure text followed by its message.
                    msg = getResources().getString(R.string.save_screen_failed)+e.getMessage();
                }
                showToast(msg);
                break;

            case 25: // disconnect
                finish();
                break;



            case 101: // pc keys
                // Dialog 3 lists the shortcuts, and KeySelectListener sends the one picked.
                showDialog(3);
                break;
            case 19: // help
                showDialog(2);
                break;
            case 103: // lock scrolling
                // After toggling, the title offers the opposite action: unlock while scrolling is
                // locked, lock otherwise.
                remoteView.toggleScrolling();
                if (remoteView.isScrollLocked())
                    item.setTitle(R.string.unlockscr);
                else
                    item.setTitle(R.string.lockscr);
                break;


            default:
                return false;
        }


        return true;
    }

    /**
     * Presses and releases the key named by the given string.
     * */
	public final void pressKey (String keystring) {

		// keyCodeFor returns 0 for names it does not know, and those are skipped here rather than
		// sent.
		int rdpKeyCode = keyCodeFor(keystring);
		if (rdpKeyCode != 0) {
			remoteView.sendKeyCode(rdpKeyCode);
			remoteView.releaseKey(rdpKeyCode);
		}
	}

	/**
	 * Maps an exact, case-sensitive key name to the view's code, or 0 if nothing matches. Named
	 * keys go through mapKeyCode with an Android key code. Letters, digits and punctuation go
	 * through getKeyCode(char) and then mapCharCode; e.g. "A" uses getKeyCode('a'). DIVIDE and
	 * SLASH both map from '/', and MINUS and SUBTRACT both from '-'.
	 */
	final int keyCodeFor (String s) {
		int rdpKeyCode = 0;
		if (s.equals("CONTROL")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_CTRL_LEFT);
		}
		else if (s.equals("SHIFT")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT);
		}
		else if (s.equals("ALT")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ALT_LEFT);
		}
		else if (s.equals("ALTGR")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ALT_RIGHT);
		}
		else if (s.equals("WIN")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_META_LEFT);
            System.out.println("XXXXXXXX code="+rdpKeyCode);
		}
		else if (s.equals("A")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('a'));
		}
		else if (s.equals("B")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('b'));
		}
		else if (s.equals("C")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('c'));
		}
		else if (s.equals("D")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('d'));
		}
		else if (s.equals("E")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('e'));
		}
		else if (s.equals("F")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('f'));
		}
		else if (s.equals("G")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('g'));
		}
		else if (s.equals("H")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('h'));
		}
		else if (s.equals("I")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('i'));
		}
		else if (s.equals("J")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('j'));
		}
		else if (s.equals("K")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('k'));
		}
		else if (s.equals("L")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('l'));
		}
		else if (s.equals("M")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('m'));
		}
		else if (s.equals("N")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('n'));
		}
		else if (s.equals("O")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('o'));
		}
		else if (s.equals("P")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('p'));
		}
		else if (s.equals("Q")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('q'));
		}
		else if (s.equals("R")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('r'));
		}
		else if (s.equals("S")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('s'));
		}
		else if (s.equals("T")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('t'));
		}
		else if (s.equals("U")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('u'));
		}
		else if (s.equals("V")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('v'));
		}
		else if (s.equals("W")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('w'));
		}
		else if (s.equals("X")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('x'));
		}
		else if (s.equals("Y")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('y'));
		}
		else if (s.equals("Z")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('z'));
		}
		else if (s.equals("0")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('0'));
		}
		else if (s.equals("1")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('1'));
		}
		else if (s.equals("2")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('2'));
		}
		else if (s.equals("3")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('3'));
		}
		else if (s.equals("4")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('4'));
		}
		else if (s.equals("5")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('5'));
		}
		else if (s.equals("6")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('6'));
		}
		else if (s.equals("7")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('7'));
		}
		else if (s.equals("8")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('8'));
		}
		else if (s.equals("9")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('9'));
		}
		else if (s.equals("ADD")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('+'));
		}
		else if (s.equals("BACK_SLASH")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('\\'));
		}
		else if (s.equals("BACK_SPACE")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DEL);
		}
		else if (s.equals("CLOSE_BRACKET")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode(']'));
		}
		else if (s.equals("COMMA")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode(','));
		}
		else if (s.equals("DELETE")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_FORWARD_DEL);
		}
		else if (s.equals("DIVIDE")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('/'));
		}
		else if (s.equals("DOWN")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		else if (s.equals("EQUALS")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('='));
		}
		else if (s.equals("END")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_MOVE_END);
		}
		else if (s.equals("ENTER")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ENTER);
		}
		else if (s.equals("ESCAPE")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ESCAPE);
		}
		else if (s.equals("F1")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F1);
		}
		else if (s.equals("F2")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F2);
		}
		else if (s.equals("F3")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F3);
		}
		else if (s.equals("F4")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F4);
		}
		else if (s.equals("F5")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F5);
		}
		else if (s.equals("F6")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F6);
		}
		else if (s.equals("F7")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F7);
		}
		else if (s.equals("F8")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F8);
		}
		else if (s.equals("F9")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F9);
		}
		else if (s.equals("F10")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F10);
		}
		else if (s.equals("F11")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F11);
		}
		else if (s.equals("F12")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F12);
		}
		else if (s.equals("HOME")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_MOVE_HOME);
		}
		else if (s.equals("INSERT")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_INSERT);
		}
		else if (s.equals("LEFT")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);
		}
		else if (s.equals("MINUS")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('-'));
		}
		else if (s.equals("MULTIPLY")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('*'));
		}
		else if (s.equals("OPEN_BRACKET")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('['));
		}
		else if (s.equals("PAGE_DOWN")) {
			rdpKeyCode = remoteView.mapKeyCode(25);
		}
		else if (s.equals("PAGE_UP")) {
			rdpKeyCode = remoteView.mapKeyCode(24);
		}
		else if (s.equals("PERIOD")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('.'));
		}
		else if (s.equals("PRINTSCREEN")) {
			rdpKeyCode = remoteView.mapKeyCode(10018);
		}
		else if (s.equals("RIGHT")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		else if (s.equals("SCROLL_LOCK")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_SCROLL_LOCK);
		}
		else if (s.equals("SEMICOLON")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode(';'));
		}
		else if (s.equals("SLASH")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('/'));
		}
		else if (s.equals("SPACE")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_SPACE);
		}
		else if (s.equals("SUBTRACT")) {
			rdpKeyCode = remoteView.mapCharCode(remoteView.getKeyCode('-'));
		}
		else if (s.equals("TAB")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_TAB);
		}
		else if (s.equals("UP")) {
			rdpKeyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_UP);
		}
		return rdpKeyCode;
	}

	public final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the managed dialogs for showDialog: 1 is connection progress, 2 is help and 3 is the
	 * shortcut chooser; any other id gives null. Activity keeps each managed dialog after it is
	 * first created, so dialog 3 keeps the shortcut list it was first built with.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1: // connecting progress
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait while connecting ...");
			progressDialog.setIndeterminate(true);
			// Back can close it, and no cancel listener is set here.
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		case 2: // help dialog
	        // The title is the app name, the label from versionLabel and a trailing newline.
	        String title = getResources().getString(
	        		R.string.app_name) + " " + versionLabel(this) + "\n";
	        dialog = new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon)
	        .setTitle(title)
	        .setMessage(R.string.key_map_msg)
	        .setPositiveButton(R.string.confirm,
	             new ActivityClickListener(this)).create();
	        break;
		case 3: // choose shortcut dialog
	        dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.keys_title)
	        .setItems(shortcuts, new KeySelectListener(this))
	        .create();
	  		break;
	  	}
		return dialog;
	}

	@Override
	public void onLowMemory () {
		Toast.makeText(this, R.string.low_memory,
				Toast.LENGTH_LONG).show();
		super.onLowMemory();
	}

	@Override
	/** Hides the progress dialog after connection established.
     * */
	public final void dismissProgress() {
	    // Only a dialog that is showing is closed, so a repeat call, or a call before the dialog
	    // exists, does nothing.
	    if(progressDialog!=null && progressDialog.isShowing()){
	        progressDialog.dismiss();
    	}
	}
	/**
	 * PC key row found in onCreate; it is null before then, which setKeysVisible checks.
	 */
	private View keysLayout;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		remoteView.invalidate();
		// Acts only when hardKeyboardHidden differs between the resources' configuration and
		// newConfig. An exposed hardware keyboard shows the key row, and a hidden one hides it.
		if (getResources().getConfiguration().hardKeyboardHidden != newConfig.hardKeyboardHidden) {
			boolean keysVisible = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
			setKeysVisible(keysVisible);
		}
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Prefixes the package versionName with "Enterprise ". If the lookup fails, the name stays
     * empty and the result is "Enterprise ".
     */
    public static String versionLabel(Context context) {
        String s = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context
                    .getPackageName(), 0);
            s = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe) {
        }
        return "Enterprise " + s;
    }

    /**
     * Returns the package versionCode, or 0 if the lookup fails.
     */
    public static int versionCode(Context context) {
        int v = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            v = pi.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return v;
    }

	private InputMethodManager inputMethodManager;

	/**
	 * Fetches the service on first use and caches it. The lock on this activity means the field is
	 * assigned only once.
	 */
	private InputMethodManager inputMethod() {
		synchronized (this) {
			if (inputMethodManager == null)
				inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			return inputMethodManager;
		}
	}

	/**
	 * When true, showKeyboard and hideKeyboard do nothing. Only onCreate and toggleKeyboard(true)
	 * write it, so once toggleKeyboard(true) runs it stays true.
	 */
	private boolean keyboardSuppressed = false;

	@Override
	public final void showKeyboard() {
		if (!keyboardSuppressed)
			inputMethod().showSoftInput(remoteView, 0);
	}
	@Override
	public final void hideKeyboard() {
		if (!keyboardSuppressed)
			toggleKeyboard(false);
	}
	@Override
	public final void toggleKeyboard(boolean suppress) {
		// Shows the key row first, then toggles soft-keyboard visibility. hideKeyboard also comes
		// through here, so it toggles the input rather than forcing it closed.
		setKeysVisible(true);
		if (suppress) keyboardSuppressed = true;
		boolean set = (getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
		System.out.println("--- set keyboard="+set);
		inputMethod().toggleSoftInput(0, 0);
	}
	/**
	 * Requires onCreate to have loaded soundPlayer.
	 */
	public final void playSound(int soundId) {
		soundPlayer.play(soundId);
	}

	/**
	 * From show_ctrl_pref, default true; when false, setKeysVisible never changes the row.
	 */
	private boolean ctrlVisible;
	public final void setKeysVisible(boolean visible) {
		if (ctrlVisible && remoteView !=null && keysLayout != null) {
			keysLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
