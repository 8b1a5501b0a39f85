/*
 * Feeds rdpsnd PDUs into AudioOutputChannel through ChannelHarness and checks both the replies the
 * channel sends and the PCM that reaches AudioTrack. ShadowAudioTrack calls the listener for every
 * write, so tracks and writes fill in step: index 0 holds the A-law wave and index 1 the GSM wave.
 * The single test runs the protocol in the order it needs: format negotiation, training, a
 * WaveInfo and Wave pair, a Wave2, then close. Each wave names a format by its index in the list
 * the channel sent back in the first step.
 */
package app.core.channels;

import static fs.handles.ChannelHarness.le;
import static fs.handles.ChannelHarness.u16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.media.AudioTrack;

import com.privitra.AudioPlayerFactory;
import fs.handles.ChannelHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** rdpsnd (MS-RDPEA): the server's waves reach an AudioTrack as 16-bit PCM. */
@RunWith(RobolectricTestRunner.class)
public class AudioOutputChannelTest {

    // one Microsoft GSM 6.10 block (two frames of a 440 Hz tone), made by libgsm through sox
    private static final String GSM_BLOCK = "08aea11a85c2f616427bd28a82ed1ccb6924776568447a2f61ab86e6035837db86d8"
            + "3dee517818402ab387f0ec1c96d01e427b371322fa8be84e360dd45b48ed21";

    /**
     * The track of each write, kept so the test can compare tracks and check that a replaced or
     * closed one was released.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final List<byte[]> writes = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        tracks.add(track);
        writes.add(data);
    };

    @Before
    public void setUp() {
        // Registered per test and removed in tearDown, because the shadow keeps listeners
        // statically and would otherwise keep feeding a finished test's lists.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /**
     * Builds the 4-byte PDU header (type, a zero byte, body length as u16) followed by the body;
     * pdu(6, a 4-byte body) starts 06 00 04 00.
     */
    private static byte[] pdu(int type, byte[] body) {
        return le((byte) type, (byte) 0, (short) body.length, body);
    }

    /**
     * Reads sample i as the u16 at byte 2*i; the short cast turns values above 32767 negative, so
     * -4304 compares correctly.
     */
    private static short sample(byte[] pcm, int i) {
        return (short) u16(pcm, 2 * i);
    }

    @Test
    public void wavesDecodedIntoAudioTrack() throws Exception {
        ChannelHarness server = new ChannelHarness(new AudioOutputChannel(new AudioPlayerFactory(), 6)); // as ConnectThread
        // Each format is tag, channels, sample rate, average bytes per second, block align, bits
        // per sample and extra size; only GSM has 2 extra bytes, its 320 samples per block.
        byte[] adpcm = le((short) 2, (short) 1, 8000, 4096, (short) 256, (short) 4, (short) 0);
        byte[] alaw = le((short) 6, (short) 1, 8000, 8000, (short) 1, (short) 8, (short) 0);
        byte[] gsm = le((short) 0x31, (short) 1, 8000, 1625, (short) 65, (short) 0, (short) 2, (short) 320);
        // Formats PDU listing the three formats, with the version 6 that decides the quality-mode
        // reply checked below.
        server.feed(0, pdu(7, le(0, 0, 0, (short) 0, (short) 3, (byte) 0, (short) 6, (byte) 0, adpcm, alaw, gsm)));
        byte[] ours = server.get(0);
        assertEquals(7, ours[0]);
        // Offset 4 skips the header; the format count sits 14 bytes into the body.
        assertEquals(2, u16(ours, 4 + 14)); // A-law and GSM; no ADPCM decoder
        // The first format starts 20 bytes into the body; an A-law entry is 2+2+4+4+2+2+2 = 18
        // bytes, so the GSM tag follows at 4+20+18.
        assertEquals(6, u16(ours, 4 + 20));
        assertEquals(0x31, u16(ours, 4 + 20 + 18));
        assertEquals(0x0C, server.last()[0]); // quality mode, the server being version 6

        server.feed(0, pdu(6, le((short) 0x1234, (short) 1024))); // training
        // The training reply echoes the timestamp and pack size in a 4-byte body.
        assertArrayEquals(le((byte) 6, (byte) 0, (short) 4, (short) 0x1234, (short) 1024), server.last());

        // WaveInfo holds the first 4 bytes; the Wave PDU's 4 pad bytes stand for them
        byte[] head = {(byte) 0xD5, 0x55, (byte) 0xD5, 0x55};
        // WaveInfo with timestamp 0x0100, format index 0 (A-law, first in the list the channel
        // returned) and block number 5, then 3 pad bytes and the 4 held data bytes.
        server.feed(0, le((byte) 2, (byte) 0, (short) (6 + 8), (short) 0x0100, (short) 0, (byte) 5, new byte[3], head));
        // The Wave PDU has no header; its leading 4 bytes are replaced, giving 6 A-law bytes in
        // all.
        server.feed(0, le(0, new byte[] {(byte) 0xD5, 0x55}));
        // Six A-law bytes become six 16-bit samples, written to the track as one buffer.
        assertArrayEquals(le((short) 8, (short) -8, (short) 8, (short) -8, (short) 8, (short) -8), writes.get(0));
        // Wave Confirm (type 5) echoes timestamp 0x0100 and block 5.
        assertArrayEquals(le((byte) 5, (byte) 0, (short) 4, (short) 0x0100, (byte) 5, (byte) 0), server.last());

        byte[] block = new byte[65];
        // Two hex digits per byte turn 130 characters into the 65-byte block.
        for (int i = 0; i < 65; i++) {
            block[i] = (byte) Integer.parseInt(GSM_BLOCK.substring(2 * i, 2 * i + 2), 16);
        }
        // Format index 1 selects GSM, the second entry of the list the channel sent back.
        server.feed(0, pdu(0x0D, le((short) 0x0200, (short) 1, (byte) 6, new byte[3], 0, block))); // Wave2, GSM
        byte[] pcm = writes.get(1);
        // 640 bytes are 320 samples of 2 bytes, two frames of 160.
        assertEquals(640, pcm.length);
        assertEquals(12544, sample(pcm, 2)); // libgsm's own decoding of the block
        assertEquals(15664, sample(pcm, 5));
        assertEquals(-11480, sample(pcm, 160));
        assertEquals(-4304, sample(pcm, 319));
        assertNotSame(tracks.get(0), tracks.get(1)); // a new track for the new format
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState()); // the old one released
        // Byte 6 of the confirm is the block number: 4 header bytes, then the 2-byte timestamp.
        assertEquals(6, server.last()[6]); // confirmed block 6

        server.feed(0, pdu(1, new byte[0])); // close
        // Close releases the track in use as well, not only a replaced one.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
    }
}
