/*
 * Voice-input popup panel that shows a status line, a microphone picture that follows the
 * recognizer state, and two labelled buttons. The controller drives it through setState, which
 * picks the text, bitmaps and labels, and in the processing state starts a ProgressThread. onDraw
 * takes its layout from topY and draws the status, the mic and the buttons, redrawing every 15 ms
 * while in input state. drawMic uses updateVolumeLevel to turn the AudioRecordThread counters into
 * a level meter. A touch-down marks a button, and the touch-up acts on that button's label through
 * the controller; touches in bottomRect or outside the panel close it.
 */
package com.baidu.input.multimedia.voicerecognize;

import com.baidu.padinput.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.AbsPopupView;
import com.baidu.input.multimedia.RecordLog;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ImeService;

public class VoiceRecognizeView extends AbsPopupView {

    static boolean ready;

    /**
     * Holds one of the VOICE_REG_STATE_ constants and is written only by setState, which must run
     * before the first draw because it also loads micBitmap.
     */
    private byte state;
    public static final byte VOICE_REG_STATE_ERROR = 0;
    public static final byte VOICE_REG_STATE_INIT = 1;
    public static final byte VOICE_REG_STATE_READY = 2;
    public static final byte VOICE_REG_STATE_INPUT = 3;
    public static final byte VOICE_REG_STATE_PROCESS = 4;
    public static final byte VOICE_REG_STATE_FINISH = 5;
    public static final byte VOICE_REG_STATE_RESTART = 7;
    /**
     * Set by the first INPUT call and cleared by READY, ERROR, FINISH and RESTART, so the INPUT
     * branch invalidates only once per recording.
     */
    public static boolean recording = false;

    /**
     * Level meter value taken from pendingLevel divided by 100; it is static, so it is shared
     * across instances and reset by the constructor and by READY.
     */
    private static float smoothedLevel;

    /**
     * Percent for the latest audio batch, or -1 when the batch's peak came early; it is zeroed
     * after each use so that a frame without new samples decays.
     */
    private static int pendingLevel;

    /**
     * Pixel inset used both as the clip top below topY and as the gap below the buttons.
     */
    public final static byte BKGROUD_BOTTOM_EDGE = 10;

    /**
     * keyToButton clears this for error id -17, after which error states offer OK in place of
     * retry; nothing here sets it back.
     */
    private boolean useCancel = true;

    private Context context;
    private VoiceRecognizeController controller;


    private float textSize;
    private float contentTop;
    private float contentY;
    private int topY;

    private Bitmap panelBitmap;
    private NinePatch panelPatch;

    private Bitmap normalButtonBitmap;
    private NinePatch normalButtonPatch;

    private Bitmap pressedButtonBitmap;
    private NinePatch pressedButtonPatch;


    private Bitmap micBitmap;
    private Bitmap recordIcon;
    private Bitmap indicatorBitmap;
    private NinePatch indicatorPatch;
    /**
     * Starts as the height of the eng_record_frame bitmap; afterwards it holds the last meter size
     * from computeIndicatorRect and also sizes centerRect.
     */
    private int indicatorSize;

    /**
     * Rebuilt on each draw; a touch inside it closes the panel before any button handling.
     */
    private Rect bottomRect = null;
    /**
     * Button rect hit by the last touch-down; it is matched with equals against the cached button
     * rects.
     */
    private Rect pressedRect;
    private Rect clipRect;
    private Rect centerRect;
    private Rect leftButtonRect;
    private Rect rightButtonRect;

    private Paint textPaint;
    private Paint labelPaint;
    private Paint bitmapPaint;


    private String statusText;
    private String leftLabel;
    private String rightLabel;
    private boolean pressed;

    private int panelHeight;
    public static int mBarH;

    private int width;
    private float buttonMargin;
    /**
     * 0 idle, 1 pressed by a touch-down on a button, 2 released; onDraw sets a 2 back to 0.
     */
    private byte buttonState;
    private int viewHeight;

    /**
     * When non-null in PROCESS state, drawMic draws the mic through this matrix instead of scaling
     * it into a rect.
     */
    public Matrix mMatrix;
    public Matrix mMicMatrix;

    /**
     * Set in PROCESS state and polled by ProgressThread; every setState call clears it, which ends
     * a running spinner loop after its current sleep.
     */
    public boolean processing = false;

    /**
     * Limits the right-button retry during input to once, until the next INPUT setState clears it.
     */
    private boolean restartRequested = false;

    String uid;

    Bitmap processingBitmap;

    private boolean released = false;

    Handler handler = new ViewHandler(this);

    /**
     * The context must be an ImeService, because it is cast here and again on button release. The
     * shared record log and key labels are loaded only the first time any instance needs them.
     */
    public VoiceRecognizeView(Context context, VoiceRecognizeController controller, AttributeSet attrs) {
        super((ImeService) context);
        this.context = context;
        if (AppState.recordLog == null) {
            AppState.recordLog = new RecordLog((byte) 1);
            AppState.recordLog.load();
        }
        DeviceInfo.recordDailyUse(context);
        if (ResourceStrings.keyLabels == null)
            ResourceStrings.keyLabels = context.getResources().getStringArray(R.array.key_label);
        this.controller = controller;
        this.smoothedLevel = 0;
        this.SPLITE_HEIGHT = 4;

    }


    /**
     * Maps an error id to an index into ResourceStrings.keyLabels: 1 or 2 for the listed ids and 0
     * for any other id. For example, -5 gives keyLabels[2]. Id -17 also gives 0, but first turns
     * off useCancel.
     */
    private int keyToButton(int key) {
        final int LEFT_BUTTON = 1;
        final int RIGHT_BUTTON = 2;
        int ret = 0;
        switch (key) {
            case 1:
            case 2:
            case -4:
            case -6:
            case -11:
            case -16:
            case -18:
                ret = LEFT_BUTTON;
                break;

            case -17:

                this.useCancel = false;
                break;
            case -19:
            case -13:
            case -14:
            case -15:
            case -5:
            case -3:
            case -2:
                ret = RIGHT_BUTTON;
                break;
            default:
                break;


        }

        return ret;
    }

    @Override
    protected void onInitShow() {
        // Insets the panel by 2 density pixels plus 10% of minWidth on each side. For example,
        // density 1.5 and minWidth 800 give left 83 and right 717.
        panelarea.left = (int) (AppState.densityScale * 2 + 0.1f * AppState.minWidth);
        panelarea.right = AppState.minWidth - panelarea.left;

    }

    /**
     * Text size is 18 px per widthRatio, capped at 26. At ratio 1.5 that is 27, capped to 26. The
     * button strip is 2 text sizes tall, or 2.1 in portrait.
     */
    private void updateTextSize() {
        textSize = (AppState.densityScale * 18);

        if (textSize > 26) {
            textSize = 26;
        }
        if (AppState.isPortrait) {
            buttonMargin = (textSize * 2.1f);
        } else {
            buttonMargin = (textSize * 2f);
        }
    }

    /**
     * Decodes every fixed bitmap and builds the paints. updateTextSize must run before textPaint
     * takes its size. micBitmap is not loaded here but by setState.
     */
    @Override
    protected void loadResource() {
        leftLabel = is.getString(R.string.vclear);
        rightLabel = is.getString(R.string.vswitch);

        normalButtonBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.btn_normal);
        pressedButtonBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.btn_pressed);
        processingBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.record_processing);

        recordIcon = BitmapFactory.decodeResource(is.getResources(), R.drawable.record_normal);

        indicatorBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.record_indicator);
        indicatorPatch = new NinePatch(indicatorBitmap, indicatorBitmap.getNinePatchChunk(), null);
        // Only the height of this bitmap is kept, as the starting meter size.
        indicatorSize = BitmapFactory.decodeResource(is.getResources(), R.drawable.eng_record_frame).getHeight();

        panelBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.panel_left_bg);
        panelPatch = new NinePatch(panelBitmap, panelBitmap.getNinePatchChunk(), null);


        updateTextSize();

        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);


        labelPaint = new Paint();
        labelPaint.setTypeface(Typeface.SANS_SERIF);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        bitmapPaint = new Paint();

    }

    @Override
    protected void onReleaseResource() {
        // Only sets the flag that makes onDraw stop drawing after it has derived barH.
        released = true;
    }

    /**
     * A hit on a button clears pressed, so onDraw skips its panel-patch highlight and drawButtons
     * draws the pressed patch instead. A touch-down outside both buttons leaves buttonState and
     * pressedRect unchanged.
     */
    private void pressButton(int x, int y) {
        if (leftButtonRect != null && leftButtonRect.contains(x, y)) {
            pressed = false;
            buttonState = 1;
            pressedRect = leftButtonRect;
            invalidate();
        } else if (rightButtonRect != null && rightButtonRect.contains(x, y)) {
            pressed = false;
            buttonState = 1;
            pressedRect = rightButtonRect;
            invalidate();
        }
    }

    public final static int DOWN_ARROW_OFFSET = 5;

    private void drawFrame(Canvas canvas) {
        drawArrow(canvas);
        // The rest of the layout (clip, status baseline, mic centre, buttons) is measured from
        // topY, so this must run before updateLayout.
        topY = panelarea.top - barH;
    }

    /**
     * Calls updateVolumeLevel, which uses up the audio counters, and stores the new size in
     * indicatorSize. A louder level gives a smaller size and so a taller bar, because the bottom
     * stays fixed. At density above 1.15 with a mic 105 px high, f is 1. A level of 0.5 then gives
     * size 19, top micTop+43 and bottom micTop+63. The bar spans width/2 ± 10.
     */
    private Rect computeIndicatorRect(int centerY) {
        updateVolumeLevel();
        Rect rc = new Rect();

        int[] param = new int[4];
        float f;
        if (AppState.densityScale > 1.15f) {
            f = micBitmap.getHeight() / 105.0f;
            param[0] = 24;
            param[1] = (int) (39 * (1 - smoothedLevel));
            param[2] = 39;
            param[3] = 10;

        } else {
            f = micBitmap.getHeight() / 69.0f;
            param[0] = 15;
            param[1] = (int) (27 * (1 - smoothedLevel));
            param[2] = 27;
            param[3] = 7;
        }

        int size = (int) (param[2] * (1 - smoothedLevel));
        // If the size is the same as last frame, it is pushed up by round(densityScale), capped at
        // param[2]. At density 2 with a steady level the size alternates 19, 21, 19.
        if (indicatorSize == size) {
            size += Math.round(AppState.densityScale);
            if (size > param[2]) {
                size = param[2];
            }
        }

        indicatorSize = size;

        float tmp = centerY - micBitmap.getHeight() / 2;


        int tmpSize = param[0] + size;
        rc.top = (int) (tmp + tmpSize * f);
        rc.bottom = (int) ((centerY - micBitmap.getHeight() / 2) + (param[0] + param[2]) * f);
        rc.left = (int) ((width / 2) - param[3] * f);
        rc.right = (int) ((width / 2) + param[3] * f);

        return rc;
    }

    private void updateLayout() {
        // contentTop is the top of the button strip; drawMic centres the mic between it and the
        // status baseline.
        contentTop = (this.topY + panelHeight - buttonMargin);

        // The clip covers the full minWidth, from BKGROUD_BOTTOM_EDGE below topY down to
        // screenHeight less barH.
        clipRect = new Rect(0, this.topY + BKGROUD_BOTTOM_EDGE, AppState.minWidth, AppState.screenHeight - barH);
    }


    private void releaseButton(int x, int y) {
        // Acts on the label of the button pressed at touch-down. The chain checks left labels in
        // order; any label that matches none of them stops recording.
        if (leftButtonRect != null && leftButtonRect.equals(pressedRect)) {
            if (leftLabel.equals(context.getString(2131165211))) {
                ((ImeService) context).keymapController.inputConnection.finishComposingText();
                ((ImeService) context).keymapController.clearInputState();
                setState(VOICE_REG_STATE_READY, R.string.vspeak);
                controller.startRecognizer();

            } else if (leftLabel.equals(context.getString(R.string.vswitch))) {
                controller.closeAndRestore(false);

            } else if (leftLabel.equals(context.getString(R.string.vretry))) {
                // Retry only acts in error state; at other times this label does nothing.
                if (state == VOICE_REG_STATE_ERROR) {
                    ((ImeService) context).keymapController.inputConnection.finishComposingText();
                    controller.retryRecognizer(false);
                }
            } else if (leftLabel.equals(context.getString(R.string.btn_ok))) {
                controller.closeAndRestore(false);

            } else {
                controller.stopRecording();
            }
            invalidate();
        } else if (rightButtonRect != null && rightButtonRect.equals(pressedRect)) {

            if (rightLabel.equals(context.getString(R.string.vretry))) {
                if (state == VOICE_REG_STATE_ERROR) {
                    ((ImeService) context).keymapController.inputConnection.finishComposingText();
                    setState(VOICE_REG_STATE_READY, R.string.vspeak);
                    controller.startRecognizer();
                } else if (!restartRequested && state == VOICE_REG_STATE_INPUT) {
                    controller.retryRecognizer(false);
                    restartRequested = true;
                }

                invalidate();
            } else {
                // Any right label other than retry closes the panel.
                controller.closeAndRestore(false);
            }

        }
    }

    /**
     * Button rects are built once and cached in sixteenths of the panel width. For a 320 px
     * panel in landscape: left 60..120, right 200..260. A later change to width or orientation does
     * not move them.
     */
    private void drawButtons(Canvas canvas) {
        int top = (int) (this.panelHeight + this.topY - buttonMargin);
        int bottom = this.panelHeight + this.topY - BKGROUD_BOTTOM_EDGE;
        int panelWidth = panelarea.width();

        if (leftButtonRect == null) {
            if (AppState.isPortrait) {
                leftButtonRect = new Rect(panelarea.left + (panelWidth * 2 / 16), top, panelarea.left + (panelWidth * 7 / 16), bottom);
            } else {
                leftButtonRect = new Rect(panelarea.left + (panelWidth * 3 / 16), top, panelarea.left + (panelWidth * 6 / 16), bottom);
            }
        }
        if (rightButtonRect == null) {
            if (AppState.isPortrait) {
                rightButtonRect = new Rect(panelarea.left + (panelWidth * 9 / 16), top, panelarea.left + (panelWidth * 14 / 16), bottom);
            } else {
                rightButtonRect = new Rect(panelarea.left + (panelWidth * 10 / 16), top, panelarea.left + (panelWidth * 13 / 16), bottom);

            }
        }

        // Both button NinePatches are rebuilt on every draw from the cached bitmaps.
        pressedButtonPatch = new NinePatch(pressedButtonBitmap, pressedButtonBitmap.getNinePatchChunk(), null);
        normalButtonPatch = new NinePatch(normalButtonBitmap, normalButtonBitmap.getNinePatchChunk(), null);

        // The pressed look lasts only while buttonState is 1; the touch-up sets it to 2, so the
        // next frame draws both buttons normal.
        if (buttonState == 1 && pressedRect != null) {
            if (pressedRect.equals(leftButtonRect)) {
                normalButtonPatch.draw(canvas, rightButtonRect);
                pressedButtonPatch.draw(canvas, leftButtonRect);
            } else if (pressedRect.equals(rightButtonRect)) {
                normalButtonPatch.draw(canvas, leftButtonRect);
                pressedButtonPatch.draw(canvas, rightButtonRect);
            } else {
                normalButtonPatch.draw(canvas, leftButtonRect);
                normalButtonPatch.draw(canvas, rightButtonRect);
            }
        } else {
            normalButtonPatch.draw(canvas, leftButtonRect);
            normalButtonPatch.draw(canvas, rightButtonRect);
        }

        // Both labels share one baseline, taken from the right rect, which is valid because the
        // two rects share top and bottom. For a rect from 100 to 150 with textSize 26, it is 125 -
        // 3 + 13 = 135.
        float offsetY = rightButtonRect.centerY() - 3 + (textSize / 2);


        canvas.drawText(leftLabel, leftButtonRect.centerX(), offsetY, textPaint);
        canvas.drawText(rightLabel, rightButtonRect.centerX(), offsetY, textPaint);


    }

    /**
     * Turns the counters that AudioRecordThread gathered since the last frame into a percent, then
     * zeroes them so each batch counts once. The percent is loud samples over all samples, capped
     * at 85. A peak of at least 10000 adds 20; a peak from 5000 to 9999 adds (peak-4000)*4/1000.
     * For example, 300 loud of 1000 samples with peak 7000 gives 30 + 12 = 42, so the level is
     * 0.42.
     */
    private final void updateVolumeLevel() {
        if (AudioRecordThread.sampleCount > 0) {
            // A batch whose peak falls in its first third gives -1, so the meter decays instead of
            // jumping.
            if (AudioRecordThread.peakIndex > (AudioRecordThread.sampleCount / 3)) {
                VoiceRecognizeView.pendingLevel = (AudioRecordThread.loudSampleCount * 100) / AudioRecordThread.sampleCount;
                if (VoiceRecognizeView.pendingLevel > 85) {
                    VoiceRecognizeView.pendingLevel = 85;
                }
                if (AudioRecordThread.peakAmplitude >= 10000) {
                    VoiceRecognizeView.pendingLevel += 20;
                } else if (AudioRecordThread.peakAmplitude >= 5000) {
                    VoiceRecognizeView.pendingLevel += (AudioRecordThread.peakAmplitude - 4000) * 4 / 1000;
                }
            } else
                VoiceRecognizeView.pendingLevel = -1;

            AudioRecordThread.sampleCount = 0;
            AudioRecordThread.peakAmplitude = 0;
            AudioRecordThread.peakIndex = 0;
            AudioRecordThread.loudSampleCount = 0;
        }

        // With no positive percent, the level falls by 0.125 per call, floored at 0; from 1.0 it
        // reaches 0 in 8 calls.
        if (VoiceRecognizeView.pendingLevel <= 0) {
            VoiceRecognizeView.smoothedLevel = (float) (VoiceRecognizeView.smoothedLevel - 0.125);
            if (VoiceRecognizeView.smoothedLevel < 0)
                VoiceRecognizeView.smoothedLevel = 0;
        } else
            VoiceRecognizeView.smoothedLevel = (float) VoiceRecognizeView.pendingLevel / 100;

        VoiceRecognizeView.pendingLevel = 0;
    }

    private void drawMic(Canvas canvas) {

        // The mic centre lies midway between the status baseline (contentY) and the top of the
        // button strip (contentTop).
        int centerY = (int) ((this.contentTop + this.contentY) / 2.0F);


        Rect dstRc;
        if (state == VOICE_REG_STATE_INPUT) {
            // The meter is drawn before the mic, so the mic bitmap covers it.
            dstRc = computeIndicatorRect(centerY);
            // 输入点，9 patch
            indicatorPatch.draw(canvas, dstRc, null);
        }

        // centerRect is a square of indicatorSize around the mic centre; onDraw compares it with
        // pressedRect.
        centerRect = new Rect((this.width - indicatorSize) >> 1, centerY - (indicatorSize >> 1), (this.width + indicatorSize) >> 1, centerY + (indicatorSize >> 1));

        dstRc = new Rect((width - micBitmap.getWidth()) / 2, centerY - micBitmap.getHeight() / 2, (width + micBitmap.getWidth()) / 2, centerY + micBitmap.getHeight() / 2);
        // textPaint is shared. The alpha set here applies to the button labels this frame and to
        // the status text next frame, because the status text is drawn before drawMic.
        if (ImeSettings.hasFeature && (state == VOICE_REG_STATE_INPUT || state == VOICE_REG_STATE_READY)) {
            textPaint.setAlpha(153);
        } else {
            textPaint.setAlpha(255);
        }
        if (mMatrix != null && state == VOICE_REG_STATE_PROCESS) {
            canvas.save();
            canvas.translate((width - micBitmap.getWidth()) / 2, centerY - micBitmap.getHeight() / 2);
            canvas.drawBitmap(micBitmap, mMatrix, bitmapPaint);
            canvas.restore();
        } else {
            canvas.drawBitmap(micBitmap, null, dstRc, bitmapPaint);
        }
        if (state == VOICE_REG_STATE_INPUT || state == VOICE_REG_STATE_READY) {
            dstRc.left = (this.width - recordIcon.getWidth()) / 2;
            dstRc.right = (this.width + recordIcon.getWidth()) / 2;
            dstRc.bottom = centerY + recordIcon.getHeight() / 2;
            dstRc.top = centerY - recordIcon.getHeight() / 2;
            canvas.drawBitmap(recordIcon, null, dstRc, bitmapPaint);
        } else if (state == VOICE_REG_STATE_PROCESS) {
            // The spinner is drawn only while ProgressThread runs and has built mMicMatrix; the
            // translate puts the matrix's centre rotation on the mic centre.
            if (processing && mMicMatrix != null) {
                canvas.save();
                canvas.translate((width - processingBitmap.getWidth()) / 2, centerY - processingBitmap.getHeight() / 2);
                canvas.drawBitmap(processingBitmap, mMicMatrix, null);
                canvas.restore();
            }
        }
    }

    @Override
    protected int computePanelHeight(int h) {
        // Always returns the fixed panelHeight; h only decides mShowDown, which is true when the
        // panel fits within h.
        if (panelHeight <= h) {
            mShowDown = true;
        } else {
            mShowDown = false;
        }
        return panelHeight;
    }

    /**
     * Draws the voice recognition panel.
     *
     * @param canvas the view's canvas.
     */
    @Override
    protected final void onDraw(Canvas canvas) {

        // barH is derived once, from the part of screenHeight not covered by the canvas clip. It is
        // set even when released, so a later redraw still has it.
        if (barH == 0) {

            barH = AppState.screenHeight - canvas.getClipBounds().height();
            mBarH = barH;
        }
        if (released) {
            return;
        }
        drawFrame(canvas);


        updateLayout();


        // UNION widens the current clip to include clipRect rather than narrowing it.
        canvas.clipRect(clipRect, Region.Op.UNION);


        // The panel-patch highlight needs pressed still true, and pressButton clears it on button
        // hits. A released state (2) is reset to idle here.
        if (pressedRect != null && buttonState == 1 && pressed && !(pressedRect.equals(AppState.displayRect)) && !pressedRect.equals(centerRect)) {
            panelPatch.draw(canvas, pressedRect, null);
        } else if (buttonState == 2) {
            buttonState = 0;
        }

        // Status baseline is 20 density pixels plus half the text size below topY. For example,
        // density 1.5, text 26 and topY 100 give 143.
        contentY = 20 * AppState.densityScale + (textSize / 2) + topY;


        canvas.drawText(statusText, width >> 1, contentY, textPaint);


        drawMic(canvas);

        drawButtons(canvas);

        if (state == VOICE_REG_STATE_INPUT) {
            // Keeps redrawing so that the level meter animates during input.
            postInvalidateDelayed(15);
        }

        bottomRect = new Rect();
        // bottomRect is displayRect shifted down by screenHeight less keyWidth, barH and
        // candidateHeight.
        bottomRect.top = AppState.displayRect.top + (AppState.screenHeight - AppState.keyWidth - barH - AppState.candidateHeight);
        bottomRect.bottom = bottomRect.top + AppState.displayRect.height();
        bottomRect.left = AppState.displayRect.left;
        bottomRect.right = AppState.displayRect.right;
    }

    @Override
    protected void doAction() {

    }

    @Override
    protected void findPressIcon(int x, int y) {

    }


    @Override
    protected void initIconRects() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();

        // A touch in bottomRect closes the panel on any action and returns false. An ACTION_UP
        // outside the panel closes it and returns true.
        if (bottomRect != null && bottomRect.contains(x, y)) {
            if (controller != null) {
                controller.closeAndRestore(false);
            }
            flag = false;
        } else if (action == MotionEvent.ACTION_UP && !panelarea.contains(x, y + barH)) {
            if (controller != null) {
                controller.closeAndRestore(false);
            }
            flag = true;
        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    pressButton(x, y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:
                    if (buttonState == 1) {
                        // Marking the release as 2 lets the next onDraw return buttonState to
                        // idle.
                        buttonState = 2;

                        releaseButton(x, y);

                        if (AppState.displayRect != null && AppState.displayRect.equals(pressedRect)) {
                        }
                    }
                    break;
                default:
                    break;
            }
            flag = true;
        }

        return flag;
    }

    /**
     * Width comes from panelWidth. Both viewHeight and panelHeight come from frameHeight, which
     * computePanelHeight then reports.
     */
    public void setBound(int barh, int frameh, int panelWidth, int frameHeight, int paneHeight) {
        this.viewHeight = frameHeight;
        this.width = panelWidth;
        this.panelHeight = viewHeight;
    }


    /**
     * Every call clears processing first, so leaving PROCESS stops the spinner thread. The state
     * then picks the status text, micBitmap and labels. The closing invalidate runs for every
     * state except INPUT.
     */
    public void setState(byte state, int id) {
        this.state = state;
        this.processing = false;
        switch (state) {
            case VOICE_REG_STATE_INIT:
                statusText = context.getString(id);
                micBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.record_surprise);
                break;
            case VOICE_REG_STATE_READY:
                ready = false;
                recording = false;
                VoiceRecognizeView.smoothedLevel = 0;
                statusText = context.getString(id);
                micBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.eng_record_frame);
                break;
            case VOICE_REG_STATE_INPUT:
                // Clearing restartRequested allows the next right-button retry during input.
                if (restartRequested) {
                    restartRequested = false;
                }
                statusText = context.getString(R.string.vspeak);
                if (!recording) {
                    recording = true;
                    invalidate();
                }
                // Returns early, so the button labels set earlier are kept and the closing
                // invalidate is skipped.
                return;
            case VOICE_REG_STATE_PROCESS:
                micBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.eng_record_frame);
                statusText = context.getString(id);
                // processing was cleared above, so this branch runs, and a thread starts, on every
                // PROCESS call.
                if (!processing) {
                    processing = true;
                    uid = BaiduVoiceRecognizer.uid;
                    new ProgressThread(this).start();
                }
                break;
            case VOICE_REG_STATE_ERROR:
                recording = false;
                AppState.recordLog.append(id);
                // keyToButton must run before the label choice below, because id -17 turns off
                // useCancel. For example, id -5 shows keyLabels[2] followed by "(-5)".
                statusText = ResourceStrings.keyLabels[keyToButton(id)];
                statusText += "(" + id + ")";

                rightLabel = context.getString(2131165196);
                if (useCancel)
                    leftLabel = context.getString(R.string.vretry);
                else
                    leftLabel = context.getString(R.string.btn_ok);
                micBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.record_cry);
                // Stops the recognizer; the error screen's labels stay until the next setState.
                controller.stopRecognizer(false);
                break;
            case VOICE_REG_STATE_FINISH:
                recording = false;
                // Closes the panel, passing true instead of the false used by button and touch
                // closes.
                controller.closeAndRestore(true);
                break;

            case VOICE_REG_STATE_RESTART:
                recording = false;
                statusText = context.getString(id);
                micBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.record_surprise);
                break;
            default:
                break;
        }
        // Every state except ERROR restores the default clear and switch labels.
        if (state != VOICE_REG_STATE_ERROR) {
            leftLabel = context.getString(R.string.vclear);
            rightLabel = context.getString(R.string.vswitch);
        }
        invalidate();
    }

    public byte getState() {
        return state;
    }

}
