/*
 * Maps a numeric disconnect reason from the server to a user-facing English sentence. Known codes
 * are matched exactly first; an unknown code then falls into a range text for protocol, connection
 * broker or licensing errors, and anything else gets a generic disconnect message. The lookup is
 * static and keeps no state.
 */
package app.core.codec;

/** Short texts for the server's error-info codes (MS-RDPBCGR 2.2.5.1.1). */
public final class CodecErrors {
    /**
     * Private constructor: the class only offers the static lookup.
     */
    private CodecErrors() {
    }

    /**
     * Never returns null, since every path ends in a fixed string. Codes without a case and
     * outside the ranges below, such as 0x0008 or 0x000D, get the generic message.
     */
    public static String describe(int code) {
        switch (code) {
            case 0x0001: return "Disconnected by an administrative tool on the server";
            case 0x0002: return "Logged off by an administrative tool on the server";
            case 0x0003: return "The session's idle time limit was reached";
            case 0x0004: return "The session's time limit was reached";
            case 0x0005: return "Another user connected to the session";
            case 0x0006: return "The server ran out of memory";
            case 0x0007: return "The server denied the connection";
            case 0x0009: return "The user has no right to log on to this server";
            case 0x000A: return "The server requires the user to enter credentials";
            case 0x000B: return "Disconnected by an administrative tool in the session";
            case 0x000C: return "The user logged off";
            case 0x000F: return "The display driver was not ready";
            case 0x0010: return "The desktop window manager crashed";
            case 0x0011: return "The display driver failed to start";
            case 0x0012: return "The display driver failed";
            case 0x0017: return "Winlogon crashed on the server";
            case 0x0018: return "CSRSS crashed on the server";
            case 0x0019: return "The server is shutting down";
            case 0x001A: return "The server is rebooting";
            case 0x0100: return "Licensing: internal error";
            case 0x0101: return "Licensing: no license server available";
            case 0x0102: return "Licensing: no license available for this client";
            case 0x0103: return "Licensing: the server received a bad message";
            case 0x0104: return "Licensing: the client's hardware id does not match its license";
            case 0x0105: return "Licensing: the client's license is invalid";
            case 0x0106: return "Licensing: network error during licensing";
            case 0x0107: return "Licensing: the client ended the licensing protocol";
            case 0x0108: return "Licensing: a licensing message was wrongly encrypted";
            case 0x0109: return "Licensing: the client's license could not be upgraded";
            case 0x010A: return "Licensing: the server accepts no remote connections";
            case 0x0400: return "Connection broker: target endpoint not found";
            case 0x0402: return "Connection broker: target endpoint is loading";
            case 0x0404: return "Connection broker: redirecting to the target endpoint failed";
            case 0x0405: return "Connection broker: waking the virtual machine failed";
            case 0x0406: return "Connection broker: booting the virtual machine failed";
            case 0x0408: return "Connection broker: no free endpoint in the pool";
            case 0x0409: return "Connection broker: the connection was cancelled";
            case 0x1191: return "The session keys could not be updated";
            case 0x1192: return "The server could not decrypt the client's data";
            case 0x1193: return "The server could not encrypt its data";
            case 0x1194: return "Encryption package mismatch";
            case 0x1195: return "The server could not decrypt the client's data";
        }
        // The ranges are checked only after the switch, so exact texts win: 0x1192 keeps its own
        // text, while 0x10D0 gets this generic protocol text.
        if (code >= 0x10C9 && code <= 0x1195)
            return "Protocol error (the server rejected data the client sent)";
        // Example: 0x0403 has no case, so it lands here.
        if (code >= 0x0400 && code <= 0x04FF)
            return "Connection broker error";
        // Example: 0x0150 has no case and reads as a licensing error.
        if (code >= 0x0100 && code <= 0x01FF)
            return "Licensing error";
        // Everything else, including 0 and negative codes, ends here.
        return "Disconnected by the server";
    }
}
