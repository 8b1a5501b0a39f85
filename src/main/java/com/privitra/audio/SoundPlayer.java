/*
 * Loads two sounds into a SoundPool under keys 0 and 1 and plays one by key, scaled to the music
 * stream's current volume. load must run before play, because play uses the pool, map and audio
 * manager that load creates.
 */
package com.privitra.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.privitra.serversmanager.R;

import java.util.HashMap;

final public class SoundPlayer
{
	private SoundPool soundPool;
	private HashMap sounds;
	private AudioManager audioManager; 
	
	final public void load(Context context)
	{
		
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		sounds = new HashMap();
		
		sounds.put(0, soundPool.load(context, R.raw.click, 1));
		sounds.put(1, soundPool.load(context, R.raw.ding, 1));

		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	final public void play(int soundId)
	{
		// The ratio of current to maximum music volume, for example 5 of 15 gives about 0.33 for
		// both channels.
		float volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		soundPool.play((Integer)sounds.get(soundId), volume, volume, 1, 0, 1);
	}
}
