/*
 * Records microphone audio into one fixed AMR file and plays that same file back. It holds at most
 * one MediaRecorder or MediaPlayer at a time, because both startRecording and startPlayback first
 * call stopAndGetPath. The state field, together with startTime, drives getElapsedMillis, which
 * the owning view polls. Failures reach the registered RecordErrorListener as integer codes: 10
 * for recorder setup or runtime errors, 11 for player runtime errors, and 1 or 2 for playback
 * setup failures.
 */
package com.baidu.input.multimedia;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.io.IOException;

public final class AudioRecorder implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener {
    private boolean isPaused = false;

    private int sampleRate = 44100;
    private int channelCount = 2;
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 0 while idle, 1 while recording, 2 while playing.
     */
    int state = 0;
    /**
     * recorder object
     */
    MediaRecorder recorder;
    long startTime = 0;
    /**
     * Whole seconds of the first take, computed once in stopRecording and cleared only by discard;
     * for example, a stop 61 900 ms after start stores 61.
     */
    int durationSeconds = 0;
    /**
     * Media Player
     */
    MediaPlayer player = null;

    int playSampleRate = 8000;
    int playChannels = 2;
    int playEncoding = AudioFormat.ENCODING_PCM_16BIT;
    RecordErrorListener listener = null;
    /**
     * Every recording overwrites this single path, and playback, discard and isValidRecording all
     * read it.
     */
    String filePath = ResourceStrings.mainLabels[39]
            + "recorder.amr";
    /**
     * True only between recorder.start and stop, so stopRecording never calls stop on a recorder
     * that was prepared but not started, which MediaRecorder rejects with an
     * IllegalStateException.
     */
    private boolean recording;

    public AudioRecorder(Context context) {
    }

    private void setState(int newState) {
        if (newState != state) {
            state = newState;
        }
    }

    private void notifyError(int what) {
        if (listener != null) {
            listener.onError(what);
        }
    }

    /**
     * Deletes and recreates the file so each take starts empty, then sets AMR narrow-band output
     * capped at 100 MiB and 60 000 ms. The 60 s cap matches the limit the view enforces while
     * polling. Any exception hands the same recorder to the fallback.
     */
    private boolean prepareRecorder() {
        recorder = new MediaRecorder();
        try {
            File tmpFile = new File(filePath);
            if (tmpFile.exists())
                tmpFile.delete();
            tmpFile.createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setMaxFileSize(100 * 1024 * 1024);
            recorder.setMaxDuration(1000 * 60);// unit ms
            recorder.setOutputFile(tmpFile.getAbsolutePath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            recorder.setOnErrorListener(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return prepareRecorderFallback();
        }
    }

    private boolean prepareRecorderFallback() {
        // Reset returns the half-configured recorder to its initial state so the setters can be
        // called again in order; the retry differs only in using the DEFAULT output format.
        recorder.reset();
        try {
            File file2 = new File(filePath);
            if (file2.exists())
                file2.delete();
            file2.createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setMaxFileSize(100 * 1024 * 1024);
            recorder.setMaxDuration(1000 * 60);// unit ms
            recorder.setOutputFile(file2.getAbsolutePath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            recorder.setOnErrorListener(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * stop and return file path
     *
     * @return file path
     */
    public String stopAndGetPath() {
        // Stopping both sides is harmless when either is idle, since each stop method checks its
        // own object first.
        stopRecording();
        stopPlayback();
        return filePath;
    }

    public void setListener(RecordErrorListener listener) {
        this.listener = listener;
    }

    public final boolean startRecording(int mode, String fileName) {
        stopAndGetPath();

        if (prepareRecorder()) {
            // startTime and state are set before start so elapsed time counts from here; on
            // failure, code 9 goes to the shared log when present and code 10 goes to the
            // listener.
            startTime = System.currentTimeMillis();
            setState(1);
            recorder.start();
            recording = true;
            return true;
        } else {
            if (AppState.otherRecordLog != null) {
                AppState.otherRecordLog.append(9);
            }
            notifyError(10);
            return false;
        }
    }

    public final void stopRecording() {
        if (recorder != null) {
            if (recording) {
                recorder.stop();
                recording = false;
            }
            // Reset before release, then drop the reference so later stop calls see null and skip.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        // stopAndGetPath calls this on every start and playback, and the state check keeps those
        // calls from overwriting the first take's duration.
        if (durationSeconds == 0 && state == 1) {
            durationSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        }
        setState(0);
    }

    /**
     * discard record
     */
    public void discard() {
        stopAndGetPath();
        if (filePath != null) {
            File file = new File(filePath);
            file.delete();
        }
        durationSeconds = 0;
    }

    /**
     * Returns 0 whenever idle, which is how the polling view notices that playback ended through
     * onCompletion or an error.
     */
    public int getElapsedMillis() {
        return (state == 1 || state == 2) ?
                (int) (System.currentTimeMillis() - startTime) : 0;
    }

    public String getFilePath() {
        return filePath;
    }

    public void startPlayback() {
        // On a bad path code 2 is reported, and on an I/O failure code 1; the player is released,
        // state stays 0 and startTime is left unchanged.
        stopAndGetPath();
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.prepare();
            player.start();
        } catch (IllegalArgumentException e) {
            notifyError(2);
            player.release();
            player = null;
            return;
        } catch (IOException e) {
            notifyError(1);
            player.release();
            player = null;
            return;
        }
        startTime = System.currentTimeMillis();
        setState(2);
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            setState(0);
        }
    }

    /**
     * A file under 120 bytes counts as empty; a failed check appends code 8 to the shared log when
     * that log exists.
     */
    public boolean isValidRecording() {
        boolean isValid = false;
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists() && file.length() >= 120) {
                isValid = true;
            }
        }

        if (!isValid) {
            if (AppState.otherRecordLog != null) {
                AppState.otherRecordLog.append(8);
            }
        }
        return isValid;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion tears the player down and resets state to 0, so getElapsedMillis drops to 0.
        stopAndGetPath();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        stopAndGetPath();
        notifyError(10);
    }

    @Override
    public boolean onError(MediaPlayer arg0, int playerState, int what) {
        stopAndGetPath();
        notifyError(11);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
