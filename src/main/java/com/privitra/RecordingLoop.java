/*
 * Thread body that starts the recorder and copies each filled block to capture.listener until
 * capture.running is cleared or a read fails. It shares the running and recording flags with
 * AudioCapture, and reads with a block sized by capture.bufferBytes.
 */
package com.privitra;

import android.media.AudioRecord;

/** AudioCapture's capture loop: reads the recorder and hands each block to the listener. */
final class RecordingLoop extends Thread {

    private AudioCapture capture;

    RecordingLoop(AudioCapture capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        AudioRecord recorder = capture.recorder;
        byte[] block = new byte[capture.bufferBytes];
        capture.running = true;
        try {
            recorder.startRecording();
            capture.recording = true;
            while (capture.running) {
                int n = recorder.read(block, 0, block.length);
                // a negative count is an error: the recorder was stopped or released
                if (n < 0) {
                    break;
                }
                if (n > 0) {
                    capture.listener.write(block, 0, n);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on every exit, exceptions included, so recording is true only while the loop
        // runs.
        capture.recording = false;
    }
}
