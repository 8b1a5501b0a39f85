/*
 * Android view that runs an RDP session. onRemoteReady fills a ConnectionSettings from intent
 * extras or a stored server row, then creates the bitmap and RdpCanvas. It then either starts a
 * ConnectThread or shows a LoginDialog whose answer reaches applyArgs, which starts it. Touch, key
 * and character input become InputCommand objects queued on the sender thread, and every method
 * that queues input does nothing until both the sender and a connected session exist. onStop
 * disables input and disconnects; onCleanup disposes the renderer.
 */
package com.privitra;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;

import app.codec.RdpDefaults;
import app.codec.session.RdpSession;
import app.codec.settings.ConnectionSettings;
import com.privitra.serversmanager.ServersDatabase;

public class RdpView extends AbstractRemoteView
{

	/**
	 * Drawing target built in onRemoteReady over the view's bitmap; onCleanup disposes it and
	 * resets it to null.
	 */
	RdpCanvas renderer=null;
	ConnectionSettings settings;
	/**
	 * Stays null until a session is assigned; isConnected treats null as not connected.
	 */
	RdpSession connection=null;
 	app.codec.internal.KeyValueStore licenceStore=null;
 	private ConnectThread connectThread=null;
 	NativeInputThread  nativeInput;
 	/**
 	 * Consumer of queued InputCommand objects; while it is null, every input method drops its
 	 * events.
 	 */
 	EventDispatchThread sender;

	public RdpView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		logger.info("start rdp view...");
		settings=new ConnectionSettings();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string and parsed here, so a non-numeric value throws
		// NumberFormatException; values below 6 are raised to 6, so "4" gives 6.
		settings.bufferSize=Integer.parseInt(sharedPref.getString("buffer_size_pref", "6"));
		if(settings.bufferSize<6)
			settings.bufferSize=6;
	}

	public RdpView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public final void setLicenceStore(app.codec.internal.KeyValueStore l)
	{
		licenceStore=l;
	}

	/***
	 * Reads the connection settings and starts the RDP session, asking for
	 * credentials first when they are required but missing.
	 */
	@Override
	protected final void onRemoteReady()
	{

		System.out.println("**** start remoting...");

		Bundle b=activity.getIntent().getExtras();

        // -999 means no "id" extra. All settings then come from the extras; otherwise they come
        // from the ServersDatabase row.
        final long id=b.getLong("id",-999);

				// The session size always matches the view's remote size, whichever settings
				// source is used below.
				settings.width=remoteWidth	;
				settings.height=remoteHeight;
            if(id==-999)
            {

				settings.server=b.getString("server");
            	String p=b.getString("port");
        		if(p!=null)
        			settings.port=Integer.parseInt(p);
        		p=b.getString("user");
        		if(p!=null)
        			settings.username=p;
        		p=b.getString("password");
        		if(p!=null)
        			settings.password=p;

        		// Missing extras fall back to 16-bit colour, option bits 0 and, further down,
        		// keyboard layout 1033.
        		int depth = b.getInt("color",16);
        		settings.setColorDepth(depth);
        		int options=b.getInt("options",0);

        		// Option bits as ServerEdit stores them: 0x01 console, 0x02 clipboard, 0x04 storage
        		// as a drive, 0x08/0x10 audio, 0x20 performance flags, 0x40 audio input, 0x80 legacy,
        		// 0x100 require credentials. Setting 0x200 turns compression off.
        		settings.consoleSession=(options&0x01)!=0;
        		settings.clipboard=(options&0x02)!=0;
        		settings.diskRedirect=(options&0x04)!=0;
                settings.needAudioInput=(options&0x40)!=0;
                settings.legacy=(options&0x80)!=0;
        		// 0x10 wins over 0x08 when both are set, and with neither audioMode is 1; options
        		// 0x18 gives 2.
        		if((options&0x10)!=0)
        			settings.audioMode=2;
        		else if((options&0x08)!=0)
        			settings.audioMode=0;
        		else
        			settings.audioMode=1;

        		// Without 0x20, performanceFlags keeps whatever value ConnectionSettings started
        		// with.
        		if((options&0x20)!=0)
        			settings.performanceFlags=RdpDefaults.performanceFlags;
                settings.requireCredentials=(options&0x100)!=0;
                // The test is inverted: compression is on unless 0x200 is set, so options 0 means
                // compression on.
                settings.compression=(options&0x200)==0;

                settings.keyboardLayout=b.getInt("keyboard",1033);
        		p=b.getString("domain");
        		if(p!=null)
        			settings.domain=p;
        		p=b.getString("program");
        		if(p!=null)
        			settings.program=p;
        		p=b.getString("folder");
        		if(p!=null)
        			settings.workingDirectory=p;
            	p=b.getString("as_host");
        		// A missing or empty as_host falls back to the device model name.
        		if(p!=null && p.length()>0)
        			settings.clientName=p;
        		else
                    settings.clientName = Build.MODEL;
            }
            else
            {


	            ServersDatabase db=ServersDatabase.getInstance(activity.getApplicationContext());
	            db.open();
	            // The cursor is closed only after every field has been copied out of it.
	            Cursor servercur=db.getServerCursor(id);

	            settings.server = ServersDatabase.getHost(servercur);
	    		String p=ServersDatabase.getPort(servercur);
	    		if(p!=null)
	    			settings.port=Integer.parseInt(p);
	    		p=ServersDatabase.getUser(servercur);
	    		if(p!=null)
	    			settings.username=p;
	    		p=ServersDatabase.getPwd(servercur);
	    		if(p!=null)
	    			settings.password=p;

				settings.setColorDepth(ServersDatabase.getColorDepth(servercur));
	    		int options=ServersDatabase.getOptions(servercur);

	    		// Same bit decoding as the extras branch, applied to the stored options value.
	    		settings.consoleSession=(options&0x01)!=0;
	    		settings.clipboard=(options&0x02)!=0;
	    		settings.diskRedirect=(options&0x04)!=0;
	            settings.needAudioInput=(options&0x40)!=0;
	            settings.legacy=(options&0x80)!=0;
	    		if((options&0x10)!=0)
	    			settings.audioMode=2;
	    		else if((options&0x08)!=0)
	    			settings.audioMode=0;
	    		else
	    			settings.audioMode=1;

	            settings.requireCredentials=(options&0x100)!=0;
	            settings.compression=(options&0x200)==0;
	    		if((options&0x20)!=0)
	    			settings.performanceFlags=RdpDefaults.performanceFlags;


	            settings.keyboardLayout=ServersDatabase.getKeyboardLayout(servercur);

	    		p=ServersDatabase.getDomain(servercur);
	    		if(p!=null)
	    			settings.domain=p;
	    		p=ServersDatabase.getProgram(servercur);
	    		if(p!=null)
	    			settings.program=p;
	    		p=ServersDatabase.getFolder(servercur);
	    		if(p!=null)
	    			settings.workingDirectory=p;
	        	p=ServersDatabase.getClientName(servercur);
	    		// Unlike the extras branch, an empty stored client name leaves clientName
	    		// unchanged instead of using Build.MODEL.
	    		if(p!=null && p.length()>0)
	    			settings.clientName=p;
	            servercur.close();
            }

			logger.debug("width = "+settings.width+" height "+settings.height);
			// Assigns this view's logger to a static field, so every ConnectionSettings user
			// shares it.
			ConnectionSettings.logger=logger;

		try
		{
			// RGB_565 takes 2 bytes per pixel, so a 1280x800 session needs about 2 MB; catching
			// Throwable also covers OutOfMemoryError, after which resources are released and the
			// activity closes before any connection starts.
			bitmap = Bitmap.createBitmap(remoteWidth, remoteHeight, Bitmap.Config.RGB_565);
			renderer = new RdpCanvas(bitmap, remoteWidth, remoteHeight, this,settings);

			logger.info("starting rdp.... server="+settings.server+" port"+settings.port+" width="+remoteWidth+" height="+remoteHeight+" cache enabled="+this.isDrawingCacheEnabled());
		} catch (Throwable e)
		{
			e.printStackTrace();
			releaseResources();
			activity.showToast(describeError(e));
			activity.finish();
			return;
		}
		
		// The prompt appears only when requireCredentials is set and the user name or password is
		// null or empty; without that bit, blank credentials go straight to the connection.
		boolean  needsLogin =
		settings.requireCredentials && (settings.username == null || settings.username.length() == 0
				|| settings.password == null || settings.password.length() == 0);
		if(needsLogin)
		{
		  // The order username, password, domain is the order applyArgs reads back from argsOut.
		  String[] oldArgs = {settings.username,settings.password,settings.domain};
            System.out.println("*********************************"+oldArgs[0]);
            LoginDialog loginDialog = new LoginDialog(activity, activity, oldArgs);
            System.out.println("*********************************11111111");
            loginDialog.show();
            System.out.println("*********************************222222222222");
		}else
		{
        // Started only when no prompt is needed; otherwise applyArgs starts it once credentials
        // arrive.
        connectThread = new ConnectThread(this);
        connectThread.start();
		}

	}



    /**
     * Null-safe check that every input method runs before queuing.
     */
    private final boolean isConnected()
    {
        return connection!=null &&connection.isConnected();
    }
	@Override
	public final void sendKeyCode(int key)
	{

		// When not connected, the key and any latched modifiers are all dropped.
		if (!isConnected())
        {
            return;
        }

        // press ctrl and alt first when they are held
        if ( ctrlLatched)
		{
			// 29 (0x1D) and 56 (0x38) are the left-ctrl and left-alt codes from mapKeyCode. They
			// are pressed before the key; releaseKey lets them go afterwards in reverse order.
			queueScancode(0,29);
		}

		if (altLatched)
		{
            queueScancode(0,56);
		}

		int scanCode =  key;
        // Bit 128 marks a code that is sent with flag 256 and that bit cleared: mapKeyCode's 0xB7
        // goes out as 0x37 with flags 256, while 0x1C goes as is with flags 0.
        if ((key & 128) != 0) {
            logger.trace("sending sancode down:"+(scanCode&(~128)));
            queueScancode(256,(scanCode&(~128)));
        }
        else{
            logger.trace("sending sancode down:"+(scanCode));
            queueScancode(0,scanCode);
        }
	}



	@Override
	public final void releaseKey(int key)
	{

		if (!isConnected())
        {
            return;
        }
        int scanCode =  key;

        // Release flags are the press flags plus 49152: 49152 for plain codes, and 49408 (49152 +
        // 256) for codes with bit 128.
        if ((key & 128) != 0) {
            logger.trace("sending sancode up:"+(scanCode&(~128)));
            queueScancode(49408,(scanCode&(~128)));
        }
        else{
            logger.trace("sending sancode up:"+(scanCode));
            queueScancode(49152,scanCode);
        }

        // Latched alt and ctrl are released after the key, in the reverse of sendKeyCode's press
        // order.
        if (altLatched)
		{
            queueScancode(49152,56);
		}

		if ( ctrlLatched)
		{
            queueScancode(49152,29);
		}
	}

	/***
	 * Queues a keyboard scancode event.
	 *
	 * @param flags
	 * @param scanCode
	 */
	private void queueScancode(int flags,int scanCode)
	{


		// Does nothing while sender is null. Builds a mode 0 command with the flags and the scancode in param1.
		if (sender!=null) {
			InputCommand  cmd=new InputCommand(  this,0 );
            cmd.flags=flags;
            cmd.param1=scanCode;
			sender.enqueue( cmd);
		}
	}

	/***
	 * Disables remote input and stops the connection thread.
	 */
	@Override
	protected final void onStop()
	{

		// Input is disabled before the disconnect, and nulling the thread makes a second onStop
		// skip the disconnect.
		setRemoteEnabled(false);
		if (connectThread != null) {
			connectThread.disconnect();
			connectThread = null;
		}
	}




	/***
	 * Maps an Android key code to an RDP scancode.
	 */
	@Override
	public final int mapKeyCode(int key)
	{

		int scanCode;

		// Unlisted keys map to 0. Several keys share a scancode: volume up, page up and numpad 9
		// give 0x49; volume down, page down and numpad 3 give 0x51; clear and escape give 0x01.
		switch (key)
		{
		case KeyEvent.KEYCODE_ESCAPE:
			scanCode = 0x01;
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			scanCode = 0x53;
			break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
			scanCode = 0x1D;
			break;
		case KeyEvent.KEYCODE_SCROLL_LOCK:
			scanCode = 0x46;
			break;
		case KeyEvent.KEYCODE_META_LEFT:
			scanCode = 0x5B;
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			scanCode = 0x47;
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			scanCode = 0x4F;
			break;
		case KeyEvent.KEYCODE_INSERT:
			scanCode = 0x52;
			break;
		case KeyEvent.KEYCODE_F1:
			scanCode = 0x3B;
			break;
		case KeyEvent.KEYCODE_F2:
			scanCode = 0x3C;
			break;
		case KeyEvent.KEYCODE_F3:
			scanCode = 0x3D;
			break;
		case KeyEvent.KEYCODE_F4:
			scanCode = 0x3E;
			break;
		case KeyEvent.KEYCODE_F5:
			scanCode = 0x3F;
			break;
		case KeyEvent.KEYCODE_F6:
			scanCode = 0x40;
			break;
		case KeyEvent.KEYCODE_F7:
			scanCode = 0x41;
			break;
		case KeyEvent.KEYCODE_F8:
			scanCode = 0x42;
			break;
		case KeyEvent.KEYCODE_F9:
			scanCode = 0x43;
			break;
		case KeyEvent.KEYCODE_F10:
			scanCode = 0x44;
			break;
		case KeyEvent.KEYCODE_F11:
			scanCode = 0x57;
			break;
		case KeyEvent.KEYCODE_F12:
			scanCode = 0x58;
			break;
		case 10000:
			scanCode = 0x29;
			break;
		// The only value in this table with bit 128 set, so sendKeyCode and releaseKey send it as
		// 0x37 with 256 added to the flags.
		case 10018:
			scanCode = 0xB7;
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			scanCode = 0x48;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			scanCode = 0x50;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			scanCode = 0x4B;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			scanCode = 0x4D;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			scanCode = 0x1C;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_NUMPAD_9:
			scanCode = 0x49;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			scanCode = 0x51;
			break;
		case KeyEvent.KEYCODE_CLEAR:
			scanCode = 0x01;
			break;
		case KeyEvent.KEYCODE_ALT_LEFT:
			scanCode = 0x38;
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			scanCode = 0x64;
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			scanCode = 0x2A;
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			scanCode = 0x36;
			break;
		case KeyEvent.KEYCODE_TAB:
			scanCode = 0x0F;
			break;
		case KeyEvent.KEYCODE_SPACE:
			scanCode = 0x39;
			break;
		case KeyEvent.KEYCODE_DEL:
			scanCode = 0x0E;
			break;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			scanCode = 0x51;
			break;
		case KeyEvent.KEYCODE_NUM_LOCK:
			scanCode = 0x45;
			break;
		// Numpad keys share codes with navigation keys: numpad 0 and Insert both give 0x52, numpad
		// 7 and Home both give 0x47, and numpad dot and forward delete both give 0x53.
		case KeyEvent.KEYCODE_NUMPAD_0:
			scanCode = 0x52;
			break;
		case KeyEvent.KEYCODE_NUMPAD_1:
			scanCode = 0x4F;
			break;
		case KeyEvent.KEYCODE_NUMPAD_2:
			scanCode = 0x50;
			break;
		case KeyEvent.KEYCODE_NUMPAD_3:
			scanCode = 0x51;
			break;
		case KeyEvent.KEYCODE_NUMPAD_4:
			scanCode = 0x4B;
			break;
		case KeyEvent.KEYCODE_NUMPAD_5:
			scanCode = 0x4C;
			break;
		case KeyEvent.KEYCODE_NUMPAD_6:
			scanCode = 0x4D;
			break;
		case KeyEvent.KEYCODE_NUMPAD_7:
			scanCode = 0x47;
			break;
		case KeyEvent.KEYCODE_NUMPAD_8:
			scanCode = 0x48;
			break;
		case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
			scanCode = 0x35;
			break;
		case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
			scanCode = 0x37;
			break;
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
			scanCode = 0x4A;
			break;
		case KeyEvent.KEYCODE_NUMPAD_ADD:
			scanCode = 0x4E;
			break;
		case KeyEvent.KEYCODE_NUMPAD_DOT:
			scanCode = 0x53;
			break;
		case KeyEvent.KEYCODE_NUMPAD_COMMA:
			scanCode = 0x33;
			break;
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			scanCode = 0x1C;
			break;
		case KeyEvent.KEYCODE_NUMPAD_EQUALS:
			scanCode = 0x0D;
			break;
		default:
			scanCode = 0;
			break;
		}

		return scanCode;
	}

	@Override
	public final int mapCharCode(int code)
	{

		// The code is returned unchanged.
		return  code;
	}



	@Override
	public final void pressLeftButton(  int x,int y)
	{
        if (sender != null && isConnected())
        {
            // The move is queued before the press so the press lands at x, y; 36864 is 4096, the
            // release flag, plus the 0x8000 that sendMiddleButton adds for a press.
            moveCursorAt(x, y, 0);
        	InputCommand  cmd=new InputCommand(  this,1);
            // Every pointer command here uses mode 1 with message type 32769 and carries the
            // position in param1 and param2.
            cmd.messageType=32769;
            cmd.flags=36864;
            cmd.param1=x;
            cmd.param2=y;
            sender.enqueue( cmd);
        }
	}

	@Override
	public final void releaseLeftButton(int x, int y) {
		if (sender != null && isConnected())
		{
			InputCommand  cmd=new InputCommand(  this,1);
			cmd.messageType=32769;
			// Only the button flag is sent, with no move first.
			cmd.flags=4096;
			cmd.param1=x;
			cmd.param2=y;
			sender.enqueue( cmd);
		}
	}

	@Override
	public final void sendMiddleButton(boolean down, int x, int y) {
		if (sender != null && isConnected())
		{
			InputCommand  cmd=new InputCommand(  this,1);
			cmd.messageType=32769;
            // Press and release differ only by 0x8000, so a press sends 49152 and a release sends
            // 16384.
            cmd.flags=16384;
			if(down)
				cmd.flags|=  0x8000;
			cmd.param1=x;
			cmd.param2=y;
			sender.enqueue( cmd);
		}
	}

	@Override
	public final void pressRightButton(int x, int y)
	{
        if (sender != null && isConnected())
        {
            // The same order as pressLeftButton: a 2048 pointer event first, then flags 40960
            // (0xA000).
            moveCursorAt(x, y, 0);
        	InputCommand  cmd=new InputCommand(  this,1);
            cmd.messageType=32769;
            // 40960 is 8192, the flag releaseRightButton sends, plus 0x8000.
            cmd.flags=40960;
            cmd.param1=x;
            cmd.param2=y;
            sender.enqueue( cmd);
        }
	}

	@Override
	public final void releaseRightButton(int x, int y)
	{
		if (sender != null && isConnected())
        {
        	InputCommand  cmd=new InputCommand(  this,1);
    		cmd.messageType=32769;
    		cmd.flags=8192;
    		cmd.param1=x;
    		cmd.param2=y;
            sender.enqueue( cmd);
        }
	}

	/***
	 * Queues a pointer event at the given position; a mode of 2 uses flags 10240 instead of 2048.
	 */
	@Override
	public final void moveCursorAt(int x, int y, int mode)
	{

        // Any mode other than 2, including the 0 the press methods pass, gives a plain 2048 move.
        if (isConnected() && sender != null)
        {
            // 10240 is 2048 plus 8192, the flag releaseRightButton sends on its own.
            int flags = mode == 2 ? 10240 : 2048;

            InputCommand  cmd=new InputCommand(  this,1);
            cmd.messageType=32769;
            cmd.flags=flags;
            cmd.param1=x;
            cmd.param2=y;
            sender.enqueue( cmd);
        }
	}

	@Override
	protected final void onCleanup() {
		// renderer is still null if onRemoteReady never ran or failed before creating it.
		if (renderer != null) {
			renderer.dispose();
		}
		renderer = null;
	}

	@Override
	public final void handleScroll(boolean down, int x,
			int y) {
		if (sender != null && isConnected())
        {
			InputCommand  cmd=new InputCommand(  this,1);
    		cmd.messageType=32769;
            cmd.param1=x;
            cmd.param2=y;
    		// The down and up scroll flags differ only by 256: 33664 versus 33408.
    		if(down)
            	cmd.flags=33664;
    		else
            	cmd.flags=33408;
            sender.enqueue( cmd);
        }

	}

	@Override
	protected final boolean handleChar(char c) {
		if (isConnected() && sender!=null)
        {
			// Mode 2 commands carry a code point instead of a scancode or a position.
			InputCommand  cmd=new InputCommand(  this,2 );

            // codePointAt on a one-element array returns that char itself, so a lone surrogate
            // half is queued as its own value.
            char[] chars={c};
            int[] codePoints=new int[chars.length];
            for(int i=0;i<codePoints.length;i++){
                codePoints[i]=Character.codePointAt(chars,i);
            }
			cmd.codePoint=codePoints[0];
			sender.enqueue( cmd);
			// true tells the caller the char was consumed; false, when not connected, leaves it
			// unhandled.
			return true;
        }
		return false;

	}


	@Override
	final void applyArgs(String[] argsOut)
	{
		// Replaces the credentials loaded in onRemoteReady with the dialog's answers, then starts
		// the connection that onRemoteReady held back.
		settings.username=argsOut[0];
		settings.password=argsOut[1];
		settings.domain=argsOut[2];
		connectThread = new ConnectThread(this);
        connectThread.start();
	}

    public final void playDing()
    {

        // Plays sound 1 only while the view still has an activity.
        if(activity!=null)
            activity.playSound(1);

    }

}
