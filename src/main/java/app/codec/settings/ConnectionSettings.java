/*
 * Mutable holder for one connection's parameters: public fields with defaults (800x600 at 16 bits,
 * the standard RDP port 3389), boolean switches tied one-to-one to option bits, fields the engine
 * writes back after negotiation or a redirection, and the collaborators handed to the session.
 * Nothing is checked except the colour depth, which setColorDepth clamps; every other field takes
 * any value assigned to it.
 */
package app.codec.settings;

import app.codec.internal.KeyValueStore;
import app.codec.log.Logger;
import app.core.codec.audio.PlayerFactory;
import com.privitra.RdpCanvas;
import fs.handles.ChannelDefinition;

/**
 * One connection's settings: RdpView fills them from the server entry, ConnectThread and the
 * engine read them.
 */
public final class ConnectionSettings {

    /**
     * Static, so one logger is shared by every settings instance; it stays null until something
     * assigns it.
     */
    public static Logger logger;

    public String server;
    public int port = 3389;
    public String username = "";
    public String password = "";
    public String domain = "";
    public String program = "";
    public String workingDirectory = "";
    /**
     * Unlike the other strings it has no default, so it stays null until set.
     */
    public String clientName;

    public int width = 800;
    public int height = 600;
    public int colorDepth = 16;
    public int keyboardLayout = 0x409;
    /** TS_PERF flags; the default turns the visual effects off (option bit 32 turns them on). */
    public int performanceFlags = 0x6F;

    /** Option bit 1. */
    public boolean consoleSession;
    /** Option bit 2. */
    public boolean clipboard;
    /** Option bit 4: external storage as a drive. */
    public boolean diskRedirect;
    /** Option bit 64: microphone to the server. */
    public boolean needAudioInput;
    /** Option bit 128: the older protocol level, standard RDP security and 8K bulk compression. */
    public boolean legacy;
    /** Option bit 256. */
    public boolean requireCredentials;
    /** Option bit 512 clear: bulk compression asked of the server. */
    public boolean compression;
    /** 0 plays sound on this device, 1 leaves it on the server, 2 plays none. */
    public int audioMode = 1;
    /** The buffer multiple the audio player uses. */
    public int bufferSize = 6;

    /** Set by the engine after negotiation: 1 for TLS, 0 for standard RDP security. */
    public int encryption;
    /** From a server redirection: the session to join and the routing token, used once by the next connect. */
    public int redirectSessionId;
    public byte[] loadBalanceInfo;

    public KeyValueStore licenceStore;
    public RdpCanvas renderer;
    public PlayerFactory audioFactory;
    public ChannelDefinition[] driveDefinitions;

    /** 8, 15, 16, 24 or 32 bits; anything else falls back to 16. */
    public void setColorDepth(int depth) {
        // Any other value, such as 12 or 0, becomes 16; 15 stays 15.
        colorDepth = depth == 8 || depth == 15 || depth == 24 || depth == 32 ? depth : 16;
    }
}
