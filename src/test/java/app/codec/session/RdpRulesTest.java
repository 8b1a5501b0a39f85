/*
 * Builds server messages byte by byte, passes them to RdpSession, CodecErrors and Licensing, and
 * checks the fields they fill or the replies they return. connectResponse wraps GCC server data
 * blocks in a BER-coded MCS connect response. In the licence test, three Licensing objects share
 * one in-memory KeyValueStore, so whatever the first one stores is what the later ones find.
 */
package app.codec.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.codec.BinaryBuffer;
import app.codec.internal.KeyValueStore;
import app.codec.settings.ConnectionSettings;
import app.core.codec.CodecErrors;
import fs.handles.BaseChannel;
import fs.handles.ChannelList;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The engine's rules on crafted bytes: MCS/GCC parsing, error texts, the licence kept per server. */
public class RdpRulesTest {

    /**
     * Stub channel whose handlers do nothing; it gives the channel list a named entry.
     */
    private static BaseChannel channel(final String name) {
        return new BaseChannel() {
            public String getName() { return name; }
            public int getOptions() { return 0xC0000000; }
            public void close() { }
            public void handlePacket(BinaryBuffer packet) { }
        };
    }

    private static RSAPublicKey rsaKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 512-bit modulus is 64 bytes, so it fits the 72-byte key field built below.
        g.initialize(512);
        return (RSAPublicKey) g.generateKeyPair().getPublic();
    }

    /** An MCS connect response around the given GCC server data blocks. */
    private static BinaryBuffer connectResponse(int result, byte[] blocks) {
        BinaryBuffer g = new BinaryBuffer(blocks.length + 23);
        g.putBytes(new byte[]{0, 5, 0, 0x14, 0x7C, 0, 1, 0x2A, 0x14, 0x76, 0x0A, 1, 1, 0, 1, (byte) 0xC0, 0, 'M', 'c', 'D', 'n'});
        // A two-byte length with its top bit set, so blocks must stay below 0x8000 bytes or the
        // length would reach the flag bit.
        g.putShortBE(0x8000 | blocks.length);
        g.putBytes(blocks);
        byte[] params = RdpSession.ber(0x30, new byte[]{2, 1, 34, 2, 1, 3, 2, 1, 0, 2, 1, 1, 2, 1, 0, 2, 1, 1, 2, 3, 0, (byte) 0xFF, (byte) 0xF8, 2, 1, 2});
        // Tag 0x7F66 wraps the result, a zero connect id, the domain parameters and the user data
        // as an octet string (tag 4). A result of 0 parses, and 2 makes readConnectResponse throw.
        return new BinaryBuffer(RdpSession.ber(0x7F66, RdpCrypto.concat(new byte[]{0x0A, 1, (byte) result, 2, 1, 0}, params,
                RdpSession.ber(4, g.getBuffer()))));
    }

    @Test
    public void connectResponseGivesChannelsSecurityAndKey() throws Exception {
        RSAPublicKey key = rsaKey();
        // toByteArray is big-endian, with a leading zero byte for a positive 512-bit value, so the
        // bytes are reversed to little-endian and zero-padded to the 72-byte field.
        byte[] modulus = Arrays.copyOf(RdpCrypto.reverse(key.getModulus().toByteArray()), 72);
        BinaryBuffer b = new BinaryBuffer(300);
        // Core block: its length of 12 is the 4-byte header plus two u32 values.
        b.putShortLE(0x0C01);
        b.putShortLE(12);
        b.putIntLE(0x00080004);
        b.putIntLE(0);
        // Security block: 20 bytes of header and fields, 32 skipped bytes as the server random,
        // then a 184-byte certificate. The certificate is 16 bytes of ids, blob type and length,
        // the 20-byte RSA1 header with its 72-byte modulus, and a 4 + 72 byte signature blob.
        b.putShortLE(0x0C02);
        b.putShortLE(20 + 32 + 36 + 72 + 76);
        b.putIntLE(2);
        b.putIntLE(2);
        b.putIntLE(32);
        b.putIntLE(36 + 72 + 76);
        b.skip(32);
        b.putIntLE(1);
        b.putIntLE(1);
        b.putIntLE(1);
        b.putShortLE(6);
        b.putShortLE(20 + 72);
        b.putBytes("RSA1".getBytes());
        b.putIntLE(72);
        b.putIntLE(512);
        b.putIntLE(63);
        b.putIntLE(key.getPublicExponent().intValue());
        b.putBytes(modulus);
        b.putShortLE(8);
        b.putShortLE(72);
        b.skip(72);
        // Network block: 12 = 4 header bytes + 2 for the I/O channel + 2 for the count + two
        // 2-byte ids.
        b.putShortLE(0x0C03);
        b.putShortLE(12);
        b.putShortLE(1003);
        b.putShortLE(2);
        b.putShortLE(1006);
        b.putShortLE(1005);
        byte[] blocks = Arrays.copyOf(b.getBuffer(), b.getPosition());

        ChannelList list = new ChannelList();
        list.addChannel(channel("cliprdr"));
        list.addChannel(channel("rdpsnd"));
        RdpSession session = new RdpSession(list, new ConnectionSettings());
        session.readConnectResponse(connectResponse(0, blocks));
        assertEquals(1003, session.ioChannel);
        // The ids come back in the order sent, one per list channel: cliprdr, then rdpsnd.
        assertArrayEquals(new int[]{1006, 1005}, session.channelIds);
        assertEquals(2, session.encryptionMethod);
        assertEquals(32, session.serverRandom.length);
        assertEquals(key.getModulus(), session.serverKey[0]);
        assertEquals(key.getPublicExponent(), session.serverKey[1]);
        assertEquals(72, session.serverKey[2].intValue());

        try {
            new RdpSession(list, new ConnectionSettings()).readConnectResponse(connectResponse(2, blocks));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void errorCodesHaveTheirOwnTexts() {
        assertTrue(CodecErrors.describe(0x0C).contains("logged off"));
        assertTrue(CodecErrors.describe(0x03).contains("idle"));
        assertTrue(CodecErrors.describe(0x0104).startsWith("Licensing"));
        assertTrue(CodecErrors.describe(0x10D3).startsWith("Protocol error"));
        // Distinct texts for 0x0C and 0x0B show that neighbouring codes do not share one message.
        assertNotEquals(CodecErrors.describe(0x0C), CodecErrors.describe(0x0B));
    }

    private static byte[] licenseRequest() {
        BinaryBuffer b = new BinaryBuffer(4 + 32 + 12 + 12 + 8 + 4 + 4);
        b.putByte(0x01);
        b.putByte(0x83);
        // The buffer size is exactly the sum of the fields written (4 + 32 + 12 + 12 + 8 + 4 + 4 =
        // 76), so its length is the message size.
        b.putShortLE(b.getBuffer().length);
        b.skip(32);
        b.putIntLE(0x00060000);
        b.putIntLE(4);
        b.putBytes("MS\0\0".getBytes());
        b.putIntLE(8);
        b.putBytes("A02\0\0\0\0\0".getBytes());
        b.putShortLE(0x0D);
        b.putShortLE(4);
        b.putIntLE(1);
        b.putShortLE(0x03);
        b.putShortLE(0);
        b.putIntLE(0);
        return b.getBuffer();
    }

    @Test
    public void issuedLicenceIsKeptPerServerAndPresentedNextTime() throws Exception {
        final HashMap<String, byte[]> map = new HashMap<String, byte[]>();
        KeyValueStore store = new KeyValueStore() {
            public void put(String key, byte[] value) { map.put(key, value); }
            public byte[] get(String key) { return map.get(key); }
        };
        RSAPublicKey key = rsaKey();
        BigInteger[] pub = {key.getModulus(), key.getPublicExponent(), BigInteger.valueOf(72)};

        Licensing first = new Licensing(store, "host-a", "user", "client");
        first.serverKey = pub;
        byte[] reply = first.handle(new BinaryBuffer(licenseRequest()));
        // 0x13 is the reply when the store holds no licence for this host.
        assertEquals(0x13, reply[0]);

        byte[] licence = "LICENCE-BLOB".getBytes();
        BinaryBuffer info = new BinaryBuffer(20 + licence.length);
        info.putIntLE(0x00060000);
        info.skip(12);
        info.putIntLE(licence.length);
        info.putBytes(licence);
        // The payload is encrypted with the licenseKey that first holds after answering the
        // request; 16 unwritten bytes follow it in the PDU.
        byte[] encrypted = RdpCrypto.rc4(first.licenseKey).doFinal(info.getBuffer());
        BinaryBuffer pdu = new BinaryBuffer(8 + encrypted.length + 16);
        pdu.putByte(0x03);
        pdu.putByte(0x83);
        pdu.putShortLE(pdu.getBuffer().length);
        pdu.putShortLE(0x09);
        pdu.putShortLE(encrypted.length);
        pdu.putBytes(encrypted);
        pdu.setPosition(0);
        first.handle(pdu);
        assertTrue(first.done);
        // The stored key is "licence:" plus the host name, which is how the next object for the
        // same host finds it.
        assertArrayEquals(licence, map.get("licence:host-a"));

        Licensing next = new Licensing(store, "host-a", "user", "client");
        next.serverKey = pub;
        BinaryBuffer r = new BinaryBuffer(next.handle(new BinaryBuffer(licenseRequest())));
        assertEquals(0x12, r.getUnsignedByte());
        // Skips the 4-byte preamble, 40 more bytes, and then the next blob's type and
        // length-prefixed data, to reach the type-1 blob that carries the stored licence.
        r.setPosition(4 + 40);
        r.skip(2);
        r.skip(r.getShortLE());
        assertEquals(0x0001, r.getShortLE());
        assertArrayEquals(licence, r.takeBytes(r.getShortLE()));

        Licensing other = new Licensing(store, "host-b", "user", "client");
        other.serverKey = pub;
        // A different host finds nothing stored, so it gets the new-licence reply again.
        assertEquals(0x13, other.handle(new BinaryBuffer(licenseRequest()))[0]);
    }
}
