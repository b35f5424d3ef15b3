/*
 * Runs the QR scan loop on the message queue of the thread that builds it. openCamera wires a
 * PreviewSurfaceCallback and a PreviewDecoder to the camera and arms a 30-second timeout. Once the
 * surface changes, preview starts and AUTO_FOCUS arrives. Each one-shot frame is answered with
 * FOUND_RESULT or NO_RESULT, and NO_RESULT asks for the next frame. After each successful focus,
 * FocusCallback schedules another focus. The decoded text, or null on timeout, goes to the
 * CaptureActivity, and END_PREVIEW from a destroyed surface releases the camera.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.baidu.input.pub.AppState;
import com.baidu.padinput.CaptureActivity;

/**
 * 对预览、聚焦的管理类
 * 该类会实现管理预览回调及聚焦回调时间的管理
 */
public final class DecodeHandler extends Handler {

    /**
     * 预览已经有分析结果，结果信息存储在消息的obj中
     */
    public static final int FOUND_RESULT = 0;
    /**
     * 预览没有分析结果
     */
    public static final int NO_RESULT = 1;
    /**
     * 开启预览
     */
    public static final int START_PREVIEW = 2;
    /**
     * 扫描超时
     */
    public static final int DECODE_TIMEOUT = 3;

    //聚焦有关的设定
    /**
     * 自动聚焦
     */
    public static final int AUTO_FOCUS = 4;
    /**
     * 结束预览,释放相机
     */
    public static final int END_PREVIEW = 5;
    /**
     * 延时后再次聚焦
     */
    public static final int LAST_AUTO_FOCUS = 6;
    private Camera camera = null;
    /**
     * Set when focusing starts and cleared by stopCamera; a delayed LAST_AUTO_FOCUS that arrives
     * after release is therefore ignored instead of touching a null camera.
     */
    private boolean previewing = false;
    private PreviewDecoder preCallback = null;
    private SurfaceHolder surfaceHolder = null;
    private CaptureActivity captureActivity = null;
    private PreviewSurfaceCallback surfaceCallback = null;
    private FocusCallback focusCallback = null;

    /**
     * Only the focus callback is made here; the camera and the other callbacks stay null until
     * openCamera.
     */
    public DecodeHandler(CaptureActivity activity) {
        captureActivity = activity;
        focusCallback = new FocusCallback();
    }

    /**
     * Requests exactly one more frame for the decoder; this does nothing once the camera has been
     * released.
     */
    public final void requestOneShotPreview() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(preCallback);
        }
    }

    /**
     * Reuses an already open camera; if Camera.open gives null, false is returned and nothing is
     * registered or scheduled.
     */
    public boolean openCamera(SurfaceHolder holder, Rect rect, Activity activity) {
        if (camera == null) {
            camera = Camera.open();
        }
        if (camera == null) {
            return false;
        }
        surfaceCallback = new PreviewSurfaceCallback(this, camera, activity);
        preCallback = new PreviewDecoder(this, camera, rect);
        surfaceHolder = holder;
        // Preview is not started here; it starts only when the surface reports its size to
        // PreviewSurfaceCallback.
        surfaceHolder.addCallback(surfaceCallback);
        // The decoder is registered before preview runs, so the first frame after startPreview is
        // analysed.
        camera.setOneShotPreviewCallback(preCallback);
        // clearPendingDecodes does not cancel this; after 30 s the activity gets
        // handleDecode(null) if the camera is still open.
        sendMessageDelayed(obtainMessage(DecodeHandler.DECODE_TIMEOUT), 30000);
        return true;
    }

    /**
     * Drops queued frame results while leaving the timeout and focus messages in place.
     */
    public void clearPendingDecodes() {
        removeMessages(FOUND_RESULT);
        removeMessages(NO_RESULT);
    }

    /**
     * Preview stops and callbacks are cleared before release; nulling camera makes later messages
     * see it as closed.
     */
    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            previewing = false;
            camera.setPreviewCallback(null);
            camera.setErrorCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case FOUND_RESULT://读取到结果
            {
                AppState.usageStore.incrementInt(1964);
                String res = (String) message.obj;
                captureActivity.handleDecode(res);
            }
            break;
            case START_PREVIEW:
                requestOneShotPreview();
                break;

            case DECODE_TIMEOUT://扫描超时
            {
                // With the camera still open the activity is told nothing was found; if it was
                // already released, the activity is simply finished.
                if (camera != null) {
                    if (AppState.otherRecordLog != null) {
                        AppState.otherRecordLog.append(17);
                    }
                    captureActivity.handleDecode(null);
                } else {
                  captureActivity.finish();
                }
            }
            break;
            case END_PREVIEW://结束预览
                stopCamera();
                break;
            case NO_RESULT:
                requestOneShotPreview();
                break;
            // Assumes an open camera; surfaceChanged sends this right after startPreview.
            case AUTO_FOCUS:
                previewing = true;
                focusCallback.setHandler(this);
                camera.autoFocus(focusCallback);
                break;
            case LAST_AUTO_FOCUS:
                if (previewing) {
                    camera.autoFocus(focusCallback);
                }
                break;
            default:
                break;
        }
    }
}
