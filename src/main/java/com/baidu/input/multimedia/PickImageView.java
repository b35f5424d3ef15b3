/*
 * Shows one decoded image in a view, lets the user turn it in 90-degree steps with a button drawn
 * near the top-right corner, and exports the turned image as JPEG. setResultData decodes the
 * bytes, then computeLayout and computeMatrix fit the rotated image inside the view and center it;
 * onDraw paints through that same transform. onCompelet renders through the transform, compresses
 * at quality 60 and starts a MultiMediaUploadTask, whose answer arrives in toUI. getMmIntent
 * instead writes the JPEG to tempPath and returns a send intent. Failures reported to toUI are
 * shown by the next onDraw through errorPending.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ListUiCallback;
import com.baidu.MultiMediaUploadTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.MultiMediaActivity;
import com.baidu.padinput.R;

import java.io.ByteArrayOutputStream;

public final class PickImageView
        extends View
        implements MultiMediaCallback,
        ListUiCallback {

    /////////CONST//////////////
    public static final byte IMGSRC_TYPE_CAP = 0x01;
    public static final byte IMGSRC_TYPE_LIB = 0x02;
    ///////////VAR/////////////
    private TextView titleView;
    /**
     * Decoded image as picked. It is never changed here; every rendering of it goes through
     * transform.
     */
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    /**
     * Scale, rotation and centering used by onDraw and reused by onCompelet and getMmIntent.
     * Bitmap.createBitmap sizes its result to the mapped bounds, so the translation does not shift
     * the export, and the exported image keeps the on-screen size and rotation.
     */
    private Matrix transform;
    private String tempPath;
    private Paint paint;
    /**
     * Set by toUI on failure and consumed by the next onDraw.
     */
    private boolean errorPending;
    private byte startType;
    /**
     * Orientation at construction time. isOrientationMatch compares the view's current shape
     * against it.
     */
    private boolean portrait;
    /**
     * Set by onConfigChanged so that the next onDraw recomputes the layout for the new size.
     */
    private boolean needsLayout = false;
    /**
     * View id passed to onCompelet. toUI uses it to choose between opening a chooser and finishing
     * the activity.
     */
    private int targetId;
    private boolean pressed = false;
    /**
     * Degrees, always 0, 90, 180 or 270: rotateBy90 wraps at 360 and onConfigChanged resets the
     * value to 0.
     */
    private int rotation = 0;
    /**
     * Padded touch area of the button. drawButton sets it, so it exists only after the first draw.
     */
    private Rect buttonRect;
    /**
     * Button area captured when a press begins; a release counts only inside this area.
     */
    private Rect pressedRect;
    /**
     * Size of the image on screen after fitting, in the rotated orientation.
     */
    private int drawWidth = 0;
    private int drawHeight = 0;

    /**
     * The passed view must contain both btn_route and multimediatitle.
     */
    public PickImageView(Context context, View view) {
        super(context);
        TextView lable = (TextView) view.findViewById(R.id.btn_route);
        lable.setText(ResourceStrings.extraLabels[9]);
        titleView = (TextView) view.findViewById(R.id.multimediatitle);
        tempPath = ResourceStrings.mainLabels[39] + "ppc.jpg";
        transform = new Matrix();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Shrinks resultBitmap to at most 320 pixels wide on small screens, or 480 otherwise, keeping
     * the aspect ratio and never enlarging. For example, 960x720 with the 480 limit gives ratio
     * 0.5 and a 480x360 result. A very wide, thin image keeps a height of at least 1.
     */
    private void scaleBitmapToLimit() {
        if (resultBitmap != null) {
            //裁剪比例限制
            int targetW;
            if (AppState.isSmallScreen) {
                targetW = 320;
            } else {
                targetW = 480;
            }
            if (resultBitmap.getWidth() > targetW) {
                float ratio = ((float) targetW / resultBitmap.getWidth());
                int targetH = (int) (resultBitmap.getHeight() * ratio);
                if (targetH < 1) {
                    targetH = 1;
                }
                resultBitmap = Bitmap.createScaledBitmap(resultBitmap, (int) (resultBitmap.getWidth() * ratio), targetH, true);
            }
        }
    }

    /**
     * Decodes the button image on every draw and places it doffset from the right edge and offset
     * from the top. The touch area adds doubleOffset on every side. With pixelScale 3 these are
     * 28, 32 and 20 pixels.
     */
    private void drawButton(Canvas canvas) {
        Bitmap btn;
        int offset = (int) (32 / 3.0 * AppState.pixelScale);
        int doffset = (int) (28 / 3.0 * AppState.pixelScale);
        int doubleOffset = (int) (20 / 3.0 * AppState.pixelScale);
        if (pressed) {
            btn = BitmapFactory.decodeResource(getResources(), R.drawable.prc_rotate_press);
        } else {
            btn = BitmapFactory.decodeResource(getResources(), R.drawable.prc_rotate);
        }
        Rect drawRect = new Rect(getWidth() - btn.getWidth() - doffset - doubleOffset,
                offset - doubleOffset, getWidth() - doffset + doubleOffset, offset +
                        btn.getHeight() + doubleOffset);
        buttonRect = drawRect;
        canvas.drawBitmap(btn, getWidth() - btn.getWidth() - doffset, offset, paint);
    }

    /**
     * Swaps width and height at 90 and 270 degrees, then fits that box inside the view without
     * enlarging it, limited by the tighter side. For example, a 1000x500 image at rotation 0 in a
     * 480x800 view has ratio 2, which is wider than the view's 0.6, so it is drawn at 480x240.
     */
    private void computeLayout() {
        if (sourceBitmap != null) {
            int cw = getWidth();
            int ch = getHeight();
            int w;
            int h;
            if ((rotation % 180) == 0) {
                w = sourceBitmap.getWidth();
                h = sourceBitmap.getHeight();
            } else {
                w = sourceBitmap.getHeight();
                h = sourceBitmap.getWidth();
            }
            if (w <= cw && h <= ch) {
                drawWidth = w;
                drawHeight = h;
            } else {
                float ratio = (float) w / h;
                if ((float) cw / ch < ratio) {
                    drawWidth = cw;
                    drawHeight = (int) (cw / ratio);
                    if (drawHeight < 1) {
                        drawWidth = (int) ratio;
                        drawHeight = 1;
                    }
                } else {
                    drawHeight = ch;
                    drawWidth = (int) (ch * ratio);
                    if (drawWidth < 1) {
                        drawWidth = 1;
                        drawHeight = (int) (1 / ratio);
                    }
                }
            }
        }
        // computeMatrix reads sourceBitmap, so this step needs a loaded image; every caller checks
        // for one first.
        computeMatrix();
    }

    private boolean isOrientationMatch() {
        return (getWidth() <= getHeight()) == portrait;
    }

    /**
     * Scales by drawWidth over the rotated source width, rotates about the origin, then translates
     * so the turned image lands centered. At 90 degrees the rotation puts the image at x from
     * -drawWidth to 0, so shifting by half the view width plus half drawWidth centers it. Each
     * other case undoes where its angle puts the image in the same way.
     */
    private void computeMatrix() {
        transform = new Matrix();
        int width;
        if ((rotation % 180) == 0) {
            width = sourceBitmap.getWidth();
        } else {
            width = sourceBitmap.getHeight();
        }
        float ratio = (float) drawWidth / width;
        transform.postScale(ratio, ratio);
        transform.postRotate(rotation);
        switch (rotation) {
            case 90:
                transform.postTranslate(getWidth() / 2 + drawWidth / 2,
                        getHeight() / 2 - drawHeight / 2);
                break;
            case 180:
                transform.postTranslate(getWidth() / 2 + drawWidth / 2,
                        getHeight() / 2 + drawHeight / 2);
                break;
            case 270:
                transform.postTranslate(getWidth() / 2 - drawWidth / 2,
                        getHeight() / 2 + drawHeight / 2);
                break;
            case 0:
                transform.postTranslate(getWidth() / 2 - drawWidth / 2,
                        getHeight() / 2 - drawHeight / 2);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing before an image is loaded.
     */
    private void rotateBy90() {
        if (sourceBitmap != null) {
            rotation += 90;
            rotation %= 360;
            computeLayout();
            invalidate();
        }
    }

    /**
     * Unlike onCompelet, this skips the width limit and bumps its own pair of usage counters. It
     * returns null when no image is loaded or when rendering, compressing or writing throws.
     */
    @Override
    public final Intent getMmIntent() {
        try {
            if (sourceBitmap == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(), transform, true);
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
            byte[] result = bos.toByteArray();
            FileUtil.writeFile(tempPath, result);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String pathName = "file://" + tempPath;
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(pathName));
            if (startType == IMGSRC_TYPE_CAP) {
                AppState.usageStore.incrementInt(1876);
            } else {
                AppState.usageStore.incrementInt(1888);
            }
            return intent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reports true once an image has been decoded.
     */
    @Override
    public final boolean isLast() {
        return sourceBitmap != null;
    }

    @Override
    public final void onCancel() {

    }

    /**
     * Records which view triggered the call for toUI, shows dialog 3, and applies the width limit
     * unless networkType is 3. Clearing errorPending before the upload keeps an earlier failure
     * from showing over this attempt. Nothing happens before an image is loaded.
     */
    @Override
    public final void onCompelet(int viewId) {
        if (sourceBitmap != null) {
            targetId = viewId;
            ((Activity) this.getContext()).showDialog(3);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(), transform, true);
            //裁剪比例限制
            if (AppState.networkType != 3) {
                scaleBitmapToLimit();
            }
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
            errorPending = false;
            byte[] result = bos.toByteArray();
            if (startType == IMGSRC_TYPE_CAP) {
                AppState.usageStore.incrementInt(1872);
            } else {
                AppState.usageStore.incrementInt(1884);
            }
            MultiMediaUploadTask eave = new MultiMediaUploadTask(this,
                    (MultiMediaActivity) getContext(),
                    (byte) 16,
                    result);
            eave.start2();
        }
    }

    /**
     * Only flags the layout. The recompute waits for onDraw, when the new size is known.
     */
    @Override
    public void onConfigChanged(Configuration newConfig) {
        rotation = 0;
        needsLayout = true;
    }

    @Override
    public final void onDestory() {

    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawColor(0x0);
        if (sourceBitmap != null) {
            if (needsLayout || !isOrientationMatch()) {
                computeLayout();
                needsLayout = false;
            }
            canvas.drawBitmap(sourceBitmap, transform, null);
        }
        drawButton(canvas);
        // The dialog swap from 3 to 2 runs here on the UI thread, after toUI sets the flag and
        // calls postInvalidate.
        if (errorPending) {
            errorPending = false;
            ((Activity) getContext()).dismissDialog(3);
            ((Activity) getContext()).showDialog(2);
        }
    }

    /**
     * A press that starts inside the button arms it, and a release inside the armed area rotates
     * the image. Any other action, such as a move, that leaves the armed area disarms it. Only the
     * button area is repainted, and every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (buttonRect.contains(x, y)) {
                    pressedRect = buttonRect;
                    pressed = true;
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedRect != null && pressedRect.contains(x, y)) {
                    rotateBy90();
                    result = true;
                    pressed = false;
                    pressedRect = null;
                }
                break;
            default:
                if (pressedRect != null && !pressedRect.contains(x, y)) {
                    pressed = false;
                    pressedRect = null;
                    result = true;
                }
                break;
        }
        if (buttonRect != null && result) {
            invalidate(buttonRect);
        }
        return true;

    }

    /**
     * A resample above 1 becomes the decoder's inSampleSize, so 4 decodes at a quarter of each
     * side. A null decode clears sourceBitmap. Out of memory shows a toast, and other exceptions
     * are ignored.
     */
    @Override
    public final void setResultData(byte[] data, byte resample) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (resample > 1) {
                options.inSampleSize = resample;
            }
            System.gc();
            sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (sourceBitmap != null) {
                computeLayout();
                postInvalidate();
            }
        } catch (OutOfMemoryError o) {
            Toast.makeText(getContext(), ResourceStrings.extraLabels[11], Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Any type other than IMGSRC_TYPE_CAP is treated as the library source for the title and the
     * usage counter.
     */
    @Override
    public final void setStartType(byte type) {
        startType = type;
        if (startType == IMGSRC_TYPE_CAP) {
            AppState.usageStore.incrementInt(1868);
            titleView.setText(ResourceStrings.extraLabels[1]);
        } else {
            AppState.usageStore.incrementInt(1880);
            titleView.setText(ResourceStrings.extraLabels[2]);
        }
    }

    /**
     * Enabled text is drawn white and disabled text gray.
     */
    public final void setViewState(TextView textView, boolean status) {
        textView.setEnabled(status);
        if (status) {
            textView.setTextColor(0xFFFFFFFF);
        } else {
            textView.setTextColor(0xFF66696B);
        }
    }

    /**
     * Success needs at least two entries with the first equal to "true", and then result[1] is
     * passed on. For the publish button this closes dialog 3 and opens a chooser; for any other
     * view it posts the text as a message and finishes the activity. Any other result logs code 7
     * when a log exists and leaves the error dialog to onDraw.
     */
    @Override
    public final void toUI(int targetId, String[] result) {
        if (result != null && result.length > 1 && result[0].equals("true")) {
            if (this.targetId == R.id.btn_publish) {
                ((Activity) getContext()).dismissDialog(3);
                ((MultiMediaActivity) getContext()).startIntentChoose(result[1], null);
            } else {
                AppState.setMessage(result[1], (byte) 41);
                ((Activity) getContext()).finish();
            }
        } else {
            if (AppState.otherRecordLog != null) {
                AppState.otherRecordLog.append(7);
            }
            errorPending = true;
            postInvalidate();
        }
    }
}
