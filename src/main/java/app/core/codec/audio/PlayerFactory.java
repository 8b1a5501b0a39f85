/*
 * AudioOutputChannel calls create per format change; a null return drops that wave.
 */
package app.core.codec.audio;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

/** Makes the player the sound channel writes PCM of the given format to. */
public abstract class PlayerFactory {

    public abstract AudioOutput create(AudioFormat fmt, int bufferSize);
}
