package com.privitra;

import app.core.codec.audio.AudioFormat;
import app.core.codec.audio.Player;
import app.core.codec.audio.PlayerFactory;

/**
 * Supplies players to the audio output channel by delegating to AudioPlayer.create.
 */
public final class AudioPlayerFactory extends PlayerFactory {

    @Override
    public final Player create(AudioFormat fmt, int buf) {
        return AudioPlayer.create(fmt, buf);
    }

}
