// Stand-in for the Hyphenate IM SDK's VoiceRecorder: records AMR voice with MediaRecorder and reports the level.
package com.hyphenate.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private final Handler handler;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    /** While recording, the level (0..13) is sent to handler as Message.what ten times a second. */
    private final Runnable levelPoster = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                handler.sendEmptyMessage(recorder.getMaxAmplitude() * 13 / 0x7FFF);
                handler.postDelayed(this, 100);
            }
        }
    };

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Starts recording into the user's voice folder and returns the file's path. */
    public String startRecording(String base, String to, Context context) {
        discardRecording();
        file = new File(PathUtil.getInstance().getVoicePath(), getVoiceFileName(to));
        try {
            file.createNewFile();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            discardRecording();
            throw new IllegalStateException("can't record: " + e.getMessage(), e);
        }
        startTime = SystemClock.elapsedRealtime();
        handler.post(levelPoster);
        return file.getAbsolutePath();
    }

    /** Stops recording; returns the length in seconds (0 when under a second: the file is dropped), 401 when nothing was written. */
    public int stopRecoding() {
        if (recorder == null) {
            return 0;
        }
        stop();
        if (!file.isFile()) {
            return 401;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (seconds < 1) {
            file.delete();
        }
        return seconds;
    }

    public void discardRecording() {
        stop();
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    public String getVoiceFilePath() {
        return file != null ? file.getAbsolutePath() : null;
    }

    public String getVoiceFileName(String to) {
        return file != null ? file.getName() : to + System.currentTimeMillis() + ".amr";
    }

    private void stop() {
        handler.removeCallbacks(levelPoster);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded yet; the file is then unusable anyway.
            }
            recorder.release();
            recorder = null;
        }
    }
}
