/*
 * Runs one client connection of the Remote Desktop Protocol. connect negotiates the security
 * protocol, adding TLS when protocol 1 is selected, exchanges the MCS and GCC connection PDUs and
 * joins channels. It may then set up standard RDP encryption, sends client info, and polls until
 * the server's demand active has been answered. After that, one thread calls pollStatus repeatedly
 * to handle licensing, redirection, virtual channel traffic and screen, palette and pointer
 * updates through settings.renderer. Outgoing PDUs are reserved by allocate and completed by
 * transmit under sendLock, so input methods and the channel Sender can send from other threads.
 */
package app.codec.session;

import app.codec.BinaryBuffer;
import app.codec.FormatException;
import app.codec.internal.LzDecoder;
import app.codec.settings.ConnectionSettings;
import app.core.codec.CodecErrors;
import app.transport.ChannelSender;
import app.transport.error.ChannelException;
import com.privitra.RdpCanvas;
import fs.handles.ChannelList;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The RDP engine: one connection to a server (MS-RDPBCGR). Input may be sent from other threads
 * while one thread polls.
 */
public final class RdpSession {

    /**
     * Bits of the 16-bit security header flags field; they are ORed together for outgoing packets
     * and tested on incoming ones.
     */
    private static final int SEC_EXCHANGE = 0x1, SEC_ENCRYPT = 0x8, SEC_INFO = 0x40, SEC_LICENSE = 0x80,
            SEC_REDIRECTION = 0x400;
    /** TPKT, X.224 data and an MCS send data request with a two-byte length. */
    private static final int HEADER = 15;

    /**
     * Supplies the registered virtual channels; their count fixes the length of channelIds and of
     * the GCC network block.
     */
    private final ChannelList channels;
    private final ConnectionSettings settings;
    /**
     * Serializes every write to the socket, both raw MCS handshake PDUs and framed data, so
     * packets from different threads never interleave.
     */
    private final Object sendLock = new Object();
    /**
     * One decoder instance serves every compressed slow-path and fast-path packet of the session.
     */
    private final LzDecoder lz = new LzDecoder();
    /**
     * Collects the pieces of a fragmented fast-path update; only the poll thread touches it.
     */
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    /**
     * Handed to every channel by connect; it maps channel ids to the ids the server assigned.
     */
    private final Sender sender = new Sender();
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private volatile boolean connected;
    private boolean active, redirected;
    /**
     * Stays null unless standard RDP encryption was negotiated. It is set by the connect thread
     * and read by sending threads, hence volatile.
     */
    private volatile RdpCrypto crypto;
    Licensing licensing;
    /**
     * Server's encryption method from its security data; 0 means no standard security layer, so
     * most incoming packets carry no security header.
     */
    int encryptionMethod;
    byte[] serverRandom;
    BigInteger[] serverKey;
    /**
     * Default until the server's network data block replaces it in readConnectResponse.
     */
    int ioChannel = 1003;
    /**
     * Starts with the ChannelList ids and is overwritten, position by position, by the server's
     * network data. A 0 entry is skipped when joining.
     */
    final int[] channelIds;
    /**
     * Kept as 1001 plus the MCS initiator. The MCS headers write userId - 1001, while the share
     * headers write the full value.
     */
    private int userId = 1001;
    /**
     * Taken from demand active and written into every share control and share data header sent
     * afterwards.
     */
    private int shareId;
    private int serverBpp;

    public RdpSession(ChannelList channels, ConnectionSettings settings) {
        this.channels = channels;
        this.settings = settings;
        channelIds = new int[channels.getCount()];
        for (int i = 0; i < channelIds.length; i++)
            channelIds[i] = ChannelList.toChannelId(i);
    }

    public void connect(String user, InetAddress host, int port, String password, String domain,
            String shell, String directory) throws Exception {
        // The server name is taken before any redirection data in settings.server replaces it, and
        // is given to Licensing.
        String server = settings.server != null ? settings.server : host.getHostAddress();
        // Legacy mode sends no negotiation request (-1); otherwise TLS (1) is requested. A refusal
        // (-1) leads to one new TCP connection that offers only standard security (0).
        int selected = open(host, port, user, settings.legacy ? -1 : 1);
        if (selected < 0) {
            socket.close();
            selected = open(host, port, user, 0);
            if (selected < 0)
                throw new IOException("The server refused the security protocol");
        }
        if (selected == 1) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            // The TLS socket is layered over the connected TCP socket with autoClose true, so
            // closing it also closes the TCP socket. streams() must run again so that later reads
            // and writes pass through TLS.
            SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(socket, host.getHostAddress(), port, true);
            ssl.startHandshake();
            socket = ssl;
            streams();
        }
        // Records 1 only when TLS was selected; standard security and no negotiation both record
        // 0.
        settings.encryption = selected == 1 ? 1 : 0;

        writeMcs(connectInitial(selected));
        BinaryBuffer r = readPdu();
        // Skips the three X.224 data bytes that follow the TPKT header.
        r.skip(3);
        readConnectResponse(r);
        // Erect domain request followed by attach user request; the reply to the second must be an
        // attach user confirm (type 11) with result 0.
        writeMcs(new byte[]{4, 1, 0, 1, 0});
        writeMcs(new byte[]{0x28});
        r = readPdu();
        r.skip(3);
        if (r.getUnsignedByte() >> 2 != 11 || r.getUnsignedByte() != 0)
            throw new IOException("MCS attach user failed");
        // The two bytes after the result are the initiator; for example 0x0006 makes userId 1007.
        userId = 1001 + r.getShortBE();
        join(userId);
        join(ioChannel);
        for (int id : channelIds)
            if (id != 0)
                join(id);

        // Standard security: a 32-byte client random is encrypted with the server's RSA key from
        // the certificate and sent in a security exchange PDU. Only after that is crypto created,
        // so the exchange itself goes out unencrypted.
        if (encryptionMethod != 0) {
            byte[] clientRandom = new byte[32];
            new SecureRandom().nextBytes(clientRandom);
            byte[] secret = RdpCrypto.rsa(clientRandom, serverKey);
            BinaryBuffer b = allocate(SEC_EXCHANGE, 4 + secret.length);
            b.putIntLE(secret.length);
            b.putBytes(secret);
            b.mark();
            transmit(b, SEC_EXCHANGE, ioChannel);
            crypto = new RdpCrypto(clientRandom, serverRandom, encryptionMethod);
            sender.encrypted = true;
        }
        // Client info is sent after crypto exists, so it is encrypted when standard security is
        // used.
        clientInfo(user, password, domain, shell, directory);
        channels.setSenderForAll(sender);
        // Licensing must exist before the first poll, because pollStatus reads licensing.done.
        licensing = new Licensing(settings.licenceStore, server, user, settings.clientName);
        licensing.serverKey = serverKey;
        boolean[] flags = new boolean[1];
        try {
            // Each poll handles one PDU; demandActive sets active once the server's capabilities
            // have been answered. A positive error-info code aborts the connection.
            while (!active) {
                int code = pollStatus(flags);
                if (code > 0)
                    throw new IOException(code + ": " + CodecErrors.describe(code));
            }
        } catch (FormatException e) {
            // a redirection: the first poll reports it, as ConnectThread expects
            redirected = true;
        }
        // redirect() has already closed the socket, so the socket timeout is cleared only on a
        // normal connection. That ends the 30-second read timeout used during the handshake.
        if (!redirected)
            socket.setSoTimeout(0);
        connected = true;
    }

    /** TCP connect and X.224 with protocols (-1: no negotiation); the selected protocol, -1 on refusal. */
    private int open(InetAddress host, int port, String user, int protocols) throws IOException {
        // A fresh socket on every call; connect calls this again after a refusal, having closed
        // the first socket.
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 15000);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(30000);
        streams();
        // Load-balance info from a redirection replaces the cookie. Otherwise, for user "bob" the
        // cookie is 22 bytes, len is 11 + 22 + 8 = 41 with negotiation, and the length indicator
        // byte is 36.
        byte[] cookie = settings.loadBalanceInfo != null ? settings.loadBalanceInfo
                : ("Cookie: mstshash=" + (user == null ? "" : user) + "\r\n").getBytes("ISO-8859-1");
        int len = 11 + cookie.length + (protocols >= 0 ? 8 : 0);
        BinaryBuffer b = new BinaryBuffer(len);
        b.putByte(3);
        b.putByte(0);
        b.putShortBE(len);
        b.putByte(len - 5);
        b.putByte(0xE0);
        // Destination reference, source reference and class option stay zero.
        b.skip(5);
        b.putBytes(cookie);
        // The 8-byte negotiation request: type 1, flags 0, length 8, then the requested protocols.
        if (protocols >= 0) {
            b.putByte(1);
            b.putByte(0);
            b.putShortLE(8);
            b.putIntLE(protocols);
        }
        out.write(b.getBuffer());
        out.flush();
        BinaryBuffer r = readPdu();
        // Skips the length indicator; the high nibble of the next byte must be the connection
        // confirm code 0xD0.
        r.skip(1);
        if ((r.getUnsignedByte() & 0xF0) != 0xD0)
            throw new IOException("The server did not confirm the connection");
        r.skip(5);
        // The negotiation data is optional. Without 8 more bytes the server answered without
        // negotiation, and 0 (standard security) is returned. Type 2 carries the selected protocol
        // and type 3 a failure.
        if (r.getPosition() + 8 <= r.getLimit()) {
            int type = r.getUnsignedByte();
            r.skip(3);
            int value = r.getIntLE();
            if (type == 2)
                return value;
            if (type == 3)
                return -1;
        }
        return 0;
    }

    private void streams() throws IOException {
        in = new BufferedInputStream(socket.getInputStream(), 65536);
        out = socket.getOutputStream();
    }

    private byte[] connectInitial(int selected) {
        int n = channelIds.length;
        // Core 216, security 12, network header 8 plus 12 per channel, and cluster 12. With two
        // channels udLen is 216 + 12 + 8 + 24 + 12 = 272.
        int udLen = 216 + 12 + 8 + 12 * n + 12;
        // The 23 extra bytes are the GCC prefix: 7 bytes, a 2-byte PER length, 12 bytes with the
        // H.221 key, and the 2-byte user data length.
        BinaryBuffer u = new BinaryBuffer(udLen + 23);
        u.putBytes(new byte[]{0, 5, 0, 0x14, 0x7C, 0, 1});
        // Two-byte PER lengths with the high bit set. This one covers the 12 following header
        // bytes, its own 2-byte length and udLen.
        u.putShortBE(0x8000 | (udLen + 14));
        u.putBytes(new byte[]{0, 8, 0, 0x10, 0, 1, (byte) 0xC0, 0, 'D', 'u', 'c', 'a'});
        u.putShortBE(0x8000 | udLen);
        int bpp = settings.colorDepth;
        u.putShortLE(0xC001);
        u.putShortLE(216);
        u.putIntLE(settings.legacy ? 0x00080001 : 0x00080004);
        u.putShortLE(settings.width);
        u.putShortLE(settings.height);
        u.putShortLE(0xCA01);
        u.putShortLE(0xAA03);
        u.putIntLE(settings.keyboardLayout);
        u.putIntLE(2600);
        putFixed(u, settings.clientName, 32);
        u.putIntLE(4);
        u.putIntLE(0);
        u.putIntLE(12);
        u.skip(64);
        u.putShortLE(0xCA01);
        u.putShortLE(1);
        u.putIntLE(0);
        // A 32-bit colour depth is advertised as 24 in this field and is signalled through the
        // value written two fields later.
        u.putShortLE(bpp == 32 ? 24 : bpp);
        u.putShortLE(0x0F);
        u.putShortLE(bpp == 32 ? 3 : 1);
        u.skip(66);
        // The protocol chosen during X.224 negotiation ends the core block.
        u.putIntLE(selected);
        u.putShortLE(0xC002);
        u.putShortLE(12);
        u.putIntLE(0x0B);
        u.putIntLE(0);
        u.putShortLE(0xC003);
        u.putShortLE(8 + 12 * n);
        u.putIntLE(n);
        // Each channel entry is 12 bytes, a name field and a 4-byte options word, matching the 12
        // * n in the lengths.
        for (int i = 0; i < n; i++) {
            u.putName(channels.getChannel(i).getName());
            u.putIntLE(channels.getChannel(i).getOptions());
        }
        boolean session = settings.consoleSession || settings.redirectSessionId != 0;
        u.putShortLE(0xC004);
        u.putShortLE(12);
        // The cluster flags differ when a console session or a session id from a redirection is
        // requested.
        u.putIntLE(session ? 0x0F : 0x0D);
        u.putIntLE(settings.redirectSessionId);
        // Redirection values are consumed by this connection attempt only; loadBalanceInfo was
        // already used by open().
        settings.redirectSessionId = 0;
        settings.loadBalanceInfo = null;
        // MCS connect initial: calling and called domain selectors, the upward flag, target,
        // minimum and maximum domain parameters, then the GCC user data as an octet string.
        return ber(0x7F65, RdpCrypto.concat(ber(4, new byte[]{1}), ber(4, new byte[]{1}), ber(1, new byte[]{(byte) 0xFF}),
                params(34, 2, 0, 1, 0, 1, 65535, 2), params(1, 1, 1, 1, 0, 1, 1056, 2),
                params(65535, 64535, 65535, 1, 0, 1, 65535, 2), ber(4, u.getBuffer())));
    }

    /**
     * Writes at most bytes / 2 - 1 UTF-16 characters and then moves to start + bytes, so a 32-byte
     * field keeps at most 15 characters and at least one untouched trailing pair. A null string
     * leaves the whole field untouched.
     */
    private static void putFixed(BinaryBuffer b, String s, int bytes) {
        int start = b.getPosition();
        if (s != null)
            b.putChars(s.length() >= bytes / 2 ? s.substring(0, bytes / 2 - 1) : s);
        b.setPosition(start + bytes);
    }

    /**
     * Two-byte tags such as 0x7F65 are written high byte first. Lengths below 0x80 take one byte
     * and others take 0x82 plus two bytes; for example 300 becomes 82 01 2C, so content must stay
     * below 65536 bytes.
     */
    static byte[] ber(int tag, byte[] content) {
        int n = content.length;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (tag > 0xFF)
            o.write(tag >> 8);
        o.write(tag);
        if (n < 0x80) {
            o.write(n);
        } else {
            o.write(0x82);
            o.write(n >> 8);
            o.write(n);
        }
        o.write(content, 0, n);
        return o.toByteArray();
    }

    /**
     * A SEQUENCE of INTEGERs. toByteArray yields minimal two's complement, so 65535 is encoded as
     * the three bytes 00 FF FF.
     */
    private static byte[] params(int... values) {
        byte[][] parts = new byte[values.length][];
        for (int i = 0; i < values.length; i++)
            parts[i] = ber(2, BigInteger.valueOf(values[i]).toByteArray());
        return ber(0x30, RdpCrypto.concat(parts));
    }

    /**
     * Short form when the first byte is below 0x80; otherwise its low seven bits give the count of
     * big-endian length bytes that follow.
     */
    private static int berLength(BinaryBuffer p) {
        int n = p.getUnsignedByte();
        if (n < 0x80)
            return n;
        int len = 0;
        for (int i = n & 0x7F; i > 0; i--)
            len = len << 8 | p.getUnsignedByte();
        return len;
    }

    /**
     * PER length: one byte, or two when the first byte's high bit is set, for example 81 20 giving
     * 288.
     */
    private static int perLength(BinaryBuffer p) {
        int n = p.getUnsignedByte();
        return (n & 0x80) != 0 ? (n & 0x7F) << 8 | p.getUnsignedByte() : n;
    }

    /** The MCS connect response (BER) with the GCC conference create response (PER) and its server data. */
    void readConnectResponse(BinaryBuffer p) throws IOException {
        // Expects the connect response tag 0x7F66. Then come the result (an enumerated value of
        // any length), the connect id and domain parameters (both skipped as tag plus length), and
        // the user data octet string whose length marks end.
        if (p.getUnsignedByte() != 0x7F || p.getUnsignedByte() != 0x66)
            throw new IOException("MCS connect response expected");
        berLength(p);
        p.skip(1);
        int result = 0;
        for (int i = berLength(p); i > 0; i--)
            result = result << 8 | p.getUnsignedByte();
        if (result != 0)
            throw new IOException("MCS connect failed (result " + result + ")");
        p.skip(1);
        p.skip(berLength(p));
        p.skip(1);
        p.skip(berLength(p));
        p.skip(1);
        int end = berLength(p);
        end += p.getPosition();
        byte[] b = p.getBuffer();
        int i = p.getPosition();
        // Rather than parsing the GCC conference create response, the code scans for the "McDn"
        // H.221 key that precedes the server data blocks.
        while (i + 4 < end && !(b[i] == 'M' && b[i + 1] == 'c' && b[i + 2] == 'D' && b[i + 3] == 'n'))
            i++;
        p.setPosition(i + 4);
        perLength(p);
        while (p.getPosition() + 4 <= end) {
            int start = p.getPosition();
            int type = p.getShortLE();
            int len = p.getShortLE();
            // A block shorter than its own 4-byte header would stop the position from advancing,
            // so parsing stops there.
            if (len < 4)
                break;
            if (type == 0x0C02) {
                encryptionMethod = p.getIntLE();
                p.skip(4);
                // The random and certificate follow only when the server reported a method and the
                // block is longer than the 12 bytes read so far. The certificate is parsed in
                // place from the backing array.
                if (encryptionMethod != 0 && len > 12) {
                    int randomLen = p.getIntLE();
                    int certLen = p.getIntLE();
                    serverRandom = p.takeBytes(randomLen);
                    serverKey = RdpCrypto.parseCertificate(b, p.getPosition(), certLen);
                }
            } else if (type == 0x0C03) {
                ioChannel = p.getShortLE();
                int n = p.getShortLE();
                // The server's id list is copied only as far as both lists reach; any local ids
                // past the server's count keep their defaults.
                for (int c = 0; c < n && c < channelIds.length; c++)
                    channelIds[c] = p.getShortLE();
            }
            // Each block is left by its declared length, whatever part of it was read.
            p.setPosition(start + len);
        }
    }

    private void join(int id) throws IOException {
        // Channel join request with the initiator and channel id; the reply must be a join confirm
        // (type 15) with result 0.
        int u = userId - 1001;
        writeMcs(new byte[]{0x38, (byte) (u >> 8), (byte) u, (byte) (id >> 8), (byte) id});
        BinaryBuffer r = readPdu();
        r.skip(3);
        if (r.getUnsignedByte() >> 2 != 15 || r.getUnsignedByte() != 0)
            throw new IOException("MCS channel join failed (" + id + ")");
    }

    private void clientInfo(String user, String password, String domain, String shell, String directory)
            throws IOException {
        // The order here is the order of the info packet's length fields and strings; null values
        // are sent as empty strings.
        String[] s = {domain, user, password, shell, directory};
        for (int i = 0; i < s.length; i++)
            if (s[i] == null)
                s[i] = "";
        int flags = 0x1 | 0x2 | 0x10 | 0x20 | 0x40 | 0x100 | 0x10000 | 0x20000;
        // A non-empty password adds 0x8 to the flags.
        if (s[2].length() > 0)
            flags |= 0x8;
        if (settings.compression)
            flags |= 0x80 | (settings.legacy ? 0 : 1) << 9;
        if (settings.audioMode == 1)
            flags |= 0x2000;
        else if (settings.audioMode == 2)
            flags |= 0x80000;
        if (rail())
            flags |= 0x8000; // INFO_RAIL: the server starts the program as a RemoteApp
        String address = socket.getLocalAddress().getHostAddress();
        String dir = "C:\\Windows\\System32\\mstscax.dll";
        // 18 covers code page, flags and five length shorts; each string adds its UTF-16 bytes
        // plus a 2-byte terminator. 6 covers the address family and two lengths, and 172 is the
        // 4-byte bias plus 168 skipped bytes. The final 10 are two ints and a short.
        int len = 18 + 2 * (s[0].length() + s[1].length() + s[2].length() + s[3].length() + s[4].length() + 5)
                + 6 + 2 * (address.length() + 1 + dir.length() + 1) + 172 + 10;
        int secFlags = SEC_INFO | (crypto != null ? SEC_ENCRYPT : 0);
        BinaryBuffer b = allocate(secFlags, len);
        b.putIntLE(0);
        b.putIntLE(flags);
        // The lengths exclude the terminators, which are written separately after each string.
        for (String t : s)
            b.putShortLE(2 * t.length());
        for (String t : s) {
            b.putChars(t);
            b.putShortLE(0);
        }
        b.putShortLE(2);
        b.putShortLE(2 * (address.length() + 1));
        b.putChars(address);
        b.putShortLE(0);
        b.putShortLE(2 * (dir.length() + 1));
        b.putChars(dir);
        b.putShortLE(0);
        // Bias in minutes with the sign reversed: a zone one hour ahead of UTC gives -60.
        b.putIntLE(-TimeZone.getDefault().getRawOffset() / 60000);
        b.skip(168);
        b.putIntLE(0);
        b.putIntLE(settings.performanceFlags);
        b.putShortLE(0);
        b.mark();
        transmit(b, secFlags, ioChannel);
    }

    private int secLength(int secFlags) {
        // Encrypted packets add an 8-byte MAC after the 4-byte flags header, giving 12.
        return secFlags == 0 ? 0 : (secFlags & SEC_ENCRYPT) != 0 ? 12 : 4;
    }

    private int dataFlags() {
        return crypto != null ? SEC_ENCRYPT : 0;
    }

    /**
     * Returns a buffer positioned after space for HEADER and the security header, ready for
     * payload; transmit fills the reserved bytes later.
     */
    BinaryBuffer allocate(int secFlags, int length) {
        int start = HEADER + secLength(secFlags);
        BinaryBuffer b = new BinaryBuffer(start + length);
        b.setPosition(start);
        return b;
    }

    /** Fills the headers before the data (which ends at the buffer's limit), encrypts, writes. */
    private void transmit(BinaryBuffer buffer, int secFlags, int channelId) throws IOException {
        // Every caller here calls mark() after writing its payload; transmit then reads getLimit()
        // as the end of the data.
        byte[] a = buffer.getBuffer();
        int end = buffer.getLimit();
        int data = HEADER + secLength(secFlags);
        synchronized (sendLock) {
            BinaryBuffer h = new BinaryBuffer(a);
            h.putByte(3);
            h.putByte(0);
            // The TPKT length counts the whole packet, headers included.
            h.putShortBE(end);
            h.putByte(2);
            h.putByte(0xF0);
            h.putByte(0x80);
            h.putByte(0x64);
            h.putShortBE(userId - 1001);
            h.putShortBE(channelId);
            h.putByte(0x70);
            // The MCS length covers everything after the 15-byte header, security header included.
            h.putShortBE(0x8000 | (end - HEADER));
            if (secFlags != 0) {
                h.putShortLE(secFlags);
                h.putShortLE(0);
            }
            try {
                if ((secFlags & SEC_ENCRYPT) != 0) {
                    // The MAC is computed over the plaintext and stored right after the flags
                    // before the data is encrypted in place. Both steps, like the write, stay
                    // inside sendLock so packets are encrypted and sent one at a time, in the
                    // order they are written.
                    h.putBytes(crypto.mac(a, data, end - data));
                    crypto.encrypt(a, data, end - data);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            out.write(a, 0, end);
            out.flush();
        }
    }

    private void writeMcs(byte[] mcs) throws IOException {
        // TPKT and X.224 data prefix: 7 bytes, with byte 1 left at zero and a big-endian total
        // length.
        int len = mcs.length + 7;
        byte[] b = new byte[len];
        b[0] = 3;
        b[2] = (byte) (len >> 8);
        b[3] = (byte) len;
        b[4] = 2;
        b[5] = (byte) 0xF0;
        b[6] = (byte) 0x80;
        System.arraycopy(mcs, 0, b, 7, mcs.length);
        synchronized (sendLock) {
            out.write(b);
            out.flush();
        }
    }

    /** One TPKT (positioned after its header) or fast-path PDU (after its length), limit at its end. */
    private BinaryBuffer readPdu() throws IOException {
        // A first byte of 3 means a TPKT. Any other byte starts a fast-path PDU, whose next byte
        // is a length that takes a second byte when its high bit is set.
        int h = in.read();
        int l1 = in.read();
        if (l1 < 0)
            throw new EOFException("The server closed the connection");
        int len, head = 2;
        if (h == 3) {
            len = in.read() << 8 | in.read();
            head = 4;
        } else if ((l1 & 0x80) != 0) {
            // For example 81 20 gives length 288 with a 3-byte header.
            len = (l1 & 0x7F) << 8 | in.read();
            head = 3;
        } else {
            len = l1;
        }
        if (len < head)
            throw new IOException("Bad PDU length " + len);
        byte[] b = new byte[len];
        // Only the first byte is kept in the array; the length bytes stay zero. pollStatus and
        // fastPath test b[0] to tell the two kinds apart.
        b[0] = (byte) h;
        BinaryBuffer.readFully(in, b, head, len - head);
        BinaryBuffer p = new BinaryBuffer(b);
        p.setLimit(len);
        p.setPosition(head);
        return p;
    }

    /** Reads and handles one unit of server traffic; returns the server's error-info code, or 0. */
    public int pollStatus(boolean[] flags) throws Exception {
        // After a redirection every call fails the same way, which is how the caller learns of it.
        if (redirected)
            throw new FormatException();
        BinaryBuffer p = readPdu();
        if (p.getBuffer()[0] != 3)
            return fastPath(p, flags);
        p.skip(3);
        // MCS type 8 is the server's disconnect; anything other than a send data indication (26)
        // is ignored.
        int type = p.getUnsignedByte() >> 2;
        if (type == 8)
            throw new IOException("The server ended the connection");
        if (type != 26)
            return 0;
        p.skip(2);
        int channel = p.getShortBE();
        p.skip(1);
        perLength(p);
        int end = p.getLimit();
        // A security header is present whenever encryption was negotiated, and also on the I/O
        // channel while licensing is still running.
        if (encryptionMethod != 0 || channel == ioChannel && !licensing.done) {
            int secFlags = p.getShortLE();
            p.skip(2);
            if ((secFlags & SEC_ENCRYPT) != 0) {
                // Skips the 8-byte MAC and decrypts the rest of the packet in place.
                p.skip(8);
                crypto.decrypt(p.getBuffer(), p.getPosition(), end - p.getPosition());
            }
            if ((secFlags & SEC_LICENSE) != 0) {
                byte[] reply = licensing.handle(p);
                if (reply != null) {
                    BinaryBuffer b = allocate(SEC_LICENSE, reply.length);
                    b.putBytes(reply);
                    b.mark();
                    transmit(b, SEC_LICENSE, ioChannel);
                }
                return 0;
            }
            if ((secFlags & SEC_REDIRECTION) != 0)
                redirect(p);
        }
        // Data for a virtual channel goes to the channel whose server id matches, addressed by its
        // ChannelList id.
        if (channel != ioChannel) {
            for (int i = 0; i < channelIds.length; i++)
                if (channelIds[i] == channel)
                    channels.dispatchPacket(p, ChannelList.toChannelId(i));
            return 0;
        }
        // A packet can hold several share control PDUs, each led by its total length. The value
        // 0x8000 marks an 8-byte flow PDU that is skipped.
        while (p.getPosition() + 6 <= end) {
            int start = p.getPosition();
            int total = p.getShortLE();
            if (total == 0x8000) {
                p.setPosition(start + 8);
                continue;
            }
            int pduType = p.getShortLE() & 0xF;
            p.skip(2);
            if (pduType == 1) {
                demandActive(p);
            } else if (pduType == 7) {
                // The data PDU is bounded by its own total length, but never past the packet's
                // end.
                int code = data(p, Math.min(end, start + total), flags);
                if (code != 0)
                    return code;
            } else if (pduType == 0xA) {
                p.skip(2);
                redirect(p);
            }
            // A total below the 6-byte share control header would keep the position from moving
            // forward, so the loop ends.
            if (total < 6)
                break;
            p.setPosition(start + total);
        }
        return 0;
    }

    private int data(BinaryBuffer p, int end, boolean[] flags) throws IOException {
        // Skips share id, padding, stream id and uncompressed length. Then come the type, the
        // compression flags and a 2-byte compressed length.
        p.skip(8);
        int type2 = p.getUnsignedByte();
        int compression = p.getUnsignedByte();
        p.skip(2);
        BinaryBuffer d = p;
        if ((compression & 0x20) != 0) {
            // Compressed data is replaced by the decoder's output buffer, so d, not p, is read
            // from here on.
            d = inflate(p.getBuffer(), p.getPosition(), end - p.getPosition(), compression);
        } else if ((compression & 0x80) != 0) {
            // A flush flag without the compressed bit still goes to the decoder, with empty input.
            lz.decode(p.getBuffer(), 0, 0, 0xA0 | compression & 0x0F);
        }
        switch (type2) {
            case 0x02: {
                int type = d.getShortLE();
                if (type == 1)
                    bitmaps(d, flags);
                else if (type == 2)
                    palette(d);
                break;
            }
            case 0x1B: {
                int type = d.getShortLE();
                d.skip(2);
                RdpCanvas c = settings.renderer;
                // Pointer messages 1, 3 and 7 go to the renderer directly. The rest are mapped to
                // fast-path codes: 6 to 9, 8 to 0xB and 9 to 0xC. Anything else becomes 0, which
                // pointer() ignores.
                if (type == 1 && c != null)
                    c.systemPointer(d.getIntLE() == 0);
                else if (type == 3 && c != null)
                    c.movePointer(d.getShortLE(), d.getShortLE());
                else if (type == 7 && c != null)
                    c.usePointer(d.getShortLE());
                else
                    pointer(type == 6 ? 9 : type == 8 ? 0xB : type == 9 ? 0xC : 0, d);
                break;
            }
            case 0x2F:
                // Set error info: its code is returned so the caller can stop.
                return d.getIntLE();
        }
        return 0;
    }

    private BinaryBuffer inflate(byte[] a, int off, int len, int type) throws IOException {
        if (lz.decode(a, off, len, type) < 0)
            throw new IOException("Bulk decompression failed");
        return lz.toBuffer();
    }

    private int fastPath(BinaryBuffer p, boolean[] flags) throws IOException, GeneralSecurityException {
        int end = p.getLimit();
        // An encrypted fast-path PDU carries an 8-byte MAC before the updates, which are decrypted
        // together in place.
        if ((p.getBuffer()[0] & 0x80) != 0) {
            p.skip(8);
            crypto.decrypt(p.getBuffer(), p.getPosition(), end - p.getPosition());
        }
        while (p.getPosition() + 3 <= end) {
            int h = p.getUnsignedByte();
            int code = h & 0xF;
            // Fragmentation values: 0 whole, 2 first, 3 middle, 1 last. For example pieces of
            // 1000, 1000 and 200 bytes are delivered once, as one 2200-byte update.
            int fragment = h >> 4 & 3;
            // The compression byte exists only when bit 7 of the header is set.
            int compression = (h & 0x80) != 0 ? p.getUnsignedByte() : 0;
            int size = p.getShortLE();
            int start = p.getPosition();
            byte[] a = p.getBuffer();
            int off = start, len = size;
            if ((compression & 0x20) != 0) {
                BinaryBuffer d = inflate(a, start, size, compression);
                a = d.getBuffer();
                off = d.getPosition();
                len = d.getLimit() - off;
            } else if ((compression & 0x80) != 0) {
                lz.decode(a, 0, 0, 0xA0 | compression & 0x0F);
            }
            // The next update is found from the wire size, whether or not this one was
            // decompressed.
            p.setPosition(start + size);
            if (fragment != 0) {
                // A first fragment clears whatever an earlier incomplete sequence left behind.
                if (fragment == 2)
                    fragments.reset();
                fragments.write(a, off, len);
                if (fragment != 1)
                    continue;
                a = fragments.toByteArray();
                off = 0;
                len = a.length;
            }
            BinaryBuffer d = new BinaryBuffer(a, off, off + len);
            d.setLimit(off + len);
            RdpCanvas c = settings.renderer;
            switch (code) {
                case 0x1:
                    d.skip(2);
                    bitmaps(d, flags);
                    break;
                case 0x2:
                    d.skip(2);
                    palette(d);
                    break;
                case 0x5:
                case 0x6:
                    if (c != null)
                        c.systemPointer(code == 0x5);
                    break;
                case 0x8:
                    if (c != null)
                        c.movePointer(d.getShortLE(), d.getShortLE());
                    break;
                case 0xA:
                    if (c != null)
                        c.usePointer(d.getShortLE());
                    break;
                default:
                    // Codes without a case here, including 0 for orders, reach pointer(), which
                    // ignores all but 9, 0xB and 0xC.
                    pointer(code, d);
            }
        }
        return 0;
    }

    private void bitmaps(BinaryBuffer d, boolean[] flags) {
        RdpCanvas c = settings.renderer;
        int n = d.getShortLE();
        for (int i = 0; i < n; i++) {
            int left = d.getShortLE(), top = d.getShortLE(), right = d.getShortLE(), bottom = d.getShortLE();
            // Each rectangle has 18 bytes of header before its data.
            int width = d.getShortLE(), height = d.getShortLE(), bpp = d.getShortLE(), fl = d.getShortLE();
            int len = d.getShortLE();
            int off = d.getPosition();
            boolean compressed = (fl & 1) != 0;
            // Compressed data starts with an 8-byte header unless flag 0x400 says there is none;
            // that header is not passed to the renderer.
            int skip = compressed && (fl & 0x400) == 0 ? 8 : 0;
            if (c != null)
                c.drawBitmap(left, top, right, bottom, width, height, bpp, compressed, d.getBuffer(), off + skip, len - skip);
            d.setPosition(off + len);
        }
        // The flag is set after any bitmap update, even one with zero rectangles, and whether or
        // not a renderer is present.
        if (flags != null && flags.length > 0)
            flags[0] = true;
    }

    private void palette(BinaryBuffer d) {
        d.skip(2);
        int[] rgb = new int[d.getIntLE()];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = d.getUnsignedByte() << 16 | d.getUnsignedByte() << 8 | d.getUnsignedByte();
        if (settings.renderer != null)
            settings.renderer.setPalette(rgb);
    }

    /** Fast-path pointer codes: 9 color (24 bpp), 0xB new pointer, 0xC large pointer. */
    private void pointer(int code, BinaryBuffer d) {
        RdpCanvas c = settings.renderer;
        if (c == null || code != 9 && code != 0xB && code != 0xC)
            return;
        // Colour pointers have a fixed 24 bpp, while new and large pointers carry their own bpp
        // first.
        int bpp = code == 9 ? 24 : d.getShortLE();
        int index = d.getShortLE(), x = d.getShortLE(), y = d.getShortLE(), w = d.getShortLE(), h = d.getShortLE();
        // Large pointers use 4-byte mask lengths, the others 2 bytes. The XOR data comes first in
        // the stream, although its length is read second.
        int andLen = code == 0xC ? d.getIntLE() : d.getShortLE();
        int xorLen = code == 0xC ? d.getIntLE() : d.getShortLE();
        byte[] xor = d.takeBytes(xorLen);
        byte[] and = d.takeBytes(andLen);
        c.setPointer(index, x, y, w, h, bpp, and, xor);
    }

    private void demandActive(BinaryBuffer p) throws IOException {
        shareId = p.getIntLE();
        int sourceLen = p.getShortLE();
        // Skips the combined capabilities length and the source descriptor.
        p.skip(2 + sourceLen);
        int n = p.getShortLE();
        p.skip(2);
        // The client's own depth is used unless the server sends a bitmap capability (type 2),
        // whose first field replaces it.
        serverBpp = settings.colorDepth;
        for (int i = 0; i < n; i++) {
            int start = p.getPosition();
            int type = p.getShortLE();
            int len = p.getShortLE();
            if (type == 2)
                serverBpp = p.getShortLE();
            p.setPosition(start + len);
        }
        // Confirm active, then synchronize, control cooperate and request control, and font list.
        // active is set only after all of them are written.
        confirmActive();
        BinaryBuffer b = data(4);
        b.putShortLE(1);
        b.putShortLE(1002);
        sendData(b, 0x1F);
        for (int action : new int[]{4, 1}) {
            b = data(8);
            b.putShortLE(action);
            b.skip(6);
            sendData(b, 0x14);
        }
        b = data(8);
        b.skip(4);
        b.putShortLE(3);
        b.putShortLE(0x32);
        sendData(b, 0x27);
        active = true;
    }

    private static void cap(BinaryBuffer b, int type, int len) {
        b.putShortLE(type);
        b.putShortLE(len);
    }

    /** Whether a RemoteApp (rail) channel is registered. */
    private boolean rail() {
        for (int i = 0; i < channels.getCount(); i++)
            if (channels.getChannel(i).getName().startsWith("rail\0"))
                return true;
        return false;
    }

    private void confirmActive() throws IOException {
        boolean rail = rail();
        // The sum of the 13 capability sets below is 386; the rail set adds 8. Any change to a set
        // must keep this sum, the count and the combined length in step.
        int caps = rail ? 394 : 386;
        // 26 bytes come before the capabilities: share control 6, share id 4, originator 2, two
        // lengths 4, the 6-byte source descriptor, count 2 and padding 2.
        BinaryBuffer b = allocate(dataFlags(), 26 + caps);
        b.putShortLE(26 + caps);
        b.putShortLE(0x13);
        b.putShortLE(userId);
        b.putIntLE(shareId);
        b.putShortLE(0x03EA);
        b.putShortLE(6);
        // The combined length includes the 4-byte count and padding.
        b.putShortLE(caps + 4);
        b.putBytes(new byte[]{'M', 'S', 'T', 'S', 'C', 0});
        b.putShortLE(rail ? 14 : 13);
        b.putShortLE(0);
        cap(b, 1, 24);
        b.putShortLE(1);
        b.putShortLE(3);
        b.putShortLE(0x200);
        b.skip(4);
        b.putShortLE(0x0405);
        b.skip(8);
        cap(b, 2, 28);
        b.putShortLE(serverBpp);
        b.putShortLE(1);
        b.putShortLE(1);
        b.putShortLE(1);
        b.putShortLE(settings.width);
        b.putShortLE(settings.height);
        b.skip(4);
        b.putShortLE(1);
        b.skip(2);
        b.putShortLE(1);
        b.skip(2);
        cap(b, 3, 88);
        b.skip(20);
        b.putShortLE(1);
        b.putShortLE(20);
        b.skip(2);
        b.putShortLE(1);
        b.skip(2);
        b.putShortLE(0x2A);
        b.skip(52);
        cap(b, 4, 40);
        b.skip(36);
        cap(b, 8, 10);
        b.putShortLE(1);
        b.putShortLE(25);
        b.putShortLE(25);
        cap(b, 13, 88);
        b.putShortLE(0x15);
        b.skip(2);
        b.putIntLE(settings.keyboardLayout);
        b.putIntLE(4);
        b.putIntLE(0);
        b.putIntLE(12);
        b.skip(64);
        cap(b, 15, 8);
        b.skip(4);
        cap(b, 16, 52);
        b.skip(48);
        cap(b, 17, 12);
        b.skip(8);
        cap(b, 20, 12);
        b.putIntLE(0);
        b.putIntLE(1600);
        cap(b, 12, 8);
        b.putShortLE(1);
        b.skip(2);
        cap(b, 9, 8);
        b.skip(4);
        cap(b, 14, 8);
        b.putShortLE(1);
        b.skip(2);
        if (rail) { // Remote Programs (MS-RDPERP 2.2.1.1.1): TS_RAIL_LEVEL_SUPPORTED
            cap(b, 0x17, 8);
            b.putIntLE(1);
        }
        b.mark();
        transmit(b, dataFlags(), ioChannel);
    }

    private BinaryBuffer data(int length) {
        // Reserves 18 bytes of share control and share data headers before the payload; sendData
        // fills them in afterwards.
        BinaryBuffer b = allocate(dataFlags(), 18 + length);
        b.skip(18);
        return b;
    }

    private void sendData(BinaryBuffer b, int type2) throws IOException {
        int flags = dataFlags();
        int start = HEADER + secLength(flags);
        // The current position marks the end of the payload. mark() must run before the rewind,
        // because transmit reads that end as the limit.
        int end = b.getPosition();
        b.mark();
        b.setPosition(start);
        b.putShortLE(end - start);
        b.putShortLE(0x17);
        b.putShortLE(userId);
        b.putIntLE(shareId);
        b.putByte(0);
        b.putByte(1);
        // For a 16-byte input payload the total is 34 and this field is 20, the total minus the 14
        // bytes written up to this point.
        b.putShortLE(end - start - 14);
        b.putByte(type2);
        b.skip(3);
        transmit(b, flags, ioChannel);
    }

    /** Server redirection (at the packet's Flags field): points the settings at the target. */
    private void redirect(BinaryBuffer p) throws FormatException {
        // Skips flags and length. The fields are read only in this order: session id, redirection
        // flags, then the optional address, load-balance info, user name, domain, skipped password
        // and FQDN.
        p.skip(4);
        int session = p.getIntLE();
        int rf = p.getIntLE();
        String address = null, fqdn = null;
        if ((rf & 0x1) != 0)
            address = p.readString(p.getIntLE());
        if ((rf & 0x2) != 0)
            settings.loadBalanceInfo = p.takeBytes(p.getIntLE());
        if ((rf & 0x4) != 0)
            settings.username = p.readString(p.getIntLE());
        if ((rf & 0x8) != 0)
            settings.domain = p.readString(p.getIntLE());
        if ((rf & 0x10) != 0)
            p.skip(p.getIntLE());
        if ((rf & 0x100) != 0)
            fqdn = p.readString(p.getIntLE());
        // With flag 0x80 set, the server stays unchanged even when an address was given.
        if ((rf & 0x80) == 0 && (address != null || fqdn != null))
            settings.server = address != null ? address : fqdn;
        settings.redirectSessionId = session;
        // The socket is closed and the exception ends the poll. The next connection picks up the
        // server, session id and load-balance info stored here.
        close();
        throw new FormatException();
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        // Cleared before closing, so another thread sees the session as ended while the poll
        // thread fails on the closed socket.
        connected = false;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }

    public void sendScancode(int flags, int code) {
        // Message type 4 with the key code in the x position and 0 for y.
        sendInput(4, flags, code, 0);
    }

    public void sendInput(int messageType, int flags, int x, int y) {
        try {
            // One slow-path input event: count, then 6 skipped bytes of padding and event time,
            // and the type, flags and two values, 16 bytes in all.
            BinaryBuffer b = data(16);
            b.putShortLE(1);
            b.skip(6);
            b.putShortLE(messageType);
            b.putShortLE(flags);
            b.putShortLE(x);
            b.putShortLE(y);
            sendData(b, 0x1C);
        } catch (IOException e) {
            // a broken connection ends the poll loop, which reports it
        }
    }

    /** A unicode character: press and release. */
    public void send(int codePoint) throws IOException {
        // Code points above the BMP give two UTF-16 units. For example U+1F600 yields four 12-byte
        // events: both presses, then both releases.
        char[] chars = Character.toChars(codePoint);
        BinaryBuffer b = data(4 + 24 * chars.length);
        b.putShortLE(2 * chars.length);
        b.skip(2);
        // The outer loop sends every press before any release, with flag 0x8000 marking the
        // releases.
        for (int release = 0; release <= 0x8000; release += 0x8000) {
            for (char ch : chars) {
                b.skip(4);
                b.putShortLE(5);
                b.putShortLE(release);
                b.putShortLE(ch);
                b.skip(2);
            }
        }
        sendData(b, 0x1C);
    }

    private final class Sender extends ChannelSender {
        @Override
        public BinaryBuffer allocate(int secFlags, int length) {
            return RdpSession.this.allocate(secFlags, length);
        }

        @Override
        public void send(BinaryBuffer buffer, int secFlags, int channelId) throws ChannelException {
            // Ids in ChannelList numbering are mapped to the server's id at the same position; ids
            // outside that range are sent unchanged.
            int i = channelId - ChannelList.toChannelId(0);
            try {
                transmit(buffer, secFlags, i >= 0 && i < channelIds.length ? channelIds[i] : channelId);
            } catch (IOException e) {
                // The I/O failure is passed on only as text in the ChannelException.
                throw new ChannelException(e.toString());
            }
        }
    }
}
