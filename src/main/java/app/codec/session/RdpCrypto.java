/*
 * Holds one connection's standard RDP security state. The constructor derives the MAC and RC4 keys
 * from the two randoms. encrypt and decrypt keep running RC4 streams and rekey every 4096 packets,
 * and mac signs packets. The static helpers are shared with Licensing. Each direction's cipher and
 * count change with every call, so calls must follow packet order.
 */
package app.codec.session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Standard RDP security (MS-RDPBCGR 5.3): session keys, RC4 both ways, MACs, key updates. */
final class RdpCrypto {

    static final byte[] PAD1 = fill(40, 0x36);
    static final byte[] PAD2 = fill(48, 0x5C);

    final byte[] macKey;
    private final int method;
    /**
     * The initial keys are kept because every update hashes from them.
     */
    private final byte[] encKey0, decKey0;
    private byte[] encKey, decKey;
    private Cipher enc, dec;
    private int encCount, decCount;

    RdpCrypto(byte[] clientRandom, byte[] serverRandom, int method) throws GeneralSecurityException {
        this.method = method;
        // The pre-master secret is the first 24 bytes of each random, 48 in all.
        byte[] pre = concat(Arrays.copyOf(clientRandom, 24), Arrays.copyOf(serverRandom, 24));
        byte[] master = concat(salted(pre, "A", clientRandom, serverRandom), salted(pre, "BB", clientRandom, serverRandom),
                salted(pre, "CCC", clientRandom, serverRandom));
        byte[] blob = concat(salted(master, "X", clientRandom, serverRandom), salted(master, "YY", clientRandom, serverRandom),
                salted(master, "ZZZ", clientRandom, serverRandom));
        // Of the 48 key bytes, 0..15 give the MAC key, 16..31 the decryption key and 32..47 the
        // encryption key.
        macKey = reduce(Arrays.copyOf(blob, 16));
        decKey0 = decKey = reduce(md5(Arrays.copyOfRange(blob, 16, 32), clientRandom, serverRandom));
        encKey0 = encKey = reduce(md5(Arrays.copyOfRange(blob, 32, 48), clientRandom, serverRandom));
        enc = rc4(encKey);
        dec = rc4(decKey);
    }

    /** 40-bit and 56-bit methods salt the first 8 bytes of a 128-bit key. */
    private byte[] reduce(byte[] key) {
        // Method 2 keeps all 16 bytes. Method 1 keeps 8 and replaces the first three, leaving 5
        // key bytes (40 bits). Any other method keeps 8 and replaces the first, leaving 7 (56
        // bits).
        if (method == 2)
            return key;
        byte[] k = Arrays.copyOf(key, 8);
        k[0] = (byte) 0xD1;
        if (method == 1) {
            k[1] = 0x26;
            k[2] = (byte) 0x9E;
        }
        return k;
    }

    private byte[] update(byte[] initial, byte[] current) throws GeneralSecurityException {
        byte[] sha = digest("SHA-1", initial, PAD1, current);
        // The MD5 is cut to the key's size, 8 or 16 bytes, then RC4-encrypted under itself and
        // reduced.
        byte[] tmp = Arrays.copyOf(digest("MD5", initial, PAD2, sha), initial.length);
        return reduce(rc4(tmp).doFinal(tmp));
    }

    /** The 8-byte MAC of MS-RDPBCGR 5.3.6.1 over data in place. */
    byte[] mac(byte[] data, int off, int len) throws GeneralSecurityException {
        return Arrays.copyOf(mac(macKey, data, off, len), 8);
    }

    void encrypt(byte[] data, int off, int len) throws GeneralSecurityException {
        // After 4096 calls the key is updated and a new stream started before the 4097th packet.
        // The count is per call, so every packet must pass through exactly once.
        if (encCount == 4096) {
            encKey = update(encKey0, encKey);
            enc = rc4(encKey);
            encCount = 0;
        }
        enc.update(data, off, len, data, off);
        encCount++;
    }

    void decrypt(byte[] data, int off, int len) throws GeneralSecurityException {
        if (decCount == 4096) {
            decKey = update(decKey0, decKey);
            dec = rc4(decKey);
            decCount = 0;
        }
        dec.update(data, off, len, data, off);
        decCount++;
    }

    static byte[] mac(byte[] key, byte[] data, int off, int len) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(key);
        sha.update(PAD1);
        // The length goes in as 4 little-endian bytes. The result is the full 16-byte MD5, which
        // the instance mac cuts to 8.
        sha.update(new byte[]{(byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24)});
        sha.update(data, off, len);
        return digest("MD5", key, PAD2, sha.digest());
    }

    /** MD5(S + SHA(I + S + r1 + r2)). */
    static byte[] salted(byte[] s, String i, byte[] r1, byte[] r2) throws GeneralSecurityException {
        return digest("MD5", s, digest("SHA-1", i.getBytes(), s, r1, r2));
    }

    static byte[] md5(byte[]... parts) throws GeneralSecurityException {
        return digest("MD5", parts);
    }

    static byte[] digest(String algorithm, byte[]... parts) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        for (byte[] p : parts)
            md.update(p);
        return md.digest();
    }

    static Cipher rc4(byte[] key) throws GeneralSecurityException {
        // RC4 is symmetric, so this cipher also decrypts; its keystream state lives in the
        // returned Cipher.
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c;
    }

    /** RSA with little-endian numbers; the result fills outLen bytes (the key length with its padding). */
    static byte[] rsa(byte[] data, BigInteger[] key) {
        // The little-endian input is reversed for BigInteger, and the result is reversed back into
        // out; bytes beyond it stay zero. A 64-byte modulus with padding gives a 72-byte out.
        BigInteger c = new BigInteger(1, reverse(data)).modPow(key[1], key[0]);
        byte[] be = c.toByteArray();
        byte[] out = new byte[key[2].intValue()];
        for (int i = 0; i < be.length && i < out.length; i++)
            out[i] = be[be.length - 1 - i];
        return out;
    }

    /**
     * The server's public key from a proprietary or X.509 server certificate: {modulus, exponent,
     * key length in bytes including the 8 bytes of padding}.
     */
    static BigInteger[] parseCertificate(byte[] b, int off, int len) throws IOException {
        // The version's top bit is masked off. Version 1 is the proprietary form, and anything
        // else is read as an X.509 chain.
        int version = readInt(b, off) & 0x7FFFFFFF;
        if (version == 1) {
            // dwSigAlgId, dwKeyAlgId, wPublicKeyBlobType, wPublicKeyBlobLen, then RSA1 blob
            int p = off + 16;
            // In the RSA1 blob, the key length is at +4, the bit length at +8, the exponent at +16
            // and the modulus (bitLen / 8 bytes) at +20. A bitLen of 512 reads 64 bytes.
            int keyLen = readInt(b, p + 4);
            int bitLen = readInt(b, p + 8);
            int exp = readInt(b, p + 16);
            byte[] mod = Arrays.copyOfRange(b, p + 20, p + 20 + bitLen / 8);
            return new BigInteger[]{new BigInteger(1, reverse(mod)), BigInteger.valueOf(exp & 0xFFFFFFFFL), BigInteger.valueOf(keyLen)};
        }
        int count = readInt(b, off + 4);
        int p = off + 8;
        int certLen = 0;
        // Each entry is a 4-byte length and a certificate. p ends after the last one, with certLen
        // as its length, so the last certificate supplies the key. An empty chain fails to parse
        // and becomes an IOException.
        for (int i = 0; i < count; i++) {
            certLen = readInt(b, p);
            p += 4 + certLen;
        }
        try {
            RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(b, p - certLen, certLen)).getPublicKey();
            // The key length is the modulus size in bytes plus 8, matching the proprietary form.
            int n = (key.getModulus().bitLength() + 7) / 8;
            return new BigInteger[]{key.getModulus(), key.getPublicExponent(), BigInteger.valueOf(n + 8)};
        } catch (Exception e) {
            throw new IOException("Unreadable server certificate", e);
        }
    }

    static int readInt(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    static byte[] reverse(byte[] a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = a[a.length - 1 - i];
        return r;
    }

    static byte[] concat(byte[]... parts) {
        // Sums the lengths first so the result is allocated only once.
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    private static byte[] fill(int n, int v) {
        byte[] r = new byte[n];
        Arrays.fill(r, (byte) v);
        return r;
    }
}
