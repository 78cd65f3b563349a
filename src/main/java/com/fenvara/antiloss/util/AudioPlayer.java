/*
 * Plays audio files one at a time through a single static MediaPlayer reached via getInstance.
 * play resets the player before loading each file, so a new call cuts off whatever was playing.
 * stop, pause and resume act on that same player.
 */
package com.fenvara.antiloss.util;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {
    private static MediaPlayer player;
    private static AudioPlayer instance;

    /**
     * Runs once, because getInstance caches the instance. It releases any earlier player before
     * creating a new one.
     */
    private AudioPlayer() {
        if(player != null) {
            player.reset();
            player.release();
            player = null;
        }
        player = new MediaPlayer();
    }

    public static AudioPlayer getInstance() {
        if(instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void play(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        try {
            player.reset();
            player.setDataSource(filePath);
            // prepare() is synchronous and blocks until the file is ready. A file that cannot be
            // opened throws IOException, which is printed, and the player is not started.
            player.prepare();
            player.start();
            player.setLooping(false);
            // A null listener leaves any listener set by an earlier call in place.
            if(null != onCompletionListener) {
                player.setOnCompletionListener(onCompletionListener);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if(player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void pause() {
        if(player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        if(player != null && !player.isPlaying()) {
            player.start();
        }
    }
}
