/*
 * Drives the drdynvc manager through ChannelHarness: feed hands it a server packet, and count, get
 * and last read back the packets it sent. Dynamic channel headers are built by hand with le, and
 * AUDIO_INPUT is created as channel 7 with one-byte ids. Capture replies arrive from another
 * thread, so waitFor polls for them, while replies to plain requests are checked right after feed.
 */
package app.audio.input;

import static fs.handles.ChannelHarness.le;
import static fs.handles.ChannelHarness.u32;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.privitra.AudioCapture;
import fs.handles.ChannelHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** AUDIO_INPUT over drdynvc (MS-RDPEAI, MS-RDPEDYC): the microphone's samples reach the server. */
@RunWith(RobolectricTestRunner.class)
public class AudioInputChannelTest {

    private ChannelHarness server;

    private static byte[] format(int tag, int rate, int bits) {
        // Builds an 18-byte format record: tag, one channel, rate, bytes per second, block align,
        // bits, and a zero extra-size field. For example, 8000 Hz at 8 bits gives 8000 bytes per
        // second and a block align of 1.
        return le((short) tag, (short) 1, rate, rate * bits / 8, (short) (bits / 8), (short) bits, (short) 0);
    }

    /**
     * Polls up to 500 times, 10 ms apart, for the first sent packet whose byte 2 (the message type
     * after the command and channel bytes) matches. It returns the earliest such packet, not the
     * newest, and null on timeout.
     */
    private byte[] waitFor(int type) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            for (int i = 0; i < server.count(); i++) {
                if (server.get(i)[2] == type) {
                    return server.get(i);
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Closing every channel stops the capture. Clearing the source keeps this fake
            // microphone out of later tests.
            server.list.closeAll();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void fragmentedMessageAnsweredAsTheWholeOne() throws Exception {
        DynamicChannelManager drdynvc = new DynamicChannelManager();
        drdynvc.addChannel(new AudioInputChannel(new AudioCapture()));
        server = new ChannelHarness(drdynvc);
        server.feed(0, le((byte) 0x50, (byte) 0, (short) 3, new byte[8])); // capabilities
        server.feed(0, le((byte) 0x10, (byte) 7, "AUDIO_INPUT\0".getBytes("US-ASCII"))); // create
        server.feed(0, le((byte) 0x30, (byte) 7, (byte) 1, 0x01020304)); // version, whole
        byte[] whole = server.last();
        int count = server.count();
        // 0x24 is DataFirst with a two-byte length field. The total of 5 covers type 1 plus bytes
        // 04 03 here and 02 01 in the next Data, which rebuilds the version message that was sent
        // whole above.
        server.feed(0, le((byte) 0x24, (byte) 7, (short) 5, (byte) 1, (short) 0x0304)); // DataFirst, 5 bytes
        server.feed(0, le((byte) 0x30, (byte) 7, (short) 0x0102)); // Data, the rest
        assertEquals(count + 1, server.count());
        assertArrayEquals(whole, server.last());
        // 0x20 is DataFirst with a one-byte length, here already holding all 5 bytes, so the
        // message is answered at once.
        server.feed(0, le((byte) 0x20, (byte) 7, (byte) 5, (byte) 1, 0x01020304)); // DataFirst holding all 5
        assertEquals(count + 2, server.count());
        assertArrayEquals(whole, server.last());
    }

    @Test
    public void closeAnsweredWithItsOwnIdSize() throws Exception {
        server = new ChannelHarness(new DynamicChannelManager());
        // Id-size bits of 1 mean a two-byte channel id. The manager has no channels, yet it echoes
        // the close with the same id width.
        server.feed(0, le((byte) 0x41, (short) 0x0107)); // close, two-byte id
        assertArrayEquals(le((byte) 0x41, (short) 0x0107), server.last());
    }

    @Test
    public void capturedSamplesSentInTheChosenFormat() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Each 4-byte step writes sample 8 and then sample -8 (F8 FF) in little-endian
                // order. The 20 ms sleep paces the reads.
                for (int i = 0; i + 3 < len; i += 4) { // samples 8, -8, ...
                    b[off + i] = 8;
                    b[off + i + 2] = -8;
                    b[off + i + 3] = -1;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        DynamicChannelManager drdynvc = new DynamicChannelManager();
        drdynvc.addChannel(new AudioInputChannel(new AudioCapture())); // as ConnectThread does
        server = new ChannelHarness(drdynvc);

        server.feed(0, le((byte) 0x50, (byte) 0, (short) 3, new byte[8])); // capabilities, version 3
        server.feed(0, le((byte) 0x10, (byte) 7, "AUDIO_INPUT\0".getBytes("US-ASCII"))); // create
        assertEquals(0, u32(server.last(), 2));
        server.feed(0, le((byte) 0x30, (byte) 7, (byte) 1, 1)); // version
        // Message type 2 lists 3 formats; the size 9 + 54 is the 9-byte header plus three 18-byte
        // records.
        server.feed(0, le((byte) 0x30, (byte) 7, (byte) 2, 3, 9 + 54,
                format(2, 8000, 4), format(1, 8000, 16), format(6, 8000, 8))); // ADPCM, PCM, A-law
        byte[] offered = waitFor(2);
        // The first record starts at offset 11, after the 3 header bytes and two u32 fields, so
        // offset 29 is the second record's tag.
        assertEquals(2, u32(offered, 3)); // PCM and A-law
        assertEquals(6, offered[11 + 18] & 0xff); // A-law is our format 1

        // Type 3 asks for 80 frames per packet with initial format 1, an index into the reply's
        // list, where A-law is second.
        server.feed(0, le((byte) 0x30, (byte) 7, (byte) 3, 80, 1, format(6, 8000, 8))); // open at A-law
        assertEquals(1, u32(waitFor(7), 3)); // format 1 in use
        assertEquals(0, u32(waitFor(4), 3)); // opened
        byte[] data = waitFor(6);
        assertNotNull(data);
        // 80 frames become 80 A-law bytes after the 3-byte header. 0xD5 and 0x55 are the codes the
        // A-law codec test gives for 8 and -8.
        assertEquals(3 + 80, data.length); // 80 frames of 16-bit PCM as 80 A-law bytes
        assertEquals(0xD5, data[3] & 0xff); // +8
        assertEquals(0x55, data[4] & 0xff); // -8

        server.feed(0, le((byte) 0x40, (byte) 7)); // the server closes the channel; the capture stops
        assertArrayEquals(le((byte) 0x40, (byte) 7), server.last());
        // Closing again checks that an already closed channel tolerates it. Clearing server stops
        // tearDown from closing a third time.
        server.list.closeAll(); // and disconnecting closes it again
        server = null;
    }
}
