/*
 * Receives integer error codes from AudioRecorder when recording or playback fails.
 */
package com.baidu.input.multimedia;

public abstract interface RecordErrorListener {
    public void onError(int errorCode);
}
