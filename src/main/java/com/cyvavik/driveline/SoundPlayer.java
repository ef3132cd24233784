package com.cyvavik.driveline;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound at a time. The sound is named first, by load or play(id), and sounded by
 * play(context) or release(context); the player frees itself when the sound ends.
 */
public class SoundPlayer {
    private int soundId;

    public void load(int soundId) {
        this.soundId = soundId;
    }

    public void play(int soundId) {
        load(soundId);
    }

    public void play(Context context) {
        MediaPlayer player = MediaPlayer.create(context, soundId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    public void release(Context context) {
        play(context);
    }
}
