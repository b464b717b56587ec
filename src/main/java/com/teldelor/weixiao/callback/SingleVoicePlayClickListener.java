/*
 * Plays a message's local voice file with MediaPlayer and blinks the voice icon while it plays.
 * Two static fields record the listener that is playing, so a click on any bubble first stops it;
 * a click on that same message only stops it. Playback ends in stopPlayVoice, which runs on
 * completion, on a setup error or on the next click. stopPlayVoice releases the player, clears the
 * shared state if it still belongs to this listener, and redraws the adapter.
 */
package com.teldelor.weixiao.callback;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;

import java.io.File;

/**
 * Click on a voice bubble: plays the message's local voice file. One voice plays at a time; a click
 * on the bubble that is playing stops it.
 */
public class SingleVoicePlayClickListener implements View.OnClickListener {

    /**
     * Shared by all instances. They are set only in playVoice and cleared only by the listener
     * that set them.
     */
    public static boolean isPlaying = false;
    public static SingleVoicePlayClickListener currentPlayListener = null;

    private EMMessage message;
    private ImageView voiceIcon;
    private BaseAdapter adapter;
    private Activity activity;
    private MediaPlayer mediaPlayer;

    public SingleVoicePlayClickListener(EMMessage message, ImageView voiceIcon, BaseAdapter adapter, Activity activity) {
        this.message = message;
        this.voiceIcon = voiceIcon;
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying && currentPlayListener != null) {
            // The comparison is made before stopping, because stopPlayVoice resets
            // currentPlayListener to null.
            boolean same = currentPlayListener.message == message;
            currentPlayListener.stopPlayVoice();
            if (same) return;
        }
        EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
        String path = body.getLocalUrl();
        // A voice whose file is missing, or whose local path is null, only shows a toast and plays
        // nothing.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        playVoice(path);
    }

    private void playVoice(String path) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            // prepare is synchronous, so the click thread waits until the file is ready. Any setup
            // failure goes to the catch, which releases the player.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            isPlaying = true;
            // This listener is recorded before start, so a click during playback finds it and can
            // stop it.
            currentPlayListener = this;
            mediaPlayer.start();
            // The icon blinks while the voice plays.
            AlphaAnimation blink = new AlphaAnimation(1f, 0.3f);
            blink.setDuration(400);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            voiceIcon.startAnimation(blink);
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayVoice();
        }
    }

    public void stopPlayVoice() {
        voiceIcon.clearAnimation();
        if (mediaPlayer != null) {
            try {
                // stop throws when the player was never prepared, e.g. after a failed
                // setDataSource. The exception is ignored so that release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Only the listener that owns the shared state clears it, so stopping an older listener
        // never erases the record of a newer playback.
        if (currentPlayListener == this) {
            isPlaying = false;
            currentPlayListener = null;
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
