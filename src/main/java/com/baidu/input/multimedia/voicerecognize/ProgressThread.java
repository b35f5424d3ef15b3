/*
 * Animates the processing spinner of a VoiceRecognizeView on a background thread for as long as
 * the view's processing flag stays true. Every 80 ms it builds a new rotation matrix into the
 * view's mMicMatrix and asks the view to redraw. Once 67.5 seconds have passed it clears the flag
 * itself, which ends the loop, and sends message 1 to the view's handler.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.graphics.Matrix;
import android.os.Message;
import android.util.Log;

class ProgressThread extends Thread {
    final VoiceRecognizeView view;

    ProgressThread(VoiceRecognizeView pull) {
        view = pull;

    }


    @Override
    public void run() {
        super.run();
        int counter = 0;
        long start = System.currentTimeMillis();
        while (view.processing) {


            view.mMicMatrix = new Matrix();

            // The counter runs 0 to 23, so each step turns 15 degrees about the bitmap's centre
            // and 24 steps make one full turn.
            view.mMicMatrix.setRotate(counter * 15, view.processingBitmap.getWidth() >> 1, view.processingBitmap.getHeight() >> 1);

            counter++;
            if (counter == 24) counter = 0;

            try {
                sleep(80);
            } catch (InterruptedException ie) {


            }

            long end = System.currentTimeMillis();
            if (end - start > 67500) {
                Log.w("voice_debug", "progress timeout::" + (end - start));
                view.processing = false;

                Message message = new Message();
                message.what = 1;
                view.handler.sendMessage(message);
            }
            view.postInvalidate();

        }

    }

}
