/*
 * Plays alarm tones through one shared SoundPool and records each running stream under a token the
 * caller picks, so it can be stopped later. Building the single instance loads eleven raw sounds
 * keyed 0 to 10 and reads the music stream's maximum volume. play sets the system music volume
 * from a 0–10 scale, waits, starts the sound and stores its stream id. stop looks the token up and
 * ends that stream.
 */
package com.fenvara.antiloss.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.fenvara.eTracker.R;

import java.util.HashMap;
import java.util.Map;

public class AlarmSoundPlayer {
    private static AlarmSoundPlayer instance = null;
    private Context context = null;
    private SoundPool soundPool;//语音池
    //当前播放语音的id
    private int lastStreamId=0;
    private Map<Integer,Integer> soundIds;

    private int maxVolume = 0;

    private Map<String,Integer> playingStreams = new HashMap<String,Integer>();
    AudioManager audioManager;

    /**
     * Later calls ignore their context argument; the context from the first call stays held for as
     * long as the instance lives.
     */
    public static AlarmSoundPlayer getInstance(Context context) {
        if(instance == null) {
            instance = new AlarmSoundPlayer(context);
        }
        return instance;
    }

    @SuppressLint("UseSparseArrays")
    private AlarmSoundPlayer(Context context) {
        this.context = context;
        //限制同时播放的音频数量为11个
        soundPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<Integer,Integer>();
        // Keys 0–10 are the id values play accepts. SoundPool.load works asynchronously, so a
        // sound played right after construction may not be ready yet.
        soundIds.put(0,soundPool.load(this.context, R.raw.alarm,1));
        soundIds.put(1,soundPool.load(this.context, R.raw.alarm_bird,1));
        soundIds.put(2,soundPool.load(this.context, R.raw.alarm_car,1));
        soundIds.put(3,soundPool.load(this.context, R.raw.alarm_cat,1));
        soundIds.put(4,soundPool.load(this.context, R.raw.alarm_chatcall,1));
        soundIds.put(5,soundPool.load(this.context, R.raw.alarm_dog,1));
        soundIds.put(6,soundPool.load(this.context, R.raw.alarm_fire,1));
        soundIds.put(7,soundPool.load(this.context, R.raw.alarm_music,1));
        soundIds.put(8,soundPool.load(this.context, R.raw.alarm_radar,1));
        soundIds.put(9,soundPool.load(this.context, R.raw.alarm_trumpet,1));
        soundIds.put(10,soundPool.load(this.context, R.raw.alarm_whistle,1));
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC);
    }

    public void play(int id, int volume, boolean loop, String tokenKey) {
        // Maps volume 0–10 onto the stream's range and clamps it. With maxVolume 15, volume 7
        // gives round(10.5)=11, and volume 12 gives 18, which is clamped to 15.
        int currentVolume = Math.round((volume / 10f) * maxVolume);
        if(currentVolume < 0) {
            currentVolume = 0;
        }
        if(currentVolume > maxVolume) {
            currentVolume = maxVolume;
        }
        // A token that is already playing is skipped entirely, so repeating play with the same
        // token neither restarts the sound nor changes the volume.
        if(!playingStreams.containsKey(tokenKey)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            int loopCount = 0;
            if (loop) {
                loopCount = -1;
            }
            // The per-stream gain is the stream's current index divided by 10, capped at 1, so an
            // index of 10 or more plays at full gain.
            float v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10f;
            if (v > 1) {
                v = 1;
            }
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An id outside 0–10 makes soundIds.get return null, and unboxing it throws
            // NullPointerException.
            this.lastStreamId = soundPool.play(this.soundIds.get(id), v, v, 0, loopCount, 1);
            playingStreams.put(tokenKey, lastStreamId);
        }
    }

    public void stop(String tokenKey) {
        // An unknown token returns null here and unboxing it throws. Removing the token afterwards
        // lets the same token play again.
        soundPool.stop(playingStreams.get(tokenKey));
        playingStreams.remove(tokenKey);
    }
}
