package com.privitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fs.handles.ChannelHarness.le;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.codec.session.RdpSession;
import app.codec.settings.ConnectionSettings;
import com.privitra.serversmanager.R;
import com.privitra.serversmanager.ServerEdit;
import com.privitra.serversmanager.ServersDatabase;
import fs.handles.ChannelHarness;
import fs.handles.ChannelList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The remote session as a user runs it: RemoteActivity on the extras path, against xrdp on this
 * machine (127.0.0.1:3389) where a test needs a connection. What the app sends is recorded on its
 * way into the real connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteSessionTest.SendRecorder.class)
public class RemoteSessionTest {

    /** Records each send, then lets the real connection send it. */
    @Implements(RdpSession.class)
    public static class SendRecorder {
        /**
         * Synchronized because sends are added from threads other than the test's; iterating still
         * needs the explicit lock taken in recorded().
         */
        static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The RdpSession this shadow stands in for, used to call through to its original methods.
         */
        @RealObject RdpSession real;

        @Implementation
        protected void sendScancode(int flags, int code) {
            sent.add("k" + flags + ":" + code);
            // @Direct runs the original method on real without passing through this shadow again.
            reflector(Sends.class, real).sendScancode(flags, code);
        }

        @Implementation
        protected void sendInput(int type, int flags, int x, int y) {
            // Flags are logged in hex, so a left press with 0x9000 reads "m9000:100,100"; scancode
            // flags are decimal, so 0xC000 reads "k49152:30".
            sent.add("m" + Integer.toHexString(flags) + ":" + x + "," + y);
            reflector(Sends.class, real).sendInput(type, flags, x, y);
        }

        @Implementation
        protected void send(int codePoint) throws java.io.IOException {
            sent.add("u" + codePoint);
            reflector(Sends.class, real).send(codePoint);
        }
    }

    @ForType(RdpSession.class)
    interface Sends {
        @Direct void sendScancode(int flags, int code);
        @Direct void sendInput(int type, int flags, int x, int y);
        @Direct void send(int codePoint) throws java.io.IOException;
    }

    private ActivityController<RemoteActivity> controller;

    @Before
    @After
    public void fresh() throws Exception {
        // The singleton lives in a static field, which outlasts each test; closing and clearing it
        // before and after every test gives each one a fresh database.
        Field f = ServersDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((ServersDatabase) f.get(null)).close();
        f.set(null, null);
        SendRecorder.sent.clear();
    }

    @After
    public void close() {
        // Tests that tear the activity down themselves set controller to null, so it is not
        // destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The extras ServersList's password path passes. */
    private static Intent extras(String port, int options) {
        // All credential extras are empty; tests pass options 0x100 where a LoginDialog must keep
        // the connection from starting, as loginDialogValuesStartTheConnection shows.
        return new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
                .putExtra("server", "127.0.0.1").putExtra("port", port)
                .putExtra("user", "").putExtra("password", "").putExtra("domain", "")
                .putExtra("color", 16).putExtra("options", options).putExtra("keyboard", 0x409)
                .putExtra("width", "800").putExtra("height", "600");
    }

    private RemoteActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so the
        // connection attempt begins here.
        controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
        return controller.get();
    }

    private static RdpView view(RemoteActivity a) {
        return (RdpView) a.remoteView;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit; each idles the main looper so posted UI work
        // such as dismissing dialogs and showing toasts runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle and check after the loop, so work posted during the last sleep counts and
        // a timeout fails the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Connects to xrdp and waits until input can flow. */
    private RemoteActivity connected() throws InterruptedException {
        RemoteActivity a = start(extras("3389", 0));
        RdpView v = view(a);
        // The sender must exist too, since key and touch input reaches the connection through it.
        await(() -> v.sender != null && v.connection != null && v.connection.isConnected());
        return a;
    }

    /** The sends recorded since the last call that match, in order, waiting for count of them. */
    private static List<String> recorded(Predicate<String> match, int count) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // Waits up to 100 x 50 ms = 5 s for count matches; the lock guards the iteration against
        // concurrent adds.
        for (int i = 0; i < 100; i++) {
            out.clear();
            synchronized (SendRecorder.sent) {
                for (String s : SendRecorder.sent) if (match.test(s)) out.add(s);
            }
            if (out.size() >= count) break;
            Thread.sleep(50);
        }
        // The whole log is cleared, non-matching sends too; the list returned may hold fewer than
        // count, leaving the caller's assertEquals to report it.
        SendRecorder.sent.clear();
        return out;
    }

    private static List<String> sends(String prefix, int count) throws InterruptedException {
        return recorded(s -> s.startsWith(prefix), count);
    }

    /** The mouse button events sent, without the plain pointer moves (0x800). */
    private static List<String> clicks(int count) throws InterruptedException {
        return recorded(s -> s.startsWith("m") && !s.startsWith("m800:"), count);
    }

    private static void touch(AbstractRemoteView v, int action, float x, float y) {
        // Down time and event time are the same, with no meta state.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        // Recycled after delivery, since obtain takes the event from a pool.
        e.recycle();
    }

    // The progress dialog goes away once connected; the TLS notice is shown.
    @Test
    public void connectsWithProgressThenTlsNotice() throws Exception {
        RemoteActivity a = start(extras("3389", 0));
        // Right after setup the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());
        // The notice arrives as a toast once the dialog has closed.
        await(() -> "We are using TLS(SSL) encryption on this connection.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    // Credentials required and missing: LoginDialog asks, its values start the connection.
    @Test
    public void loginDialogValuesStartTheConnection() throws Exception {
        // With options 0x100 and an empty user, nothing connects until the login dialog is
        // confirmed.
        RemoteActivity a = start(extras("3389", 0x100));
        RdpView v = view(a);
        assertNull(v.connection);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        ((EditText) login.findViewById(R.id.user_edit)).setText("alice");
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
        ((EditText) login.findViewById(R.id.domain_edit)).setText("lab");
        login.findViewById(R.id.button_confirm).performClick();
        assertFalse(login.isShowing());
        // The dialog's fields are copied into the view's settings before the connection starts.
        assertEquals(Arrays.asList("alice", "secret", "lab"),
                Arrays.asList(v.settings.username, v.settings.password, v.settings.domain));
        await(() -> v.connection != null && v.connection.isConnected());
    }

    // A server that does not answer: the error is shown, reconnecting per the preferences,
    // and the last failure ends the activity.
    @Test
    public void errorsShownAndReconnectPerPreferences() throws Exception {
        // One reconnect attempt with no delay between attempts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("reconnect_pref", true).putString("reconn_times_pref", "1")
                .putString("reconn_every_pref", "0").commit();
        // Connecting to port 1 is the failing case here.
        RemoteActivity a = start(extras("1", 0));
        await(a::isFinishing);
        // Two toasts: the first failure with the reconnect suffix, then the final error.
        assertEquals(2, ShadowToast.shownToastCount());
        String last = ShadowToast.getTextOfLatestToast();
        assertTrue(last.length() > 0);
        // The first toast is the final error text plus the suffix, so both attempts failed the
        // same way.
        assertTrue(ShadowToast.showedToast(last + "\n\n Reconnecting...."));
    }

    // With reconnect on, Disconnect ends the session: during the wait between attempts,
    // and when the poll loop ends (disconnect() clears running) on a server update.
    @Test
    public void disconnectEndsReconnecting() throws Exception {
        // A delay of "10" leaves a wait after the first failure, during which the disconnect is
        // issued.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("reconnect_pref", true).putString("reconn_times_pref", "1")
                .putString("reconn_every_pref", "10").commit();
        RemoteActivity a = start(extras("1", 0));
        // Exactly one toast means the first attempt has failed and the thread is waiting before
        // the next.
        await(() -> ShadowToast.shownToastCount() == 1);
        Thread t = ReflectionHelpers.getField(view(a), "connectThread");
        // Item 25 is the menu disconnect; screenshotHelpAndDisconnect shows it finishing the
        // activity.
        a.onOptionsItemSelected(new RoboMenuItem(25));
        controller.pause().stop().destroy();
        // Nulled so close() does not destroy the activity again.
        controller = null;
        t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one toast after the thread ended, so the pending reconnect was dropped.
        assertEquals(1, ShadowToast.shownToastCount());

        // The second half needs a live session, reached without delay.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("reconn_every_pref", "0").commit();
        RdpView v = view(connected());
        t = ReflectionHelpers.getField(v, "connectThread");
        RdpSession c = v.connection;
        // Clearing running does not stop the thread by itself; it takes effect when the poll loop
        // next returns, which the server update the keys trigger causes.
        ReflectionHelpers.setField(t, "running", false);
        c.sendScancode(0, 30); // typed into xrdp's login box: it sends a screen update
        c.sendScancode(0xC000, 30);
        t.join(5000);
        assertFalse(t.isAlive());
        // The connection was not replaced, so no reconnect followed the loop ending.
        assertTrue(v.connection == c);
    }

    // The options stored by ServerEdit come out as the settings ConnectThread reads.
    @Test
    public void serverEditOptionsBecomeSettings() {
        // A new entry; rowId is read after destroy, once the entry has been stored.
        ActivityController<ServerEdit> c = Robolectric.buildActivity(ServerEdit.class).setup();
        ServerEdit e = c.get();
        ((EditText) e.findViewById(R.id.title)).setText("lab");
        ((EditText) e.findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) e.findViewById(R.id.resolution)).setText("800x600");
        // Toggling turns clipboard, disk and recording on and turns compression off.
        for (int id : new int[] {R.id.clipboard, R.id.sdcard, R.id.record, R.id.compress})
            ((CheckBox) e.findViewById(id)).toggle(); // compression is on for a new entry
        ((Spinner) e.findViewById(R.id.spinnerEncrypt)).setSelection(1); // credentials asked
        ((Spinner) e.findViewById(R.id.effect)).setSelection(1);
        c.pause().stop().destroy();
        long id = ReflectionHelpers.getField(e, "rowId");

        // Started with only the row id, so the settings come from the stored entry rather than
        // extras.
        RdpView v = view(start(new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("id", id)));
        ConnectionSettings s = v.settings;
        assertEquals("127.0.0.1:3389", s.server + ":" + s.port);
        // requireCredentials comes from spinner index 1.
        assertTrue(s.clipboard && s.diskRedirect && s.needAudioInput && s.requireCredentials);
        assertFalse(s.compression || s.legacy || s.consoleSession);
        assertEquals(app.codec.RdpDefaults.performanceFlags, s.performanceFlags); // as from extras
    }

    // Hardware key, soft keyboard, PC keys latch and the shortcut dialog reach the
    // connection as scancode/unicode events through EventDispatchThread.
    @Test
    public void keysReachTheConnection() throws Exception {
        RemoteActivity a = connected();
        RdpView v = view(a);
        v.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        v.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // KEYCODE_A becomes scancode 30; the release carries flags 0xC000, logged in decimal as
        // 49152.
        assertEquals(Arrays.asList("k0:30", "k49152:30"), sends("k", 2));

        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        // é is U+00E9, sent as code point 233 rather than as a scancode.
        ic.commitText("\u00e9", 1);
        assertEquals(Arrays.asList("u233"), sends("u", 1));
        // An unspecified editor action is sent as Enter, scancode 28.
        ic.performEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        assertEquals(Arrays.asList("k0:28", "k49152:28"), sends("k", 2));

        // Ctrl latched on the PC keys row, then Esc: Ctrl wraps the key
        a.findViewById(R.id.pcCtrl).performClick();
        a.findViewById(R.id.pcEsc).performClick();
        a.findViewById(R.id.pcCtrl).performClick();
        assertEquals(Arrays.asList("k0:29", "k0:1", "k49152:1", "k49152:29"), sends("k", 4));

        // Dialog 3 lists the key shortcuts.
        a.showDialog(3);
        AlertDialog keys = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CONTROL+ALT+DELETE", keys.getListView().getAdapter().getItem(0));
        shadowOf(keys).clickOnItem(0);
        // Ctrl 29, Alt 56 and Delete 83 are pressed in that order and released in reverse.
        assertEquals(Arrays.asList("k0:29", "k0:56", "k0:83", "k49152:83", "k49152:56", "k49152:29"),
                sends("k", 6));
    }

    // A soft-keyboard delete presses Backspace, then releases it.
    @Test
    public void softKeyboardDeletePressesThenReleases() throws Exception {
        InputConnection ic = view(connected()).onCreateInputConnection(new EditorInfo());
        // Deletes one character before the cursor.
        ic.deleteSurroundingText(1, 0);
        assertEquals(Arrays.asList("k0:14", "k49152:14"), sends("k", 2));
    }

    // Tap = left click, long press = right click.
    @Test
    public void tapIsLeftClickLongPressIsRightClick() throws Exception {
        RdpView v = view(connected());
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_UP, 100, 100);
        // A press adds 0x8000 to the button flag: 0x9000 is left down, 0x1000 left up, both at the
        // touch point.
        assertEquals(Arrays.asList("m9000:100,100", "m1000:100,100"), clicks(2));
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding for 600 ms makes the touch a long press.
        Thread.sleep(600);
        touch(v, MotionEvent.ACTION_UP, 100, 100);
        // The long press uses the 0x2000 button, again 0x8000 higher on the press.
        assertEquals(Arrays.asList("ma000:100,100", "m2000:100,100"), clicks(2));
    }

    // A short Shift+D-pad center clicks at the remote pointer, also when zoomed.
    @Test
    public void shiftedDpadCenterClicksAtTheRemotePointer() throws Exception {
        RemoteActivity a = connected();
        RdpView v = view(a);
        // Zoomed in so view coordinates and remote coordinates differ.
        a.findViewById(R.id.zoomIn).performClick();
        touch(v, MotionEvent.ACTION_DOWN, 100, 100); // a tap puts the pointer there
        touch(v, MotionEvent.ACTION_UP, 100, 100);
        // Drains the tap's own clicks, so the next call sees only the D-pad's.
        clicks(2);
        String at = v.cursorRemoteX() + "," + v.cursorRemoteY();
        // device 5: a phone's keypad, no alphabetic keyboard
        ReflectionHelpers.setStaticField(AbstractRemoteView.class, "keyCharacterMap", KeyCharacterMap.load(0));
        ReflectionHelpers.setStaticField(AbstractRemoteView.class, "keyMapDeviceId", 5);
        ReflectionHelpers.setStaticField(AbstractRemoteView.class, "fullKeyboard", false);
        // Both events carry META_SHIFT_ON and device 5, and go through dispatchKeyEvent as a key
        // from that device would.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            v.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_CENTER, 0, KeyEvent.META_SHIFT_ON, 5, 0));
        assertEquals(Arrays.asList("m9000:" + at, "m1000:" + at), clicks(2));
    }

    // Direct touch (use_mouse): a drag presses where it first moves, follows the finger
    // and releases where it ends.
    @Test
    public void directTouchDragsFromTouchToRelease() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_mouse", true).commit();
        RemoteActivity a = start(extras("3389", 0).putExtra("width", "160").putExtra("height", "120"));
        RdpView v = view(a);
        // A 160x120 desktop is requested for this session.
        await(() -> v.sender != null && v.connection.isConnected());
        touch(v, MotionEvent.ACTION_DOWN, 10, 20);
        touch(v, MotionEvent.ACTION_MOVE, 30, 40);
        touch(v, MotionEvent.ACTION_MOVE, 50, 60);
        touch(v, MotionEvent.ACTION_UP, 50, 60);
        // The press is sent at the first move point (30,40), not at the down point, and the
        // release at the last point; clicks() drops the moves between.
        assertEquals(Arrays.asList("m9000:30,40", "m1000:50,60"), clicks(2));
    }

    // The floating control pad (menu "mouse") takes a touch, then returns to idle after
    // its timer.
    @Test
    public void controlPadReturnsToIdleAfterItsTimer() throws Exception {
        // No session is up here, so remote input is enabled by hand.
        RemoteActivity a = start(extras("3389", 0x100));
        RdpView v = view(a);
        v.setRemoteEnabled(true);
        // Item 102 shows the control pad, which starts in state 2, idle.
        a.onOptionsItemSelected(new RoboMenuItem(102));
        FloatingToolbar pad = ReflectionHelpers.getField(v, "controlPad");
        assertEquals(2, pad.state);
        // 120 pixels in from the pad's corner hits its central button.
        float x = pad.getX() + 120, y = pad.getY() + 120; // the central button
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // A tap puts the pad into state 7, which its timer later ends.
        assertEquals(7, pad.state);
        touch(v, MotionEvent.ACTION_DOWN, x, y); // pressed again before the timer: idle
        assertEquals(2, pad.state);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // await runs the main looper, letting the pad's timer fire; the pad must be back in idle.
        await(() -> pad.state == 2);
    }

    // Zoom in, out, 1x, fit, pan and scroll lock.
    @Test
    public void zoomPanAndScrollLock() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("click_snd", true).commit();
        RemoteActivity a = start(extras("3389", 0x100));
        RdpView v = view(a);
        v.setRemoteEnabled(true);
        TouchZoomMatrix m = ReflectionHelpers.getField(v, "matrix");
        a.findViewById(R.id.zoomIn).performClick();
        // One zoom-in step from 1 gives 1.1; zoom out then gives 0.99, which is 1.1 x 0.9.
        assertEquals(1.1f, m.getScaleX(), 1e-4);
        a.findViewById(R.id.zoomOut).performClick();
        assertEquals(0.99f, m.getScaleX(), 1e-4);
        a.findViewById(R.id.zoom1x).performClick();
        assertEquals(1f, m.getScaleX(), 1e-4);
        a.findViewById(R.id.zoomFit).performClick();
        // Fit scales the 800-pixel desktop width to the view's width.
        assertEquals(v.getWidth() / 800f, m.getScaleX(), 1e-4);
        // a quick drag pans the screen
        a.findViewById(R.id.zoom1x).performClick();
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 60, 70);
        // At 1x, moving from 100,100 to 60,70 shifts the translation by -40 and -30.
        assertEquals(-40f, m.getTransX(), 1e-4);
        assertEquals(-30f, m.getTransY(), 1e-4);
        touch(v, MotionEvent.ACTION_UP, 60, 70);

        RoboMenuItem lock = new RoboMenuItem(103);
        // A relative check: whatever the start, one selection flips the lock and the title then
        // offers the opposite action.
        boolean before = v.isScrollLocked();
        a.onOptionsItemSelected(lock);
        assertEquals(!before, v.isScrollLocked());
        assertEquals(a.getString(v.isScrollLocked() ? R.string.unlockscr : R.string.lockscr), lock.getTitle());
    }

    // Save screenshots (remote/remoteN.jpg), help dialog, disconnect.
    @Test
    public void screenshotHelpAndDisconnect() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RemoteActivity a = start(extras("3389", 0x100));
        File dir = new File(Environment.getExternalStorageDirectory(), "remote");
        // Two saves are numbered 1 and 2 in the "remote" folder.
        a.onOptionsItemSelected(new RoboMenuItem(18));
        a.onOptionsItemSelected(new RoboMenuItem(18));
        File second = new File(dir, "remote2.jpg");
        assertTrue(new File(dir, "remote1.jpg").length() > 0);
        // The toast names the newest file's full path.
        assertEquals(a.getString(R.string.save_screen_ok) + second.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        a.onOptionsItemSelected(new RoboMenuItem(19));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertTrue(shadowOf(help).getTitle().toString().startsWith("Remote Desktop Enterprise"));

        a.onOptionsItemSelected(new RoboMenuItem(25));
        assertTrue(a.isFinishing());
    }

    // Without external storage, saving the screen says so and writes nothing.
    @Test
    public void screenshotWithoutStorageSaysSo() {
        // With storage unmounted the save must stop before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RemoteActivity a = start(extras("3389", 0x100));
        a.onOptionsItemSelected(new RoboMenuItem(18));
        assertEquals("Saving the screen failed. External storage is not ready.", ShadowToast.getTextOfLatestToast());
        // Checks a relative path in the working directory, not inside the storage folder.
        assertFalse(new File("remote1.jpg").exists());
    }

    // Disconnect releases the sound and microphone devices the session's channels opened.
    @Test
    public void disconnectReleasesSoundAndMicrophone() throws Exception {
        // The microphone source returns no bytes, so capture runs without real input.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                return 0; // silence
            }
        });
        RemoteActivity a = start(extras("3389", 0x48)); // sound on this device, microphone
        RdpView v = view(a);
        await(() -> v.connection != null && v.connection.isConnected());
        // Wraps the live session's channel list, so server PDUs can be fed straight into its
        // channels.
        ChannelHarness server = new ChannelHarness((ChannelList) ReflectionHelpers.getField(v.connection, "channels"));
        byte[] alaw = le((short) 6, (short) 1, 8000, 8000, (short) 1, (short) 8, (short) 0);
        // Body length 38 is 4+4+4+2+2+1+2+1 = 20 header fields plus the 18-byte A-law format; the
        // Wave2 after it carries two A-law bytes, which makes the player open its track.
        server.feed(0, le((byte) 7, (byte) 0, (short) 38, 0, 0, 0, (short) 0, (short) 1, (byte) 0, (short) 6, (byte) 0, alaw));
        server.feed(0, le((byte) 0x0D, (byte) 0, (short) 14, (short) 0, (short) 0, (byte) 1, new byte[3], 0, (short) 0x55D5));
        // The AudioTrack is read from the player inside channel 0.
        AudioTrack track = ReflectionHelpers.getField(ReflectionHelpers.getField(server.list.getChannel(0), "player"), "track");
        // Channel 1 is given the messages that create a channel named AUDIO_INPUT with id 7 and
        // pass it the A-law format; the assert below then finds its capture device recording.
        server.feed(1, le((byte) 0x50, (byte) 0, (short) 3, new byte[8]));
        server.feed(1, le((byte) 0x10, (byte) 7, "AUDIO_INPUT\0".getBytes("US-ASCII")));
        server.feed(1, le((byte) 0x30, (byte) 7, (byte) 2, 1, 9 + 18, alaw));
        server.feed(1, le((byte) 0x30, (byte) 7, (byte) 3, 80, 0, alaw));
        AudioCapture mic = ReflectionHelpers.getField(
                ((java.util.List<?>) ReflectionHelpers.getField(server.list.getChannel(1), "channels")).get(0), "captureDevice");
        assertTrue(track.getState() == AudioTrack.STATE_INITIALIZED && mic.recorder != null);
        a.onOptionsItemSelected(new RoboMenuItem(25));
        controller.pause().stop().destroy();
        controller = null;
        // Release happens off the test thread, so await polls until the track is uninitialized and
        // the recorder cleared.
        await(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED && mic.recorder == null);
    }

    // A licence is kept per server, and the store is the one the engine is given.
    @Test
    public void licenceKeptPerServer() {
        RemoteActivity a = start(extras("3389", 0x100));
        // Licences are stored and fetched by host name; a host never stored gives null.
        a.put("host1", new byte[] {1, 2, 3});
        assertEquals("[1, 2, 3]", Arrays.toString(a.get("host1")));
        assertNull(a.get("host2"));
        // The view's store is the activity object itself, not a copy.
        assertTrue(view(a).licenceStore == a);
    }

    // A connected session runs NativeInputThread: the events of its root shell's tool
    // (stubs/toolbox as /system/bin/toolbox, fed through /tmp/micekb) reach the connection, and
    // disconnecting ends it and the event dispatcher.
    @Test
    public void nativeInputRunsWithTheSessionAndEndsOnDisconnect() throws Exception {
        RemoteActivity a = connected();
        RdpView v = view(a);
        await(() -> v.nativeInput != null);
        List<String> keys = new ArrayList<>();
        // Lines are written up to 6 times, since writes made before the tool reads the file can be
        // missed; each round waits up to 5 s for two key sends.
        for (int i = 0; i < 6 && !keys.contains("k49152:30"); i++) { // until the tool listens
            Files.write(Paths.get("/tmp/micekb"), "1 30 1\n1 30 0\n".getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            keys.addAll(sends("k", 2));
        }
        // Only the last two sends are checked, since early rounds may have left partial pairs.
        assertEquals(Arrays.asList("k0:30", "k49152:30"), keys.subList(keys.size() - 2, keys.size()));
        NativeInputThread display = v.nativeInput;
        EventDispatchThread sender = v.sender;
        a.onOptionsItemSelected(new RoboMenuItem(25));
        controller.pause().stop().destroy();
        controller = null;
        // Both threads must end within 2 s of the disconnect.
        display.join(2000);
        assertFalse(display.isAlive());
        sender.join(2000);
        assertFalse(sender.isAlive());
    }
}
