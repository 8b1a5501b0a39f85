/*
 * Gives the audio output channel AudioPlayer instances built from the requested format and buffer
 * size.
 */
package com.privitra;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;
import app.core.codec.audio.PlayerFactory;

public final class AudioPlayerFactory extends PlayerFactory {

    @Override
    public final AudioOutput create(AudioFormat fmt, int buf) {
        return AudioPlayer.create(fmt, buf);
    }

}
