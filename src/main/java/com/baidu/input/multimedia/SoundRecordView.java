/*
 * Draws a sound-recording panel and drives AudioRecorder through four states. INIT and RECORDING
 * show a timer with no drawn buttons; PREVIEW and PLAYING (values above 19) add left and right
 * buttons, plus a progress bar during playback. Taps on drawn buttons, hiding the window, recorder
 * errors and the host's onCompelet all funnel into handleButton. The view is its own Runnable:
 * while recording or playing, it reposts itself every 100 ms to read the recorder's elapsed time,
 * spin the microphone images and refresh the display. toUI either finishes the Activity or
 * schedules a dialog swap.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ListUiCallback;
import com.baidu.MultiMediaUploadTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.MultiMediaActivity;
import com.baidu.padinput.R;

import java.io.File;

public final class SoundRecordView extends View implements RecordErrorListener,
    MultiMediaCallback, ListUiCallback, Runnable {
    /**
     * 背景
     */
    private NinePatch frame;
    /**
     * 话筒图
     */
    private Bitmap micBitmap;
    /**
     * 按键图标
     */
    private Bitmap iconBitmap;
    /**
     * 文字画笔
     */
    private Paint textPaint;
    private Matrix rotateMatrix;//Bitmap转换矩阵
    private Paint rotatePaint;//Bitmap画笔
    /**
     * Rotation counter cycling from 0 to 20; run multiplies it by 18, giving 0 to 360 degrees.
     */
    private int rotateStep;

    /**
     * 背景
     */
    private Rect bgRect;
    private Rect textRect;
    private Rect progressRect;
    private Rect thumbRect;
    private NinePatch thumbPatch;
    private NinePatch trackPatch;

    private Rect rightRect;
    private Rect leftRect;
    private NinePatch buttonPatch;

    private Button primaryButton;
    private Button secondaryButton;
    private TextView statusText;

    private AudioRecorder recorder;
    /**
     * Set by toUI so that the next run swaps dialogs instead of ticking.
     */
    private boolean dialogPending;
    private int textLineHeight;
    private int textAscent;
    private int recordMillis; // total record time
    private int progressMillis; // for process bar
    private int fileSizeKb; // record file size
    /**
     * One of the four constants below; checks of state > 19 mean PREVIEW or PLAYING.
     */
    private int state;
    private int viewWidth;
    private int viewHeight;
    /**
     * 状态常量
     */
    private static final int INIT = 10;
    private static final int RECORDING = 11;
    private static final int PREVIEW = 20;
    private static final int PLAYING = 21;
    /**
     * Recomputed by every layoutViews call to centre the block vertically; 200 applies only before
     * the first layout.
     */
    private int YPosition = 200;//布局整体纵向偏移

    /**
     * Returns a new Rect, so callers reassign the field rather than shifting it in place.
     */
    private Rect offsetRect(Rect rect) {
        return new Rect(rect.left, rect.top + YPosition, rect.right, rect.bottom + YPosition);
    }

    @Override
    public void onDestory() {
        // Stops pending ticks before freeing. After this, the view cannot draw or lay out, because
        // those paths read the bitmaps and rects nulled here.
        removeCallbacks(this);
        if (micBitmap != null && !micBitmap.isRecycled()) {
            micBitmap.recycle();
        }
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
        }
        textPaint = null;
        bgRect = null;
        frame = null;
        rotateMatrix = null;
        rotatePaint = null;
        textRect = null;
        progressRect = null;
        thumbRect = null;
        thumbPatch = null;
        trackPatch = null;
        leftRect = null;
        rightRect = null;
        buttonPatch = null;
        primaryButton = null;

        secondaryButton = null;
        statusText = null;
        recorder = null;
        System.gc();
    }

    @Override
    public void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
        if (recorder != null) {
            // Discarding deletes the recording file, and the null recorder makes startRecording
            // build a fresh one.
            recorder.discard();
            recorder = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hiding the window while recording or playing acts like the left button, ending the take
        // or the playback.
        if (((View.GONE == visibility) || (View.INVISIBLE == visibility)) && (recorder != null)
                && ((PLAYING == state) || (RECORDING == state))) {
            handleButton(0);
        }
    }

    public SoundRecordView(Context context, View view) {
        super(context);
        textPaint = new Paint();
        bgRect = new Rect();
        textRect = new Rect();
        progressRect = new Rect();
        thumbRect = new Rect();
        leftRect = new Rect();
        rightRect = new Rect();
        // The given view must hold the btn_route, btn_publish and msg_txt widgets, whose texts
        // this class updates on each state change.
        primaryButton = (Button) view.findViewById(R.id.btn_route);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(ResourceStrings.extraLabels[29]);
        secondaryButton = (Button) view.findViewById(R.id.btn_publish);
        secondaryButton.setVisibility(View.INVISIBLE);
        statusText = (TextView) view.findViewById(R.id.msg_txt);
        statusText.setText(ResourceStrings.extraLabels[39]);
        loadResources();
    }

    /**
     * Decodes each bitmap once and builds nine-patches from their embedded chunks.
     */
    private void loadResources() {
        int textSize;
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.soundrecord_bg);
        frame = new NinePatch(backgroundBitmap, backgroundBitmap.getNinePatchChunk(), null);

        micBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.soundrecord_mic);
        iconBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.soundrecord_icon);
        rotateMatrix = new Matrix();
        // Starts with zero rotation about the bitmap centre, so the microphones draw upright until
        // the first tick.
        rotateMatrix.setRotate(0, micBitmap.getWidth() >> 1, micBitmap
                .getHeight() >> 1);//Matrix转换矩阵
        rotatePaint = new Paint();
        rotatePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.soundrecord_thumb);
        thumbPatch = new NinePatch(thumbBitmap, thumbBitmap.getNinePatchChunk(), null);

        Bitmap trackBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.soundrecord_track);
        trackPatch = new NinePatch(trackBitmap, trackBitmap.getNinePatchChunk(), null);

        Bitmap buttonBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.soundrecord_button);
        buttonPatch = new NinePatch(buttonBitmap, buttonBitmap.getNinePatchChunk(), null);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Text scales with pixelScale but is capped: at scale 2.0, the 36 px result becomes 30.
        textSize = (int) (18.0f * AppState.pixelScale);
        if (textSize > 30) {
            textSize = 30;
        }
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xffffffff);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // descent minus top gives the full line height, plus 2 px padding; ascent is negative, so
        // subtracting it later places a baseline below a box top.
        textLineHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
        textAscent = (int) fontMetrics.ascent;
        // Assigned directly because no layout exists yet to refresh.
        state = INIT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // setState skips layout until this has stored a non-zero size.
        layoutViews();
    }


    private void drawStatus(Canvas canvas) {
        int w = 0;
        if ((INIT == state) || (RECORDING == state)) {
            int sec = recordMillis / 1000;
            // Seconds are zero-padded to two digits, so 7 500 ms shows 07 and 42 000 ms shows 42.
            String s = (sec < 10) ? ("0" + sec) : String.valueOf(sec);
            drawCenteredText(canvas, ResourceStrings.extraLabels[58] + s
                    + ResourceStrings.extraLabels[59], textRect.left, textRect.top,
                    textRect.right, textRect.bottom);
        } else if (PREVIEW == state) {
            // Preview shows whole seconds, unpadded, with an S suffix.
            drawCenteredText(canvas, ResourceStrings.extraLabels[55]
                    + (int) (recordMillis / 1000) + "S", textRect.left,
                    textRect.top, textRect.right, textRect.bottom);
        } else if (PLAYING == state) {
            int dw = progressRect.width();
            int thumbWidth = (int) (2.0f * AppState.pixelScale);
            // The usable bar length leaves a thumbWidth margin on each side.
            int role = dw - thumbWidth * 2;
            trackPatch.draw(canvas, progressRect);
            if (recordMillis > 0) {
                // The fill grows with playback: a 300 px track at scale 1.5 gives thumbWidth 3 and
                // a usable length of 294, so 2 000 ms of 4 000 ms fills 147 px.
                w = progressMillis * role / recordMillis;
            }
            // Fills under 10 px are skipped, so the thumb nine-patch never draws narrower than
            // that.
            if (w >= 10) {
                int ph = (int) (12.0f + 10.0f * AppState.pixelScale);
                int h = ph / 2;
                thumbRect.left = progressRect.left+thumbWidth;
                // The fill extends ph/2 below the centre and ph/2 plus 2.5 scaled pixels above it.
                thumbRect.top=(int)(progressRect.centerY()- 2.5 *AppState.pixelScale-h);
                thumbRect.right= w+thumbRect.left;
                thumbRect.bottom=progressRect.centerY()+h;
                thumbPatch.draw(canvas, thumbRect);
            }
        }
    }

    private void drawCenteredText(Canvas canvas, String text,
                                  int left, int top, int right, int bottom) {
        if (text == null) {
            return;
        }
        float textWidth = textPaint.measureText(text);
        float x;

        // Text that does not fit starts at the left edge and runs past the right edge instead of
        // being centred.
        if (right - left > textWidth) {
            x = (int) (left + right - textWidth) / 2;
        } else {
            x = left;
        }
        float y;
        // A box shorter than one line puts the baseline one ascent below its top; otherwise the
        // line is centred, so top 0, bottom 54, line height 26 and ascent -20 give y 34.
        if (bottom - top < textLineHeight) {
            y = top - textAscent;
        } else {
            y = (top + bottom - textLineHeight) / 2 - textAscent;
        }
        canvas.drawText(text, x, y, textPaint);
    }

    private void layoutViews() {
        Context context = getContext();

        // Button size in scaled pixels; h also serves as the height of the text box.
        int w = (int) (100.0f * AppState.pixelScale);
        int h = (int) (54f * AppState.pixelScale);
        // The background spans 2.25 microphone widths plus the margin; its height is raised to the
        // frame width plus 10 when it falls below that width.
        int width = micBitmap.getWidth() * 9 / 4 + AppState.margin;
        int height = micBitmap.getHeight() * 10 / 9 + (int) (48f * AppState.pixelScale);

        if (height < frame.getWidth()) {
            height = frame.getWidth() + 10;
        }
        // Positions start from y 0 and are shifted by YPosition at the end.
        int nx = (viewWidth - width) >> 1;
        int ny = 0;

        bgRect.set(nx, ny, nx + width, ny + height);
        int top = bgRect.bottom + dpToPx(context, (float) (1.0 * 10));
        // ny is reused here as the text box width: the background width less 8 dp, centred on the
        // background.
        ny = (bgRect.width() - dpToPx(context, 8));
        nx = bgRect.centerX() - ny / 2;
        textRect.set(nx, top, nx + ny, top + h);

        // Centres the span from the background top to one button height below the text box; a 600
        // px view and a 350 px span give 125.
        YPosition = (viewHeight - (top + h + h - bgRect.top)) >> 1;
        if (state > 19) {
            // The gap between buttons passes 40 times pixelScale through dpToPx, so it scales with
            // both pixelScale and density.
            int wDefault = dpToPx(context, 40f * AppState.pixelScale);
            nx = (viewWidth - w * 2 - wDefault) >> 1;
            ny = textRect.top + h;
            // Both buttons sit directly under the text box, centred as a pair.
            leftRect.set(nx, ny, nx + w, ny + h);

            nx += (leftRect.width() + wDefault);
            ny = leftRect.top;
            rightRect.set(nx, ny, nx + w, ny + h);
        } else {
            // Empty rects in INIT and RECORDING mean that no button is drawn or hit.
            rightRect.setEmpty();
            leftRect.setEmpty();
        }

        // The progress bar is centred on the text box, matches its width, and is recomputed only
        // while playing.
        if (PLAYING == state) {
            h = (int) (16.0f + 15.0f * AppState.pixelScale);
            ny = h / 2;
            progressRect.top = textRect.centerY() - ny;
            progressRect.bottom = +ny + textRect.centerY();
            progressRect.left = bgRect.centerX() - textRect.width()
                    / 2;
            progressRect.right = bgRect.centerX() + textRect.width()
                    / 2;
        }

        // The vertical shift is applied last, so every rect above is laid out from y 0 and then
        // moved together.
        bgRect = offsetRect(bgRect);
        textRect = offsetRect(textRect);
        leftRect = offsetRect(leftRect);
        rightRect = offsetRect(rightRect);
        progressRect = offsetRect(progressRect);
    }

    private void drawButtons(Canvas canvas) {
        String buttontext_left = ResourceStrings.extraLabels[54];
        String buttontext_right = null;

        if (INIT == state) {
            buttontext_left = ResourceStrings.extraLabels[29];
            buttontext_right = null;
        } else if (RECORDING == state) {
            buttontext_left = ResourceStrings.extraLabels[54];
            buttontext_right = null;
        } else {
            if (PREVIEW == state) {
                buttontext_left = ResourceStrings.extraLabels[56];
            } else if (PLAYING == state) {
                buttontext_left = ResourceStrings.extraLabels[54];
            }
            buttontext_right = ResourceStrings.extraLabels[57];
        }

        // Both buttons draw only while leftRect is non-empty, which is in PREVIEW and PLAYING.
        if (buttontext_left != null && !leftRect.isEmpty()) {
            buttonPatch.draw(canvas, leftRect);
            drawCenteredText(canvas, buttontext_left, leftRect.left,
                    leftRect.top, leftRect.right, leftRect.bottom);
        }
        if (buttontext_right != null && !leftRect.isEmpty()) {
            buttonPatch.draw(canvas, rightRect);
            drawCenteredText(canvas, buttontext_right, rightRect.left,
                    rightRect.top, rightRect.right, rightRect.bottom);
        }
    }

    private void drawBackground(Canvas canvas) {
        // The two microphones flank the centre with a gap of a quarter bitmap width: the left one
        // ends w/8 left of centre, and the right one starts w/8 right of it.
        int i = bgRect.centerX() - micBitmap.getWidth()
                - (micBitmap.getWidth() >> 3);
        int i1 = bgRect.centerY() - micBitmap.getHeight() / 2;
        int i2 = bgRect.centerX() + (micBitmap.getWidth() >> 3);
        if ((PLAYING == state) || (RECORDING == state)) {
            // While animating, each microphone is translated to its slot and rotated about its own
            // centre by rotateMatrix; save and restore keep the translation from leaking into
            // later draws.
            canvas.save();
            canvas.translate(i, i1);
            canvas.drawBitmap(micBitmap, rotateMatrix, rotatePaint);
            canvas.restore();

            canvas.save();
            canvas.translate(i2, i1);
            canvas.drawBitmap(micBitmap, rotateMatrix, rotatePaint);
            canvas.restore();
        } else {
            canvas.drawBitmap(micBitmap, i, i1, null);
            canvas.drawBitmap(micBitmap, i2, i1, null);
        }
        if (iconBitmap != null) {
            i = iconBitmap.getWidth();
            int i3 = iconBitmap.getHeight();
            int i4 = bgRect.centerX() - i / 2;
            int i5 = bgRect.centerY() - i3 / 2;
            canvas.drawBitmap(iconBitmap, i4, i5, null);
        }

        // The frame nine-patch is drawn last, over the images.
        frame.draw(canvas, bgRect);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawStatus(canvas);
        drawButtons(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift counts as a press; returning true keeps the view receiving the rest
        // of each gesture.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP: {
                int nPointerX = (int) event.getX();
                int nPointerY = (int) event.getY();

                int menuIndex = -1;
                if (leftRect.contains(nPointerX, nPointerY)) {
                    menuIndex = 0;
                } else if (state > 19 && rightRect.contains(nPointerX, nPointerY)) {
                    menuIndex = 1;
                }

                if (menuIndex >= 0) {
                    handleButton(menuIndex);
                }
            }
            break;
        }
        return true;
    }

    private void handleButton(int buttonIndex) {
        switch (buttonIndex) {
            case 0: {//左侧按钮
                if (INIT == state) { //初始开始录音
                    if (startRecording()) {
                        statusText
                                .setText(ResourceStrings.extraLabels[53]);
                        postDelayed(this, 0);
                        primaryButton.setText(ResourceStrings.extraLabels[54]);
                        setState(RECORDING, true, 0);
                    }
                } else if (RECORDING == state) { //停止录音
                    // Elapsed time is read before stopRecording, which resets the recorder state
                    // and would make it return 0.
                    int ms = recorder.getElapsedMillis();
                    removeCallbacks(this);
                    recorder.stopRecording();
                    if (recorder.isValidRecording()) {
                        statusText
                                .setText(ResourceStrings.extraLabels[24]);
                        primaryButton.setText(ResourceStrings.extraLabels[9]);
                        // File size is stored in whole KiB, so a 5 000-byte file shows as 4.
                        setState(PREVIEW, true, ms,
                                (int) (new File(recorder.getFilePath()).length() / 1024));
                    } else {
                        state = INIT;
                        statusText
                                .setText(ResourceStrings.extraLabels[39]);
                        primaryButton.setText(ResourceStrings.extraLabels[29]);
                        setState(INIT, true, 0);
                        Toast.makeText(getContext(),
                                ResourceStrings.extraLabels[38], Toast.LENGTH_SHORT)
                                .show();
                    }
                } else if (PREVIEW == state) { // 播放录音
                    // The tick only runs later from the message queue, after startPlayback below
                    // has set the recorder's startTime.
                    postDelayed(this, 0);
                    rotateStep = 0;
                    statusText.setText(ResourceStrings.extraLabels[52]);
                    recorder.startPlayback();
                    setState(PLAYING, true, 0);

                } else if (PLAYING == state) { //播放状态下按钮点击判断
                    removeCallbacks(this);
                    primaryButton.setText(ResourceStrings.extraLabels[9]);
                    statusText.setText(ResourceStrings.extraLabels[24]);
                    recorder.stopPlayback();
                    // Stopping playback returns to PREVIEW with the saved duration and size, so
                    // the preview text is unchanged.
                    setState(PREVIEW, true, recordMillis,
                            fileSizeKb);
                }
                break;
            }
            case 1: {//右侧按钮 重录
                if (PREVIEW != state 
                        && (PLAYING == state)) {
                    recorder.stopPlayback();
                }
                // Re-recording overwrites the previous file, because the recorder deletes and
                // recreates it.
                if (startRecording()) {
                    statusText
                            .setText(ResourceStrings.extraLabels[53]);
                    primaryButton.setText(ResourceStrings.extraLabels[54]);
                    // Removing before posting keeps only one tick chain running; run reposts
                    // itself, so a second post would double the update rate.
                    removeCallbacks(this);
                    postDelayed(this, 0); //准备录音
                    setState(RECORDING, true, 0);
                }
                break;
            }
        }
    }

    /**
     * Each state reads a fixed number of values: RECORDING and PLAYING need one, PREVIEW needs
     * two, INIT needs none, and passing fewer throws ArrayIndexOutOfBoundsException. Layout reruns
     * only when asked and when the view already has a size; drawing is always invalidated.
     */
    private void setState(int newState, boolean flushState, int... values) {
        state = newState;
        if (flushState && viewWidth != 0 && viewHeight != 0) {
            layoutViews();
        }
        switch (newState) {
            case INIT: {
                recordMillis = fileSizeKb = 0;
                break;
            }
            case RECORDING: {
                recordMillis = values[0];
                // While recording, progressMillis stays equal to the elapsed time.
                progressMillis = recordMillis;
                break;
            }
            case PREVIEW: {
                recordMillis = values[0];
                fileSizeKb = values[1];
                break;
            }
            case PLAYING: {
                progressMillis = values[0];
                break;
            }
        }
        invalidate();
    }

    private boolean startRecording() {
        rotateStep = 0;
        // The recorder is created lazily and reused, with this view as its error listener.
        if (recorder == null) {
            recorder = new AudioRecorder(getContext());
            recorder.setListener(this);
        }
        int startType = 0;
        return recorder.startRecording(startType, null);
    }

    private final void finishRecording() {
        // Stops whichever activity is running so the file is complete before it is checked and
        // uploaded.
        removeCallbacks(this);
        if (PLAYING == state) {
            recorder.stopPlayback();
        } else if (RECORDING == state) {
            recorder.stopRecording();
        }
        if (recorder.isValidRecording()) {
            if (PLAYING == state) {
                // The view state is still PLAYING here, so handleButton(0) returns the display to
                // PREVIEW; its second stopPlayback finds no player and does nothing.
                handleButton(0);
            }
            ((Activity) getContext()).showDialog(3); // showDialog
            // Counts the event in the usage store, then starts an upload task for the file,
            // passing this view as its callback.
            AppState.usageStore.incrementInt(1896);
            (new MultiMediaUploadTask(this,
                    (MultiMediaActivity) getContext(),
                    (byte) 17, recorder.getFilePath(), false))
                    .start2();
        } else {
            state = INIT;
            statusText
                    .setText(ResourceStrings.extraLabels[39]);
            primaryButton.setText(ResourceStrings.extraLabels[29]);
            setState(INIT, true, 0);
            Toast.makeText(getContext(),
                    ResourceStrings.extraLabels[38], Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void run() {
        // A pending result swaps dialog 3 for dialog 2 and ends this run without reposting, so
        // ticking stops.
        if (dialogPending) {
            ((Activity) getContext()).dismissDialog(3); // dismissDialog
            ((Activity) getContext()).showDialog(2); //showDialog
            dialogPending = false;
            return;
        }
        int elapsedMillis = recorder.getElapsedMillis();
        // Each tick adds 18 degrees; step 20 gives 360, then the counter wraps to 0.
        rotateStep++;
        if (rotateStep > 20) {
            rotateStep = 0;
        }
        rotateMatrix.setRotate(rotateStep * 18, micBitmap.getWidth() >> 1,
                micBitmap.getHeight() >> 1);

        if (PLAYING == state) {
            // Playback ends when elapsed time falls back to 0 after being non-zero, which happens
            // once completion or an error resets the recorder, or when it reaches the recorded
            // length.
            if ((elapsedMillis == 0 && progressMillis > elapsedMillis)
                    || elapsedMillis >= recordMillis) {
                removeCallbacks(this);
                handleButton(0);
            } else {
                if (elapsedMillis == 0) {
                    // A first reading of 0 is bumped to 1, so progressMillis becomes non-zero and
                    // a later 0 is read as the end rather than the start.
                    elapsedMillis = 1;
                }
                progressMillis = elapsedMillis;
                setState(PLAYING, false, elapsedMillis);
                postDelayed(this, 100);
            }
        } else if (RECORDING == state) {
            // Below 60 000 ms the timer keeps ticking; at the limit, which matches the recorder's
            // maximum duration, the take moves straight to PREVIEW.
            if (elapsedMillis < 60000) {
                postDelayed(this, 100);
                setState(RECORDING, false, elapsedMillis);
            } else {
                removeCallbacks(this);
                statusText.setText(ResourceStrings.extraLabels[24]);
                primaryButton.setText(ResourceStrings.extraLabels[9]);
                recorder.stopRecording();
                setState(PREVIEW, true, elapsedMillis,
                        (int) (new File(recorder.getFilePath()).length() / 1024));
                Toast.makeText(getContext(),
                        ResourceStrings.extraLabels[10], Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int dpToPx(Context context, float f) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // Rounds half up: 8 dp at density 1.33 gives 10.64, plus 0.5, truncated to 11.
        return (int) (f * displaymetrics.density + 0.5F);
    }

    @Override
    public void setResultData(byte[] recData, byte errorCode) {

    }

    @Override
    public void setStartType(byte type) {

    }

    @Override
    public Intent getMmIntent() {
        return null;
    }

    @Override
    public boolean isLast() {
        // True once a take exists, that is, in PREVIEW or PLAYING.
        return RECORDING != state && INIT != state;
    }

    @Override
    public void onCancel() {
        removeCallbacks(this);
        if (recorder != null) {
            // Cancelling deletes the recording file.
            recorder.discard();
            recorder = null;
        }
    }

    @Override
    public void onCompelet(int type) {
        // After a take, completion uploads it; before that, it acts like the left button, starting
        // or stopping the recording.
        if (isLast()) {
            finishRecording();
        } else {
            handleButton(0);
        }
    }

    @Override
    public void onConfigChanged(Configuration configuration) {

    }

    @Override
    public void onError(int parm2) {
        // The error code is not examined; only the current state decides the reaction, and errors
        // arriving in INIT or PREVIEW are ignored.
        if (PLAYING == state) { //错误停止
            handleButton(0);
            Toast.makeText(getContext(),
                    ResourceStrings.extraLabels[26],
                    Toast.LENGTH_SHORT).show();
        } else if (RECORDING == state) {
            removeCallbacks(this);
            statusText.setText(ResourceStrings.extraLabels[39]);
            primaryButton.setText(ResourceStrings.extraLabels[29]);
            recorder.stopRecording();
            setState(INIT, true, 0, 0);
            Toast.makeText(getContext(),
                    ResourceStrings.extraLabels[25],
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void toUI(int type, String[] args) {
        // A reply whose first element is "true" stores the second under tag 42 and closes the
        // Activity; any other reply logs code 10 and defers the dialog swap to run on the view's
        // message queue.
        if (args != null && args.length > 1 && args[0].equals("true")) {
            AppState.setMessage(args[1], (byte) 42);
            ((Activity) this.getContext()).finish();
        } else {
            if (AppState.otherRecordLog != null) {
                AppState.otherRecordLog.append(10);
            }
            dialogPending = true;
            postDelayed(this, 0);
        }

    }

    public final void setViewState(TextView textview, boolean state) {
        // Disabled text turns grey and enabled text white.
        textview.setEnabled(state);
        if (state) {
            textview.setTextColor(0xffffffff);
        } else {
            textview.setTextColor(0xff66696b);
        }
    }
}
