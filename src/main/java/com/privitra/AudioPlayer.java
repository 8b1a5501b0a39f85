/*
 * Adapts an Android AudioTrack to the codec's AudioOutput interface. The static create picks
 * encoding and channel settings from the AudioFormat, sizes a streaming track at the platform
 * minimum and wraps it. After that, play, write, flush, setVolume and close delegate to that one
 * track, while open only records a flag.
 */
package com.privitra;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

import java.io.IOException;

/**
 * AudioPlayer - audio player
 * 
 */
public final class AudioPlayer extends AudioOutput {
	private AudioTrack track;
	private boolean opened;
	
	/**
	 * create instance of AudioOutput
	 */
	private AudioPlayer(AudioTrack track) {
		this.track = null;
		this.opened = false;
		this.track = track;
	}

	/**
	 * Parses the legacy string SDK field, so any platform level above 2 counts as supported.
	 */
	public static boolean isSupported() {
		return (Integer.parseInt(Build.VERSION.SDK) > 2);
	}
	
	/**
	 * Returns null when unsupported, when the minimum buffer size is not positive, or when
	 * creation throws. Parameter bufferSize is only logged.
	 */
	protected static AudioPlayer create(AudioFormat format, int bufferSize) {
		System.out.println("---------------get isstance");
		if (isSupported()) {
			try {
				// 16-bit samples select encoding 2 and every other sample width selects 3; one
				// channel selects configuration 2 and any other count selects 3.
				int encoding = 3;
				if (format.bitsPerSample == 16) {
					encoding = 2;
				}
				int channelConfig = 3;
				if (format.channels == 1) {
					channelConfig = 2;
				}
				int size = AudioTrack.getMinBufferSize(
							format.sampleRate, channelConfig, encoding);
				System.out.println("XXXX timesbuffer=" + bufferSize + " minBuffer=" + size);
				// A zero or negative minimum means the platform rejected these settings, so no
				// track is made and null is returned.
				if (size > 0) {
					// The buffer is exactly the reported minimum, in streaming mode.
					AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 
								format.sampleRate, channelConfig, encoding, size, AudioTrack.MODE_STREAM);
					return new AudioPlayer(track);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} 
		}
		return null;
	}
	
	@Override
	public void play() {
		System.out.println("---------------play");
		track.play();
	}
	
	@Override
	public void close() {
		System.out.println("---------------close");
		track.release();
		opened = false;
	}
	
	@Override
	public void setVolume(int left, int right) {
		// Maps 0–65535 linearly onto 0.0–1.0 per channel, so 32767 gives about 0.5; larger inputs
		// give gains above 1.
		track.setStereoVolume((float)(left / 65535.0), (float)(right / 65535.0));
	}
	
	@Override
	public int write(byte[] buff, int offset, int count) throws IOException {
		int ret = track.write(buff, offset, count);
		// A write that accepts no bytes, or that returns a negative error code, becomes an
		// IOException; a partial write returns its count.
		if (ret <= 0) {
			throw new IOException("Write audio data error.");
		}
		return ret;
	}
	
	@Override
	public void flush() {
		System.out.println("---------------flush");
		track.flush();
	}
	
	@Override
	public void open() {
		System.out.println("---------------open");
		opened = true;		
	}
}
