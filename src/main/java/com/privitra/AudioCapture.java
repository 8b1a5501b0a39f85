/*
 * Records microphone PCM through an AudioRecord for the audio input channel. setFormat stores the
 * sample rate and channel count and fixes samples at 16 bits; it must run before open, which reads
 * those fields. open then sizes the recorder and the byte count of one block. startCapture runs a
 * RecordingLoop on its own thread over this object's package-visible fields, and stopCapture
 * clears running, stops and releases the recorder and waits for that thread.
 */
package com.privitra;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.audio.input.CaptureDevice;
import app.codec.audio.AudioOutput;

public final class AudioCapture extends CaptureDevice {
    /**
     * Audio input device backed by AudioRecord; samples are always 16 bit.
     */

    private int sampleRate;
    private int bitsPerSample;
    private int channels;
    private int frames;
    private Thread captureThread;

    Object lock;
    AudioOutput listener;
    AudioRecord recorder;
    int bufferBytes;

    volatile boolean running;
    volatile boolean recording;

    public AudioCapture() {
        this.lock = new Object();
    }

    @Override
    public final boolean open(int framesPerBlock) {
        this.frames = framesPerBlock;

        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        int encoding = bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        // getMinBufferSize returns a byte count, or a negative error code when this rate, channel
        // layout and encoding are not supported; that is why the check below treats zero or less
        // as failure and creates no recorder.
        int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        // Bytes in one block, kept as bufferBytes. For example 1024 frames of 16-bit stereo give
        // 1024 * 2 * 2 = 4096.
        int asked = frames * (bitsPerSample / 8) * channels;

        System.out.println("min Buffer Size=" + minBufSize + " asked=" + asked);

        if (minBufSize <= 0) {
            return false;
        }

        // The recorder's own buffer is twelve times the platform minimum and does not depend on
        // the block size asked for.
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, minBufSize * 12);

        this.bufferBytes = asked;
        return true;
    }

    @Override
    public final void setFormat(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = 16;
    }

    @Override
    public final void setListener(AudioOutput listener) {
        this.listener = listener;
    }

    @Override
    public final void startCapture() {
        RecordingLoop l = new RecordingLoop(this);

        this.captureThread = new Thread(l);
        this.captureThread.start();
    }

    @Override
    public final void stopCapture() {
        this.running = false;
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();

            // The thread is joined only after the recorder is stopped and released, and recorder
            // is set to null only after the join returns.
            if (this.captureThread != null) {
                try {
                    this.captureThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // released: a second stop (channel closed, then the connection) has nothing to stop
            this.recorder = null;
        }
    }

}
