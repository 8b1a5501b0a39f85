/*
 * Holds constant defaults for connection settings; the class cannot be instantiated.
 */
package app.codec;

/** Defaults the connection settings take. */
public final class RdpDefaults {
    /** TS_PERF flags the "effects" option asks for: font smoothing and desktop composition on. */
    public static final int performanceFlags = 0x00000180;

    private RdpDefaults() {
    }
}
