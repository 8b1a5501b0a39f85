/*
 * Runs the client side of licensing through handle. A licence request derives the keys and answers
 * with either the stored licence or a new-licence request. A platform challenge is answered with
 * the decrypted challenge and a hardware ID. A new or upgraded licence is decrypted and stored.
 * The keys persist between PDUs, so PDUs must arrive in order.
 */
package app.codec.session;

import app.codec.BinaryBuffer;
import app.codec.internal.KeyValueStore;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The client side of RDP licensing (MS-RDPELE). A licence the server issues is kept in the store
 * under "licence:" + server and presented on the next connect.
 */
final class Licensing {

    private final KeyValueStore store;
    private final String key;
    private final String user;
    private final String host;
    /** The public key from the connection's server security data, used when the request has none. */
    BigInteger[] serverKey;
    /**
     * licenseKey and macKey are set only by request, and the challenge and licence cases depend on
     * them.
     */
    byte[] licenseKey;
    private byte[] macKey;
    boolean done;

    Licensing(KeyValueStore store, String server, String user, String host) {
        this.store = store;
        this.key = "licence:" + server;
        // A null user or host becomes empty, so the names and the hardware ID never see null.
        this.user = user == null ? "" : user;
        this.host = host == null ? "" : host;
    }

    /** Handles one licensing PDU at its preamble; returns the reply (with its preamble) or null. */
    byte[] handle(BinaryBuffer p) throws IOException, GeneralSecurityException {
        // After the type byte, 3 preamble bytes are skipped. The types are request 0x01, challenge
        // 0x02, new licence 0x03, upgrade 0x04 and error 0xFF; any other type returns null.
        int type = p.getUnsignedByte();
        p.skip(3);
        switch (type) {
            case 0x01:
                return request(p);
            case 0x02: {
                p.skip(4);
                byte[] challenge = crypt(blob(p));
                // The data holds 8 header bytes and then the plaintext challenge. It and the
                // 20-byte hardware ID are each sent encrypted, followed by a 16-byte MAC over both
                // in plaintext.
                byte[] data = new byte[8 + challenge.length];
                BinaryBuffer d = new BinaryBuffer(data);
                d.putShortLE(0x0100);
                d.putShortLE(0x0100);
                d.putShortLE(0x0003);
                d.putShortLE(challenge.length);
                d.putBytes(challenge);
                byte[] hwid = hardwareId();
                BinaryBuffer r = reply(0x15, 2 * 4 + data.length + hwid.length + 16);
                putBlob(r, 0x0009, crypt(data));
                putBlob(r, 0x0009, crypt(hwid));
                r.putBytes(RdpCrypto.mac(macKey, RdpCrypto.concat(data, hwid), 0, data.length + hwid.length));
                return r.getBuffer();
            }
            case 0x03:
            case 0x04: {
                BinaryBuffer info = new BinaryBuffer(crypt(blob(p)));
                info.skip(4);
                // After a 4-byte field, three length-prefixed fields are skipped; the next
                // length-prefixed field is the licence. Without a store, the licence is not kept
                // but licensing still completes.
                for (int i = 0; i < 3; i++)
                    info.skip(info.getIntLE());
                byte[] licence = info.takeBytes(info.getIntLE());
                if (store != null)
                    store.put(key, licence);
                done = true;
                return null;
            }
            case 0xFF: {
                int code = p.getIntLE();
                int transition = p.getIntLE();
                // Throws only when the code is not 7 and the transition is not 2.
                if (code != 7 && transition != 2)
                    throw new IOException("Licensing failed (error " + code + ")");
                done = true;
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Reads the 32-byte server random, then skips a 4-byte field, two length-prefixed fields and
     * one blob before taking the certificate blob. An empty certificate falls back to serverKey.
     */
    private byte[] request(BinaryBuffer p) throws IOException, GeneralSecurityException {
        byte[] serverRandom = p.takeBytes(32);
        p.skip(4);
        p.skip(p.getIntLE());
        p.skip(p.getIntLE());
        blob(p);
        byte[] cert = blob(p);
        BigInteger[] pub = cert.length > 0 ? RdpCrypto.parseCertificate(cert, 0, cert.length) : serverKey;
        SecureRandom rnd = new SecureRandom();
        byte[] clientRandom = new byte[32];
        byte[] premaster = new byte[48];
        rnd.nextBytes(clientRandom);
        rnd.nextBytes(premaster);
        // Three salted MD5s make a 48-byte master secret, and three more over it, with the randoms
        // swapped, make 48 key bytes. The first 16 are the MAC key, and bytes 16..31, hashed with
        // both randoms, give the licensing key.
        byte[] master = RdpCrypto.concat(RdpCrypto.salted(premaster, "A", clientRandom, serverRandom),
                RdpCrypto.salted(premaster, "BB", clientRandom, serverRandom),
                RdpCrypto.salted(premaster, "CCC", clientRandom, serverRandom));
        byte[] blob = RdpCrypto.concat(RdpCrypto.salted(master, "A", serverRandom, clientRandom),
                RdpCrypto.salted(master, "BB", serverRandom, clientRandom),
                RdpCrypto.salted(master, "CCC", serverRandom, clientRandom));
        macKey = Arrays.copyOf(blob, 16);
        licenseKey = RdpCrypto.md5(Arrays.copyOfRange(blob, 16, 32), clientRandom, serverRandom);
        // The RSA output's length (the key length with padding) sizes both replies.
        byte[] secret = RdpCrypto.rsa(premaster, pub);
        byte[] licence = store == null ? null : store.get(key);
        BinaryBuffer r;
        if (licence != null) {
            byte[] hwid = hardwareId();
            // 40 is head's 4 + 4 + 32 bytes and 3 * 4 covers the blob headers; the 16-byte MAC
            // covers the plaintext hardware ID.
            r = reply(0x12, 40 + 3 * 4 + secret.length + licence.length + hwid.length + 16);
            head(r, clientRandom);
            putBlob(r, 0x0002, secret);
            putBlob(r, 0x0001, licence);
            putBlob(r, 0x0009, crypt(hwid));
            r.putBytes(RdpCrypto.mac(macKey, hwid, 0, hwid.length));
        } else {
            byte[] u = (user + "\0").getBytes("ISO-8859-1");
            byte[] h = (host + "\0").getBytes("ISO-8859-1");
            r = reply(0x13, 40 + 3 * 4 + secret.length + u.length + h.length);
            head(r, clientRandom);
            putBlob(r, 0x0002, secret);
            putBlob(r, 0x000F, u);
            putBlob(r, 0x0010, h);
        }
        return r.getBuffer();
    }

    private static void head(BinaryBuffer r, byte[] clientRandom) {
        r.putIntLE(1);
        r.putIntLE(0x04010000);
        r.putBytes(clientRandom);
    }

    private byte[] hardwareId() throws GeneralSecurityException {
        byte[] id = new byte[20];
        id[3] = 2;
        // Bytes 4..19 hold the MD5 of the host name, so one host presents the same ID on every
        // connect.
        System.arraycopy(RdpCrypto.md5(host.getBytes()), 0, id, 4, 16);
        return id;
    }

    /** RC4 with a fresh stream under the licensing key; the same call decrypts. */
    private byte[] crypt(byte[] data) throws GeneralSecurityException {
        // Each call starts a new RC4 stream, so every blob is encrypted from the start of the
        // keystream.
        return RdpCrypto.rc4(licenseKey).doFinal(data);
    }

    private static BinaryBuffer reply(int type, int length) {
        // The size field includes the 4-byte preamble.
        BinaryBuffer r = new BinaryBuffer(length + 4);
        r.putByte(type);
        r.putByte(0x83);
        r.putShortLE(length + 4);
        return r;
    }

    private static byte[] blob(BinaryBuffer p) {
        // A blob is a 2-byte type (ignored here), a 2-byte little-endian length and that many
        // bytes; putBlob writes the same layout.
        p.skip(2);
        return p.takeBytes(p.getShortLE());
    }

    private static void putBlob(BinaryBuffer r, int type, byte[] data) {
        r.putShortLE(type);
        r.putShortLE(data.length);
        r.putBytes(data);
    }
}
