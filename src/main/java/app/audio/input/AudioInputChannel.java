/*
 * Runs the capture side of an audio channel. It answers the peer's version, format list and open
 * messages, picks the encoder and starts the capture device. Captured audio reaches
 * EncodingInputStream, the device listener, which encodes it into sink or sends it raw. Message 2
 * must come before message 3, because the open message indexes the formats array that the format
 * list fills. A switch requested by message 7 only updates requestedFormat; the stream applies it
 * on its next write.
 */
package app.audio.input;

import app.audio.codec.AudioEncoder;
import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.codec.audio.AudioFormat;
import app.transport.error.ChannelException;

import java.util.ArrayList;

public final
class AudioInputChannel extends DynamicChannel {

    /**
     * Only the accepted formats, in the order sent back to the peer, so the indexes in messages 3
     * and 7 refer to this list.
     */
    AudioFormat[] formats;
    /**
     * Set by messages 3 and 7; EncodingInputStream compares it with currentFormat to spot a
     * pending switch.
     */
    int requestedFormat;
    int currentFormat;
    AudioEncoder encoder;

    private EncodingInputStream stream = new EncodingInputStream(this);
    PacketSink sink = new PacketSink(this);
    private CaptureDevice captureDevice;
    /**
     * One-byte packet holding 0x05, built once; it is sent after the format list and before each
     * raw data packet.
     */
    BinaryBuffer headerPacket;

    public AudioInputChannel(CaptureDevice recdev) {

        recdev.setListener(this.stream);
        captureDevice = recdev;
        headerPacket = new BinaryBuffer(1);
        headerPacket.putByte(0x05);
        headerPacket.mark();
    }

    @Override
    public final void close() {

        if (captureDevice != null)
            captureDevice.stopCapture();
    }

    @Override
    public final String getName() {
        return "AUDIO_INPUT";
    }

    @Override
    public final void handlePacket(BinaryBuffer packet) throws CodecException, ChannelException {

        // The first byte selects the message and the rest of the packet is its body.
        int messageId = packet.getUnsignedByte();

        int remaining = packet.getLimit() - packet.getPosition();

        System.out.println("AListener**** pack len=" + remaining + " type=" + messageId);

        // State machine

        switch (messageId) {
            case 1:

                // Message 1 is answered by echoing the received 32-bit version under the same id.
                int version = packet.getIntLE();

                // ECHO

                BinaryBuffer bb = new BinaryBuffer(5);
                bb.putByte(1);
                bb.putIntLE(version);

                bb.mark();

                int here = bb.getStart();
                int limit = bb.getLimit();

                System.out.println("len ****=" + (limit - here));

                send(bb);
                break;
            case 2:

                handleFormatList(packet);

                break;
            case 3:

                int frames = packet.getIntLE();

                currentFormat = packet.getIntLE();
                // The sample rate and channel count of this record configure the capture device,
                // while the encoder is built from formats[requestedFormat].
                AudioFormat fmt = AudioFormat.read(packet);

                System.out.println("FramesPerPacket=" + frames + " init format=" + currentFormat + "\n" + fmt.toString());

                if (fmt.formatTag == 0XFFFE && fmt.cbSize != 22)
                    throw new CodecException("cbSize must be 22 if format is 0XFFFE");

                requestedFormat = currentFormat;

                int errorCode_ = 0;

                if (captureDevice == null)
                    throw new CodecException("Get recording decive failed");
                else
                    encoder = AudioEncoder.create(formats[requestedFormat], sink);

                if (captureDevice != null) {

                    captureDevice.setFormat(fmt.sampleRate, fmt.channels);
                    captureDevice.setListener(stream);
                    // frames is handed to open; errorCode_ becomes 0 when it succeeds and 1 when
                    // it fails.
                    boolean started = captureDevice.open(frames);
                    if (started)
                        errorCode_ = 0;
                    else
                        errorCode_ = 1;
                }
                else {
                    errorCode_ = 1;
                }

                // The chosen index goes out (id 7) before the result (id 4), and capture starts
                // only after both are sent and only on success.
                sendFormatIndex(currentFormat);

                BinaryBuffer bb_ = new BinaryBuffer(5);
                bb_.putByte(4);
                bb_.putIntLE(errorCode_);
                bb_.mark();
                send(bb_);

                if (errorCode_ == 0)
                    captureDevice.startCapture();

                break;

            case 7:

                // Only records the request; the encoder is swapped on the next captured write.
                int req_ = packet.getIntLE();

                requestedFormat = req_;

                break;

            default:
                System.out.println(("XXXXX: invalid tag:" + messageId));
        }
    }

    void sendFormatIndex(int id_) throws CodecException, ChannelException {

        BinaryBuffer buf = new BinaryBuffer(5);
        buf.putByte(7);
        buf.putIntLE(id_);
        buf.mark();
        send(buf);
    }

    /**
     * Reads nFmts format records and keeps those isSupported accepts for capture (forPlayback
     * false), so only PCM, A-law and mu-law survive. Then it sends the header packet and the
     * filtered list. Example: a list of PCM, GSM and mu-law leaves formats = {PCM, mu-law}.
     */
    private final void handleFormatList(BinaryBuffer packet) throws CodecException, ChannelException {

        int nFmts = packet.getIntLE();
        int maxFmtLen = packet.getIntLE();

        System.out.println("****XX fmts=" + nFmts + " len=" + maxFmtLen + " tLen=" + (packet.getLimit() - packet.getPosition()));

        int len = 0, nLocal = 0;
        ArrayList fmts = new ArrayList(nFmts);

        for (int i = 0; i < nFmts; i++) {

            AudioFormat fmt = AudioFormat.read(packet);

            System.out.println(fmt.toString());

            if (AudioEncoder.isSupported(fmt, false)) {
                System.out.println("**** is supported");
                fmt.supported = true;
                nLocal++;
                fmts.add(fmt);
            }

            // Counts each record as 18 bytes plus cbSize, rejected ones included; the total is
            // only printed.
            len += fmt.cbSize + 18;
        }

        System.out.println("****XX len=" + maxFmtLen + " fmtLen=" + len + " nLocal=" + nLocal);

        formats = new AudioFormat[nLocal];

        fmts.toArray(formats);

        // send the header packet

        send(headerPacket);

        // Send format

        sendFormatList();
    }

    /**
     * Send format arrays to peer.
     */

    private final void sendFormatList() throws CodecException, ChannelException {

        int nFmts = formats.length;
        int len = 0;

        for (int j = 0; j < nFmts; j++)
            len += formats[j].cbSize + 18;

        // The packet holds the id byte and two 32-bit values (9 bytes), then the records, then a
        // skip up to 1024. The sent packet therefore always spans 1024 bytes, while the declared
        // length is len + 9.
        BinaryBuffer buf = new BinaryBuffer(1024);
        buf.putByte(0x02);
        buf.putIntLE(nFmts);
        buf.putIntLE(len + 9);

        for (int j = 0; j < nFmts; j++)
            formats[j].write(buf);

        buf.skip(1024 - len - 9);
        buf.mark();

        send(buf);
    }
}
