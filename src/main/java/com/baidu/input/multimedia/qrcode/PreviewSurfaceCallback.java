/*
 * Configures and starts the camera preview once the surface has a size. surfaceCreated attaches
 * the surface to the camera. surfaceChanged picks the supported preview size whose short-to-long
 * side ratio is closest to the surface's, turns on auto focus if it is offered, and sets the
 * display rotation. It then starts preview and sends AUTO_FOCUS to the handler. surfaceDestroyed
 * sends END_PREVIEW so that the handler releases the camera.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 开启预览
 *
 */
public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {

    private Camera camera;
    private Handler handler;
    private Activity activity;

    public PreviewSurfaceCallback(Handler h, Camera c, Activity a) {
        activity = a;
        camera = c;
        handler = h;
    }

    /**
     * 当Surface改变时被调用
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
        // target is the short side over the long side, in (0, 1]; a 480x800 surface gives 0.6.
        float target;
        if (width > height)
            target = height * 1f / width;
        else
            target = 1f * width / height;

        // camera is null here only if setPreviewDisplay failed in surfaceCreated.
        if (camera == null)
            return;
        Camera.Parameters localParameters = camera.getParameters();

        boolean run = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            //自动设置合适的预览分辨率
            Camera.Size withPara = null;
            // Starting at 1 admits any size whose ratio differs by less than 1, and ties keep the
            // earlier size. With target 0.6, 640x480 (diff 0.15) loses to 800x480 (diff 0).
            float facSize = 1;
            List<Camera.Size> sizeList = localParameters.getSupportedPreviewSizes();
            if (null != sizeList) {
                for (int i = 0; i < sizeList.size(); i++) {
                    Camera.Size size = sizeList.get(i);
                    if (null != size) {
                        float temp = Math.abs((size.width > size.height ? 1f * size.height / size.width
                                : 1f * size.width / size.height)
                                - target);
                        if (temp < facSize) {
                            facSize = temp;
                            withPara = sizeList.get(i);
                        }
                    }
                }
            }
            if (null != withPara) {
                localParameters.setPreviewSize(withPara.width, withPara.height);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Camera.open() opened the first back-facing camera; its orientation is read.
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    // The loop stops at the first back-facing camera with its info filled; if
                    // there is none, info holds the last camera's.
                    for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                        Camera.getCameraInfo(id, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                            break;
                    }
                    // run is false only for an orientation of 0, and it chooses 90 instead of 270
                    // below.
                    run = info.orientation != 0;
                }
            } else if (width > height)
                localParameters.setPreviewSize(width, height);
            else
                localParameters.setPreviewSize(height, width);
            // Auto focus is set only when supported; otherwise the current mode stays.
            List<String> focusModes = localParameters.getSupportedFocusModes();
            if (null != focusModes && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                localParameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        }
        // 竖屏
        int val = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // getRotation needs API 8; on older systems val stays 0 and is handled as ROTATION_0.
        if (Build.VERSION.SDK_INT >= 8) {
            val = display.getRotation();
        }
        // ROTATION_90 and ROTATION_180 leave the display orientation unchanged.
        switch(val)
        {
            case Surface.ROTATION_0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    camera.setDisplayOrientation(0);
                }
                break;
            case Surface.ROTATION_90:
                break;
            case Surface.ROTATION_270:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    if (run)
                        camera.setDisplayOrientation(270);
                    else
                        camera.setDisplayOrientation(90);
                }
                break;
        }
        // Parameters are applied after every choice is made, then preview starts and the handler
        // begins focusing.
        camera.setParameters(localParameters);
        camera.startPreview();
        handler.obtainMessage(DecodeHandler.AUTO_FOCUS).sendToTarget();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            // The camera is released and nulled here, so a later surfaceChanged returns early.
            camera.release();
            camera = null;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Release is done by the handler's END_PREVIEW case, not inline in this callback.
        handler.obtainMessage(DecodeHandler.END_PREVIEW).sendToTarget();
    }
}
