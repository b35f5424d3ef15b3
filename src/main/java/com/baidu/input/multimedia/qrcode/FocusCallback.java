/*
 * Autofocus callback that, after a successful focus, posts LAST_AUTO_FOCUS to the set handler 5000
 * ms later so that focusing repeats; a failed focus or a missing handler ends the cycle.
 */
package com.baidu.input.multimedia.qrcode;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 自动对焦的功能类
 */
public final class FocusCallback implements Camera.AutoFocusCallback {

    private Handler handler;//事件调用的句柄

    public void setHandler(Handler h) {
        handler = h;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        if (success && handler != null) {
            handler.sendMessageDelayed(handler
                    .obtainMessage(DecodeHandler.LAST_AUTO_FOCUS),
                    5000);
        }
    }
}
