/*
 * Mutable per-channel predictor state for ADPCM decoding: the last two samples, the current step
 * size and the two predictor coefficients.
 */
package app.audio.codec;

public final class AdpcmState {

    public short lastSample;
    public short prevSample;

    public int stepSize;

    public int coef1;
    public int coef2;

    private int pad1 = 0;
    private short pad2 = 0;
    private int pad3 = 0;

    public AdpcmState() {
    }

}
