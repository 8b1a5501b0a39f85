/*
 * Implements the client side of the rdpsnd virtual channel. handlePacket reads the 4-byte PDU
 * header and dispatches by type. A formats PDU rebuilds the formats array, and each wave names its
 * format by an index into that array; play uses it to open a player and decoder lazily and
 * rebuilds them when the index changes. A WaveInfo PDU only records its fields and sets
 * waveExpected, so the next packet is taken as raw wave data, not parsed as a header. Every wave
 * played is confirmed with its timestamp and block number.
 */
package app.core.channels;

import app.audio.codec.AudioEncoder;
import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;
import app.core.codec.audio.PlayerFactory;
import app.transport.error.ChannelException;
import fs.handles.BaseChannel;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The rdpsnd channel (MS-RDPEA): offers the server's formats this side can play, answers
 * training, plays each wave through a player from the factory and confirms it.
 */
public final class AudioOutputChannel extends BaseChannel {

    /**
     * The version this side reports in its formats reply; the server's own version decides whether
     * the quality-mode PDU is sent.
     */
    private static final int VERSION = 8;

    private PlayerFactory factory;
    private int bufferSize;
    private AudioFormat[] formats = new AudioFormat[0];

    private AudioOutput player;
    private AudioEncoder decoder;
    /**
     * -1 means no player is open; otherwise the format index the current player and decoder were
     * built for.
     */
    private int playerFormat = -1;
    /**
     * -1 until the server sends a volume; after that it is applied again to each new player.
     */
    private int volume = -1;

    // a WaveInfo PDU waits for the Wave PDU holding the rest of its data
    private boolean waveExpected;
    private int waveTimeStamp;
    private int waveFormat;
    private int waveBlock;
    private int waveSize;
    private byte[] waveHead = new byte[4];

    public AudioOutputChannel(PlayerFactory factory, int bufferSize) {
        this.factory = factory;
        this.bufferSize = bufferSize;
    }

    @Override
    public String getName() {
        return "rdpsnd";
    }

    @Override
    public int getOptions() {
        return 0xC0000000; // initialized, encrypted as RDP data is
    }

    @Override
    public void close() {
        closePlayer();
    }

    @Override
    public void handlePacket(BinaryBuffer packet) throws CodecException, ChannelException, IOException {
        // A Wave PDU has no header to parse: its bytes are taken whole, capped at what the packet
        // holds, and its first 4 pad bytes are replaced by the 4 data bytes the WaveInfo carried.
        if (waveExpected) {
            waveExpected = false;
            byte[] data = packet.takeBytes(Math.min(waveSize, packet.getLimit() - packet.getPosition()));
            System.arraycopy(waveHead, 0, data, 0, Math.min(4, data.length));
            play(waveFormat, data, data.length);
            sendWaveConfirm(waveTimeStamp, waveBlock);
            return;
        }
        int type = packet.getUnsignedByte();
        packet.skip(1);
        int bodySize = packet.getShortLE();
        switch (type) {
            case 0x07: // SNDC_FORMATS
                handleFormats(packet);
                break;
            case 0x06: { // SNDC_TRAINING
                int timeStamp = packet.getShortLE();
                int packSize = packet.getShortLE();
                BinaryBuffer reply = header(0x06, 4);
                reply.putShortLE(timeStamp);
                reply.putShortLE(packSize);
                reply.mark();
                sendChunks(reply);
                break;
            }
            case 0x02: // SNDC_WAVE: WaveInfo, the first 4 data bytes; the Wave PDU follows
                waveTimeStamp = packet.getShortLE();
                waveFormat = packet.getShortLE();
                waveBlock = packet.getUnsignedByte();
                packet.skip(3);
                packet.readInto(waveHead);
                // The WaveInfo body holds 12 bytes, 4 of them wave data, so bodySize 1028 makes
                // the next packet supply 1020 bytes, whose first 4 are then overwritten with
                // waveHead.
                waveSize = bodySize - 8;
                waveExpected = true;
                break;
            case 0x0D: { // SNDC_WAVE2: the whole wave in one PDU
                int timeStamp = packet.getShortLE();
                int format = packet.getShortLE();
                int block = packet.getUnsignedByte();
                packet.skip(3 + 4);
                // 12 body bytes come before the data here (timestamp, format, block, 3 pad, 4 more
                // skipped), so bodySize 1012 yields 1000 wave bytes.
                byte[] data = packet.takeBytes(bodySize - 12);
                play(format, data, data.length);
                sendWaveConfirm(timeStamp, block);
                break;
            }
            case 0x03: // SNDC_SETVOLUME: left in the low word, right in the high word
                volume = packet.getIntLE();
                if (player != null) {
                    // Example: 0x4000FFFF sets left to 0xFFFF and right to 0x4000.
                    player.setVolume(volume & 0xffff, volume >>> 16);
                }
                break;
            case 0x01: // SNDC_CLOSE
                closePlayer();
                break;
            default:
                logger.warn("rdpsnd: unhandled PDU type=" + type);
        }
    }

    private void handleFormats(BinaryBuffer packet) throws CodecException, ChannelException {
        packet.skip(4 + 4 + 4 + 2); // flags, volume, pitch, datagram port
        int count = packet.getShortLE();
        packet.skip(1); // last block confirmed
        int serverVersion = packet.getShortLE();
        packet.skip(1);
        ArrayList list = new ArrayList();
        int length = 0;
        for (int i = 0; i < count; i++) {
            AudioFormat fmt = AudioFormat.read(packet);
            // Only formats this side can decode are kept, and play indexes this filtered array by
            // the wave's format number.
            if (AudioEncoder.isSupported(fmt, true)) {
                fmt.supported = true;
                list.add(fmt);
                // Each format is written as 18 fixed bytes plus cbSize extra bytes; with the
                // 20-byte fixed part this sizes the reply exactly, so two formats with cbSize 0
                // give a 56-byte body.
                length += 18 + fmt.cbSize;
            }
        }
        formats = (AudioFormat[]) list.toArray(new AudioFormat[list.size()]);

        BinaryBuffer reply = header(0x07, 20 + length);
        reply.putIntLE(0x3); // TSSNDCAPS_ALIVE | TSSNDCAPS_VOLUME
        reply.putIntLE(0xffffffff);
        reply.putIntLE(0);
        reply.putShortLE(0);
        reply.putShortLE(formats.length);
        reply.putByte(0);
        reply.putShortLE(VERSION);
        reply.putByte(0);
        for (AudioFormat fmt : formats) {
            fmt.write(reply);
        }
        reply.mark();
        sendChunks(reply);

        if (serverVersion >= 6) {
            reply = header(0x0C, 4); // SNDC_QUALITYMODE
            reply.putShortLE(2); // HIGH_QUALITY
            reply.putShortLE(0);
            reply.mark();
            sendChunks(reply);
        }
    }

    /** Writes one wave to the player, decoded to 16-bit PCM unless it is PCM already. */
    private void play(int formatNo, byte[] data, int length) throws CodecException, IOException {
        // The old player is closed before a new one is built, so at most one player is open at a
        // time.
        if (player == null || formatNo != playerFormat) {
            closePlayer();
            AudioFormat fmt = formats[formatNo];
            AudioFormat pcm = new AudioFormat();
            pcm.formatTag = 1;
            pcm.channels = fmt.channels;
            pcm.sampleRate = fmt.sampleRate;
            // PCM input keeps its sample size; anything else is decoded to 16-bit. Example: 2
            // channels at 44100 Hz give blockAlign 4 and 176400 bytes per second.
            pcm.bitsPerSample = fmt.formatTag == 1 ? fmt.bitsPerSample : 16;
            pcm.blockAlign = pcm.channels * pcm.bitsPerSample / 8;
            pcm.avgBytesPerSec = pcm.blockAlign * pcm.sampleRate;
            player = factory.create(pcm, bufferSize);
            // With no player this wave is dropped and playerFormat stays -1, so the next wave
            // tries again; the caller still confirms the wave.
            if (player == null) {
                return;
            }
            player.open();
            if (volume != -1) {
                player.setVolume(volume & 0xffff, volume >>> 16);
            }
            player.play();
            decoder = AudioEncoder.create(fmt, player);
            playerFormat = formatNo;
        }
        if (decoder != null) {
            decoder.decode(data, 0, length);
        } else {
            player.write(data, 0, length);
        }
    }

    private void sendWaveConfirm(int timeStamp, int block) throws CodecException, ChannelException {
        BinaryBuffer reply = header(0x05, 4); // SNDC_WAVECONFIRM
        reply.putShortLE(timeStamp);
        reply.putByte(block);
        reply.putByte(0);
        reply.mark();
        sendChunks(reply);
    }

    private void closePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
        // Cleared even when no player is open, so the next wave always rebuilds both player and
        // decoder.
        decoder = null;
        playerFormat = -1;
    }

    private static BinaryBuffer header(int type, int bodySize) {
        // Type, a zero pad byte and the body size; callers must then write exactly bodySize bytes,
        // which fills the buffer.
        BinaryBuffer b = new BinaryBuffer(4 + bodySize);
        b.putByte(type);
        b.putByte(0);
        b.putShortLE(bodySize);
        return b;
    }
}
