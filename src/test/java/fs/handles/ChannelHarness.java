/*
 * Stands in for the transport in channel tests. Every channel in a ChannelList is given this
 * sender, so replies are reassembled into sent, while feed pushes incoming PDUs through
 * dispatchPacket. The static helpers le, u16, u32 and utf16 build and parse the little-endian
 * payloads the tests compare. send and the readers share one lock so tests can read sent while
 * channels write.
 */
package fs.handles;

import app.codec.BinaryBuffer;
import app.transport.ChannelSender;

import java.util.ArrayList;
import java.util.List;

/** Plays the Windows server: feeds PDUs into a ChannelList and records what the channels send. */
public final class ChannelHarness extends ChannelSender {

    public final ChannelList list;
    /** Whole channel PDUs sent, reassembled from their chunks. */
    public final List<byte[]> sent = new ArrayList<>();
    /**
     * Holds the chunk bodies of the PDU being reassembled; it is only touched while holding the
     * lock.
     */
    private java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();

    public ChannelHarness(BaseChannel... channels) {
        list = new ChannelList();
        for (BaseChannel c : channels) {
            list.addChannel(c);
        }
        list.setSenderForAll(this);
    }

    /** Takes over the replies of a list the engine built. */
    public ChannelHarness(ChannelList list) {
        this.list = list;
        list.setSenderForAll(this);
    }

    @Override
    public BinaryBuffer allocate(int secFlags, int length) {
        return new BinaryBuffer(length);
    }

    @Override
    public synchronized void send(BinaryBuffer buffer, int secFlags, int channelId) {
        byte[] b = buffer.toArray();
        // Each chunk starts with an 8-byte header: a length, then flags at byte 4. Bit 1 starts a
        // new PDU and clears pending, bit 2 completes it and stores a copy. Both bits (3) mean the
        // chunk is a whole PDU.
        int flags = b[4] & 3;
        if ((flags & 1) != 0) {
            pending.reset();
        }
        pending.write(b, 8, b.length - 8);
        if ((flags & 2) != 0) {
            sent.add(pending.toByteArray());
        }
    }

    public synchronized byte[] last() {
        return sent.get(sent.size() - 1);
    }

    public synchronized int count() {
        return sent.size();
    }

    public synchronized byte[] get(int i) {
        return sent.get(i);
    }

    /** Delivers one whole PDU to the channel at index, as the engine does. */
    public void feed(int index, byte[] pdu) throws Exception {
        BinaryBuffer b = new BinaryBuffer(pdu.length + 8);
        b.putIntLE(pdu.length);
        // Flags 3 set both the first and the last bits, so the channel gets the PDU as one
        // complete chunk, the same header form that send reassembles.
        b.putIntLE(3);
        b.putBytes(pdu);
        b.setLimit(pdu.length + 8);
        // The position is rewound after writing so dispatchPacket reads from the header onward, up
        // to the limit.
        b.setPosition(0);
        list.dispatchPacket(b, ChannelList.toChannelId(index));
    }

    /** Builds little-endian bytes: Long = 8 bytes, Integer = 4, Short = 2, Byte = 1, String = UTF-16LE, byte[] as is. */
    public static byte[] le(Object... parts) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) {
                int v = (Integer) p;
                // ByteArrayOutputStream.write keeps only the low 8 bits, so the shifts emit bytes
                // low-first: 0x01020304 gives 04 03 02 01.
                o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24);
            } else if (p instanceof Long) {
                long v = (Long) p;
                for (int i = 0; i < 8; i++) {
                    o.write((int) (v >> (8 * i)));
                }
            } else if (p instanceof Short) {
                int v = (Short) p;
                o.write(v); o.write(v >> 8);
            } else if (p instanceof Byte) {
                o.write((Byte) p);
            } else if (p instanceof String) {
                // Each char is written low byte first, which makes the result UTF-16LE without any
                // charset lookup.
                for (char c : ((String) p).toCharArray()) {
                    o.write(c); o.write(c >> 8);
                }
            } else {
                // Any other type is cast to byte[], so an unsupported part throws
                // ClassCastException.
                byte[] b = (byte[]) p;
                o.write(b, 0, b.length);
            }
        }
        return o.toByteArray();
    }

    public static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    public static int u32(byte[] b, int at) {
        // Two u16 reads are combined; a value with the top bit set comes back as a negative int.
        return u16(b, at) | u16(b, at + 2) << 16;
    }

    public static String utf16(byte[] b, int at, int bytes) {
        return new String(b, at, bytes, java.nio.charset.StandardCharsets.UTF_16LE);
    }
}
