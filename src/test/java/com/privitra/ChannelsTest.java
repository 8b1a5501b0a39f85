/*
 * Exercises ClipboardChannel and RailChannel by feeding server PDUs through ChannelHarness and
 * reading back what each channel sends, where last() is the newest send and get(count() - 2) the
 * one before it. The clipboard test covers both directions: server text landing on the device
 * clipboard, and device text sent on the server's request with each LF turned into CR LF. The rail
 * test checks that answering the server's handshake is followed at once by an execute order built
 * from the constructor's program and working folder.
 */
package com.privitra;

import static fs.handles.ChannelHarness.le;
import static fs.handles.ChannelHarness.u16;
import static fs.handles.ChannelHarness.u32;
import static fs.handles.ChannelHarness.utf16;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import fs.handles.ChannelHarness;
import fs.handles.RailChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** cliprdr (MS-RDPECLIP) and rail (MS-RDPERP) driven by the server's PDUs. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Test
    public void clipboardTakesServerTextAndSendsDeviceText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ChannelHarness server = new ChannelHarness(new ClipboardChannel(context));
        // Header is msgType, msgFlags and a 4-byte data length, here 0.
        server.feed(0, le((short) 1, (short) 0, 0)); // monitor ready
        assertEquals(2, u16(server.last(), 0)); // our format list
        assertEquals(1, u32(server.last(), 8)); // CF_TEXT
        // One long-format entry: format id 1 and a 32-byte zero name, 36 bytes in all.
        server.feed(0, le((short) 2, (short) 0, 36, 1, new byte[32])); // server offers CF_TEXT
        // The format list response is sent before the data request, so it is second to last.
        assertEquals(3, u16(server.get(server.count() - 2), 0)); // format list response
        byte[] request = server.last();
        assertEquals(4, u16(request, 0)); // data request for
        assertEquals(1, u32(request, 8)); // CF_TEXT
        // Data response with flags 1 and 6 bytes, "hello" plus a NUL that does not reach the
        // clipboard.
        server.feed(0, le((short) 5, (short) 1, 6, "hello\0".getBytes("US-ASCII")));
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("hello", clipboard.getText().toString());

        clipboard.setText("a\nb");
        // The data request's body is the 4-byte format id.
        server.feed(0, le((short) 4, (short) 0, 4, 1)); // server asks for CF_TEXT
        byte[] response = server.last();
        assertEquals(5, u16(response, 0));
        // Length 5: "a\nb" is 3 characters, the newline gains a CR and a NUL ends it.
        assertEquals(5, u32(response, 4));
        assertEquals("a\r\nb\0", new String(response, 8, 5, "US-ASCII"));
    }

    @Test
    public void railSendsExecuteAfterHandshake() throws Exception {
        // as ConnectThread registers it for an entry naming a program and a folder
        ChannelHarness server = new ChannelHarness(new RailChannel("notepad.exe", false, null, "C:\\Temp"));
        // Handshake whose body is a 4-byte build number, 8 bytes with the header.
        server.feed(0, le((short) 5, (short) 8, 7601)); // handshake
        assertEquals(5, u16(server.get(server.count() - 2), 0)); // our handshake
        byte[] exec = server.last();
        assertEquals(1, u16(exec, 0)); // TS_RAIL_ORDER_EXEC
        // The order length covers the whole PDU, header included.
        assertEquals(exec.length, u16(exec, 2));
        // The lengths at 6, 8 and 10 size the program, folder and argument strings, which follow
        // one another from offset 12.
        int exe = u16(exec, 6), dir = u16(exec, 8);
        assertEquals("notepad.exe", utf16(exec, 12, exe));
        assertEquals("C:\\Temp", utf16(exec, 12 + exe, dir)); // WorkingDir
        assertEquals(0, u16(exec, 10)); // no arguments
    }
}
