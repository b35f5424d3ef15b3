/*
 * Scans a QR code with the camera and forwards the decoded text to MultiMediaActivity. onCreate
 * locks the orientation, rejects launches without the expected "key" extra, loads the shared label
 * table and record log if they are missing, and creates the DecodeHandler. onResume computes one
 * centered square framing rectangle, gives it to both the viewfinder and the camera, and opens the
 * camera on the preview surface. The decoded result arrives through handleDecode, which starts
 * MultiMediaActivity and finishes. AppState.capturing is true from onCreate until onDestroy.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.baidu.input.multimedia.RecordLog;
import com.baidu.input.multimedia.qrcode.DecodeHandler;
import com.baidu.input.multimedia.qrcode.ViewfinderView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

/**
 * Scans a QR code through the camera and hands the decoded text to
 * {@link MultiMediaActivity}.
 */
public final class CaptureActivity extends Activity {
    /**
     * The view that draws the bar code reader's visual hints, such as a
     * rectangle where the bar code is expected.
     */
    private ViewfinderView viewfinderView;

    /**
     * Opens the camera and decodes the preview frames.
     */
    private DecodeHandler decoder;

    @Override
    public void onCreate(Bundle icicle) {
        //固定横竖屏
        super.onCreate(icicle);
        // Portrait on API 8 and later locks portrait, and everything else locks landscape.
        // calculateFramingRect swaps width and height only for portrait below API 8, so the two
        // checks must change together.
        if (AppState.isPortrait && android.os.Build.VERSION.SDK_INT>=8) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // The layout must be set before findViewById is called for the viewfinder and the preview
        // surface.
        setContentView(R.layout.capture_activity);
        
        Intent intent = getIntent();
        // A launch without the matching "key" extra finishes here, before any shared AppState
        // field is changed.
        if (intent.getIntExtra("key", 0) != 0xBD28) {// 非法启动
            finish();
            return;
        }
        
        // The shared label table is loaded only if no other screen has loaded it yet; onResume
        // reads entry 60 from it when the camera fails.
        if (ResourceStrings.extraLabels == null) {
            ResourceStrings.extraLabels=FileUtil.loadStringArray(this,"multimedia");
        }
        // One record log per process is created and loaded the first time any capture starts.
        if(AppState.otherRecordLog==null) {
            AppState.otherRecordLog = new RecordLog((byte)2);
	        AppState.otherRecordLog.load();
        }
        AppState.capturing = true;
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        // The decoder is created here, but the camera is opened only in onResume, once the preview
        // surface exists.
        decoder = new DecodeHandler(this);
        AppState.setMessage("false", (byte) 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (decoder != null) {
            // Pending decodes are dropped so that no result reaches handleDecode after the
            // activity is gone.
            decoder.clearPendingDecodes();
            decoder = null;
        }
        AppState.capturing = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the scan, so a later scan always needs a fresh launch that passes the key
        // check again.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The same rectangle goes to the viewfinder and to openCamera, so the drawn frame matches
        // the area being decoded.
        Rect framingRect = calculateFramingRect();
        viewfinderView.setRect(framingRect);
        // If the camera cannot be opened, a short message is shown and the activity finishes
        // without drawing the viewfinder.
        if (!decoder.openCamera(surfaceHolder, framingRect, this)) {
            Toast.makeText(this, ResourceStrings.extraLabels[60],
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        drawViewfinder();
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private Rect calculateFramingRect() {
        short w = 0;
        short h = 0;
        // This swap mirrors the orientation choice in onCreate: on old portrait devices the screen
        // stays landscape, so the height serves as the width.
        if (AppState.isPortrait && android.os.Build.VERSION.SDK_INT<8){
            w = AppState.screenHeight;
            h = AppState.minWidth;
        } else {
            w = AppState.minWidth;
            h = AppState.screenHeight;
        }
        Rect framingRect = new Rect();
        float ratio = 0.6F;
        // The frame is a square whose side is 60% of the shorter side. For example, w=800 and
        // h=480 give len=288, left=256, right=544, top=96 and bottom=384.
        float len = (w > h ? h : w) * ratio;
        framingRect.left = (int) ( (w - len) / 2F);
        framingRect.right = (int) (framingRect.left + len);
        framingRect.top = (int) ( (h - len) / 2F);
        framingRect.bottom = (int) (framingRect.top + len);
        return framingRect;
    }

    public void handleDecode(String data) {
        Intent intent = new Intent();
        // A null result becomes an empty byte array, so the "param" extra is always present.
        if (data == null) {
            intent.putExtra("param", new byte[0]);
        } else {
            intent.putExtra("param", data.getBytes());
        }
        // The new intent carries the same key value that this activity checks on its own launch.
        intent.putExtra("key", 0xBD28);
        intent.addFlags(268435456);
        intent.putExtra("type", (byte) 4);
        intent.setClass(this, MultiMediaActivity.class);
        startActivity(intent);
        AppState.setMessage(null, (byte) 0);
        // The activity finishes after the first result, so at most one decode is forwarded.
        finish();
    }
}
