package app.codec.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

import app.codec.BinaryBuffer;

import app.codec.settings.ConnectionSettings;
import fs.handles.ChannelList;
import fs.handles.RailChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** The engine against xrdp on this machine (.ci/run starts it on port 3389). */
@RunWith(RobolectricTestRunner.class)
public class RdpSessionTest {

    /** Records the type of each capability set the engine writes. */
    @Implements(RdpSession.class)
    public static class CapRecorder {
        /**
         * Static so the shadow's static method can reach it; it is shared across connects, so each
         * use clears it first.
         */
        static final List<Integer> types = new ArrayList<>();

        @Implementation
        protected static void cap(BinaryBuffer b, int type, int len) {
            // Recorded before delegating, so the type is logged even if the real cap throws.
            types.add(type);
            // Calls the original static cap through the @Direct reflector; calling RdpSession.cap
            // here would re-enter this shadow and recurse.
            reflector(Caps.class).cap(b, type, len);
        }
    }

    @ForType(RdpSession.class)
    interface Caps {
        @Static @Direct void cap(BinaryBuffer b, int type, int len);
    }

    private static ConnectionSettings settings(boolean legacy, boolean compression) {
        ConnectionSettings s = new ConnectionSettings();
        s.server = "127.0.0.1";
        s.clientName = "test";
        s.legacy = legacy;
        s.compression = compression;
        return s;
    }

    /** Connects and polls until a bitmap update has been handled; returns the engine's encryption. */
    private static int connectAndDraw(ConnectionSettings s) throws Exception {
        final RdpSession session = new RdpSession(new ChannelList(), s);
        session.connect("", InetAddress.getByName(s.server), s.port, "", "", "", "");
        // The watchdog closes the session after 20 s, so a server that never sends a bitmap ends
        // the poll loop instead of hanging the test.
        Thread watchdog = new Thread() {
            public void run() {
                try {
                    Thread.sleep(20000);
                    session.close();
                } catch (InterruptedException e) {
                }
            }
        };
        // Daemon, so a watchdog still sleeping cannot keep the JVM alive after the tests.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            assertTrue(session.isConnected());
            // A one-element array lets pollStatus report back through its argument that a bitmap
            // update was handled.
            boolean[] flags = new boolean[1];
            // At most 200 polls; every poll must return 0, and the loop stops as soon as the flag
            // is set.
            for (int i = 0; i < 200 && !flags[0]; i++)
                assertEquals(0, session.pollStatus(flags));
            assertTrue("a bitmap update arrives", flags[0]);
        } finally {
            // The interrupt wakes the sleeping watchdog into its empty catch, so it exits without
            // calling close.
            watchdog.interrupt();
            // Runs even when an assert failed, so the server connection is not left open.
            session.close();
        }
        assertTrue(!session.isConnected());
        // The settings never set encryption; the engine fills it during connect, and the tests
        // expect 1 on the default path and 0 with legacy on.
        return s.encryption;
    }

    @Test
    public void defaultConnectUsesTlsAndDraws() throws Exception {
        assertEquals(1, connectAndDraw(settings(false, false)));
    }

    @Test
    public void legacyUsesStandardSecurity() throws Exception {
        assertEquals(0, connectAndDraw(settings(true, false)));
    }

    @Test
    public void bulkCompressionDecodes() throws Exception {
        assertEquals(1, connectAndDraw(settings(false, true)));
        // Compression is exercised on both security paths, each through a full connect and draw.
        assertEquals(0, connectAndDraw(settings(true, true)));
    }

    // RemoteApp: with a program the rail channel is registered and Confirm Active carries the
    // Remote Programs capability set (0x17); without one it does not.
    @Test
    @Config(shadows = CapRecorder.class)
    public void remoteProgramsCapabilityOnlyWithRailChannel() throws Exception {
        for (boolean program : new boolean[] {false, true}) {
            // The recorder list is static and shared by both passes, so it is cleared before each
            // one.
            CapRecorder.types.clear();
            ChannelList list = new ChannelList();
            if (program)
                list.addChannel(new RailChannel("notepad", false, null, "")); // as ConnectThread does
            RdpSession session = new RdpSession(list, settings(false, false));
            // No polling here: the assert relies only on capability sets written by the time
            // connect and close have run.
            session.connect("", InetAddress.getByName("127.0.0.1"), 3389, "", "", "", "");
            session.close();
            assertEquals(program, CapRecorder.types.contains(0x17));
        }
    }

    @Test
    public void hostThatDoesNotAnswerFails() throws Exception {
        // Binding port 0 gets a free port from the OS; closing it leaves that port with no
        // listener.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        try {
            new RdpSession(new ChannelList(), settings(false, false)).connect("", InetAddress.getByName("127.0.0.1"), port, "", "", "", "");
            // fail() throws AssertionError, which the IOException catch does not take, so a
            // connect that returns normally fails the test.
            fail();
        } catch (IOException expected) {
        }
    }
}
