/*
 * Plays short sounds through a SoundPool at the current media volume: loadSound maps a caller's
 * key to the sound ID returned by the pool, and playSound looks that key up to play it.
 */
package app.device2;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * A sound player based on SoundPool
 */
public class SoundPlayer {
    private Activity activity;
    private SoundPool soundPool;
    private HashMap soundIds;
    private AudioManager audioManager;

    public SoundPlayer(Activity activity) {
        this.activity = activity;
        // Up to four streams can play at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap();
        audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void loadSound(int key, int resId) {
        soundIds.put(key, soundPool.load(activity, resId, 1));
    }

    public void playSound(int key) {
        if (!soundIds.containsKey(key)) {
            // Keys that were never loaded are ignored without error.
            return;
        }
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the stream index to 0..1: index 7 of a maximum of 15 plays at about 0.47 on both
        // channels, once, at normal rate.
        volume = volume / maxVolume;
        soundPool.play((int) soundIds.get(key),
                volume, volume, 1, 0, 1);
    }
}
