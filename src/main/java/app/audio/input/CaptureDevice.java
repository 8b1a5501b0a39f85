/*
 * Abstract microphone contract: a caller sets the format, opens with a block size in frames,
 * attaches a listener for the captured PCM, then starts and stops capture.
 */
package app.audio.input;

import app.codec.audio.AudioOutput;

/** A microphone: captured 16-bit PCM goes to the listener. */
public abstract class CaptureDevice {

    public abstract void setFormat(int sampleRate, int channels);

    /** False when the device cannot record at the format set. */
    public abstract boolean open(int framesPerBlock);

    public abstract void setListener(AudioOutput listener);

    public abstract void startCapture();

    public abstract void stopCapture();
}
