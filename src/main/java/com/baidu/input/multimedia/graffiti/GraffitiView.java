/*
 * Hosts a two-mode handwriting and doodle canvas inside a hosting activity. In write mode each
 * burst of strokes is scaled down after a short pause and stamped onto a ruled text layer at a pen
 * position that moves along the lines, and in paint mode strokes stay full size and are kept as a
 * list for undo and saving. onTouchEvent sends each touch to the bottom toolbar, an open popup or
 * stroke capture, and onDraw stacks the background, text, stroke, toolbar, popup and hint bitmaps.
 * Work is saved per mode as PNG layers plus a binary file that starts with the orientation, and
 * upload flattens it to a JPEG.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ListUiCallback;
import com.baidu.MultiMediaUploadTask;
import com.baidu.input.multimedia.MultiMediaCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.MultiMediaActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GraffitiView extends View
        implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener, MultiMediaCallback, ListUiCallback, Runnable {
    /**
     * Compared with the byte passed to setStartType; any value other than MODE_WRITE selects paint
     * mode.
     */
    public static final byte MODE_PAINT = 1;    // 画画模式
    public static final byte MODE_WRITE = 0;    // 写字模式
    public static final byte REQ_CODE_CAPTURE = 1;      //拍照
    public static final byte REQ_CODE_SELECT = 2;      //相册
    public static final int SIZE_MORE = 2;
    /**
     * Height in pixels of one ruled row, set in layoutCanvas as canvas height divided by
     * lineCount; it is also the caret height and the step by which penY moves between rows.
     */
    int lineHeight;
    int lastTouchX = -1;
    int lastTouchY = -1;
    public int absX;
    public int absY;
    /**
     * Previous recorded stroke point; addStrokePoint uses it as the quadratic control point and
     * onTouchEvent measures the move threshold from it.
     */
    public int lastX;
    public int lastY;
    public int bottomTop;
    /**
     * Coordinates of the last ACTION_DOWN; downY decides whether later move and up events belong
     * to a press that started on the toolbar.
     */
    protected int downX;
    protected int downY;
    protected Object[] paintStyleParams;
    protected Rect[] paintStyleRect;
    /**
     * Grey caret bitmap drawn at (penX, penY); its width is also reserved when checking whether a
     * glyph still fits on the current row.
     */
    Bitmap cursorBitmap;
    /**
     * Drawing area above the toolbar, anchored at the origin and rebuilt by layoutCanvas; every
     * full-canvas layer is sized from it.
     */
    Rect canvasRect;

    /**
     * Runnable posted on handler while in write mode; saveQueued records that it is posted, so the
     * several places that post it do not queue it twice.
     */
    private Runnable saveTask;
    private boolean saveQueued = false;
    /**
     * Set on a write-mode ACTION_UP and cleared by commitStroke; while it is set, togglePicMode
     * shows a progress dialog instead of switching modes.
     */
    private boolean commitPending = false;
    /**
     * Set on ACTION_UP and cleared on ACTION_DOWN, so run() commits only if no new stroke began
     * during the delay; strokes that follow quickly become one glyph.
     */
    private boolean touchPending;
    /**
     * Set by commitStroke after it has performed a deferred mode switch; updateCanvas then keeps
     * strokeLayer once instead of dropping it.
     */
    private boolean progressShown = false;
    /**
     * Top-left corner on textLayer where the next glyph is stamped; leftStart is the x each new
     * row starts at.
     */
    int penX;
    int penY;
    int leftStart;
    /**
     * Start point of the current quadratic segment, which is the midpoint reached by the previous
     * segment.
     */
    private int curX;
    private int curY;
    private int minStrokeWidth;
    /**
     * Base width unit; every stroke width offered is a multiple of it scaled by
     * AppState.pixelScale.
     */
    private int strokeUnit;
    /**
     * Half-size of the square invalidated around each stroke point; addStrokePoint resets it to
     * the active paint width on every point.
     */
    private int strokeExtent; //画笔
    /**
     * Bounding box of the points in the glyph not yet committed in write mode; -1 marks it as
     * empty and commitStroke resets it after use.
     */
    private int minX = -1;
    private int maxX = -1;
    private int minY = -1;
    private int maxY = -1;
    private int lineCount; // 当前屏幕最大的行数
    /**
     * Index into textLines of the entry reaching furthest right; saveImages and upload crop the
     * text image to its right edge, and -1 means none.
     */
    private int selectedLine;
    /**
     * Horizontal gap added after each glyph and kept free at the right edge when deciding to wrap.
     */
    private int leftMargin;
    /**
     * Controls whether onDraw paints the caret; it is set whenever the handler task is posted and
     * cleared when paint mode starts.
     */
    boolean showTempStroke = true;
    /**
     * False makes the next onDraw run layoutCanvas, which is why checkOrientation clears it.
     */
    private boolean toolbarInitialized = false;
    private Boolean eraserMode = false;
    /**
     * Set by onConfigChanged and consumed once by onLayout, which then calls checkOrientation.
     */
    private boolean layoutChanged = false;
    private boolean picMode;
    /**
     * Set by loadBinary so the next onDraw replays every loaded stroke onto strokeLayer once.
     */
    private boolean needsStrokeRedraw = false;
    /**
     * True after saved binary data was found by loadBinary; it drives the enabled state of the
     * buttons after a load and whether clearAll deletes files.
     */
    private boolean hasStrokes = false;
    /**
     * Set when setResultData installs a picked or captured photo; saveImages writes the background
     * PNG only when it is set.
     */
    private boolean hasBackImage = false;
    /**
     * When true, onDraw drops currentPath so the live preview stops once the stroke has been baked
     * into a layer.
     */
    private Boolean needsRedraw = false;
    /**
     * Set after commitStroke has consumed committedPath; it also suppresses the preview of
     * currentPath in onDraw.
     */
    private Boolean pathCommitted = false;
    private Boolean textHintShown = false;
    private Boolean picHintShown = false;
    /**
     * A pending flag means the saved work of that mode should be loaded directly, without offering
     * the hint bubble first.
     */
    private Boolean pendingTextLoad = false;
    private Boolean pendingPicLoad = false;
    /**
     * Per-mode flag that a background photo is loaded; isCanvasEmpty counts it as content and
     * saveImages and upload stop cropping the text image when it is set.
     */
    private Boolean hasTextSaved = false;
    private Boolean hasPicSaved = false;
    /**
     * True while the current gesture began on the toolbar; cleared as soon as the touch is above
     * it.
     */
    private Boolean fromBottomBar = true;

    /**
     * Upload outcome: -1 idle, 1 failed (onDraw then swaps the progress dialog for an error
     * dialog), 0 succeeded (onDestory deletes the saved files instead of saving).
     */
    private byte resultState = -1;
    /**
     * Which half of the paint-mode popup is active: false shows the color palette, true shows the
     * width circles.
     */
    private boolean useAltPanel = false;
    /**
     * Id of the button whose action started the upload; toUI compares it with the send button id
     * to pick the follow-up.
     */
    private int pendingViewId;

    Boolean layerDirty = true; // 画布是否刷新和有变动
    /**
     * The view posts itself on runner 511 ms after a write-mode stroke, and run() then commits the
     * glyph.
     */
    public Handler runner;  // 主要负责滑动的效果

    private Bitmap hintLayer;
    /**
     * Holds the popup panel (not the caret); it is drawn just above the toolbar and cleared by
     * resetDrawState to close the popup.
     */
    private Bitmap cursorLayer;
    private boolean configChanged = false;
    /**
     * Left edge of the popup in view coordinates after clamping to the screen width.
     */
    private int popupLeft;
    /**
     * Top of the popup in view coordinates, used to turn popup-bitmap positions into touch hit
     * rectangles.
     */
    private int panelTop;
    /**
     * Horizontal center of the toolbar button that opened the popup; the popup is centered on it
     * and the pointer drawn there.
     */
    private int popupCenterX;

    /**
     * Screen bounds of the hint bubble from the last draw; a tap released inside it loads the
     * saved work.
     */
    private Rect hintRect;
    /**
     * Hit rect of the toolbar button under the finger, in toolbar-local coordinates; null when
     * nothing is pressed.
     */
    private Rect pressedRect;
    /**
     * Bounds of the open popup in view coordinates; touches inside it are handled as popup input
     * rather than drawing.
     */
    private Rect previewRect;
    /**
     * View-space rect of the item currently highlighted in the popup; touches inside it do not
     * trigger a redraw.
     */
    private Rect highlightRect;
    /**
     * Full-size ink layer; paint-mode strokes live here permanently, while write-mode ink is
     * discarded once the glyph has been scaled onto textLayer.
     */
    private Bitmap strokeLayer;
    /**
     * Receives the scaled glyphs in write mode and is dropped in paint mode.
     */
    private Bitmap textLayer;
    private Canvas strokeCanvas;
    private Canvas textCanvas;
    /**
     * Stroke being drawn; committedPath accumulates all write-mode strokes since the last commit,
     * and tempPath holds only the latest eraser segment.
     */
    private Path currentPath;
    private Path committedPath;
    private Path tempPath;
    /**
     * One of penPaint, picPaint or eraserPaint, switched by mode and eraser state; color and width
     * choices act on it.
     */
    private Paint activePaint;
    private Paint penPaint;
    private Paint picPaint;
    private Paint eraserPaint;
    private Paint bitmapPaint;
    private Rect dirtyRect;
    /**
     * Background layer holding the ruled lines in write mode and any photo centered on it.
     */
    private Bitmap backLayer;
    private Canvas popupCanvas;
    private Canvas hintCanvas;
    private Canvas cursorCanvas;
    private Canvas backCanvas;
    private Matrix scaleMatrix;
    private ProgressDialog progressDialog;
    /**
     * Hit rectangles of the open popup, used to track which item the finger is hovering over.
     */
    private Rect[] hitRects;
    private Button actionButton;
    private Button textTab;
    private Button picTab;
    private Button sendButton;
    private Bitmap toolbarLayer;
    private Canvas toolbarCanvas;
    /**
     * Vertical offset of the tab backgrounds inside the toolbar; popup placement and drawing add
     * it so the popup pointer reaches into the toolbar.
     */
    private int toolbarOffset;
    private int toolbarHeight = 0;
    /**
     * Which popup is open: -1 none, 0 eraser width picker, 1 write-mode color picker, 2 paint-mode
     * combined panel.
     */
    int panelMode = -1;
    /**
     * Resource ids per toolbar slot, with the selected arrays parallel to the normal ones; slot
     * positions map to the actions in onTouchEvent.
     */
    private Object[] tabIconsText;
    private Object[] tabIconsPic;
    private Object[] tabIconsTextSel;
    private Object[] tabIconsPicSel;
    /**
     * Toolbar hit rects in toolbar-local coordinates, y measured from the toolbar top, filled by
     * drawToolbarButtons.
     */
    private Rect[] textHitRects;
    private Rect[] picHitRects;
    /**
     * Only the number of levels is read; the circle sizes and widths come from strokeWidthFor.
     */
    private Object[] widthLevels;
    private Rect[] widthRects;
    /**
     * One slot longer than its levels because index 0 is the toggle cell of the combined panel and
     * the circles occupy indices 1 to 4.
     */
    private Object[] widthLevelsAlt;
    private Rect[] widthRectsAlt;
    /**
     * Eight colors laid out as two rows of four; colorRects has one extra slot used either for the
     * combined panel toggle or as a null end marker.
     */
    private Object[] colorPalette;
    private Rect[] colorRects;
    private Rect toolbarRect;
    /**
     * Write-mode entries of int[3] {x, advance, y}; an advance of 0 marks a blank line from
     * addBlankLine.
     */
    private List textLines;
    /**
     * Paint-mode GraffitiStroke objects in drawing order; a color of 0 marks an eraser stroke.
     */
    private List picStrokes;
    /**
     * Raw points of every paint stroke, each stroke ending with a (-1, -1) marker; it must stay in
     * step with picStrokes because saveBinary pairs them by position.
     */
    List<int[]> strokeLog = new ArrayList<int[]>();
    private AlertDialog choiceDialog;
    private AlertDialog exitDialog;
    /**
     * Orientation the layout was built for; targetOrientation is the one derived from the current
     * screen size in checkOrientation.
     */
    private int currentOrientation;
    private int targetOrientation;
    /**
     * Toolbar slot that is currently pressed or has its popup open, -1 when none; pressing it
     * again closes the popup.
     */
    private int selectedButton;
    private Context context;
    Handler handler = new Handler();

    /**
     * Sets up the paints, width levels, icon tables and palette, and binds the tab and send
     * buttons found in the given container view.
     */
    public GraffitiView(Context context, View view) {
        super(context, null);
        this.context = context;
        currentOrientation = getResources().getConfiguration().orientation;
        targetOrientation = currentOrientation;
        picMode = false;
        runner = new Handler();
        penPaint = new Paint();
        penPaint.setStyle(android.graphics.Paint.Style.STROKE);
        penPaint.setAntiAlias(true);
        penPaint.setColor(-16777216);
        penPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        penPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        picPaint = new Paint();
        picPaint.setStyle(android.graphics.Paint.Style.STROKE);
        picPaint.setAntiAlias(true);
        picPaint.setColor(-16777216);
        picPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        picPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        eraserPaint = new Paint();
        eraserPaint.setStyle(android.graphics.Paint.Style.STROKE);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        eraserPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
        eraserPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        bitmapPaint = new Paint();
        strokeUnit = 6;  // 基数
        // Two width units scaled, then doubled below; at pixelScale 1.5 this is 18 and then 36,
        // but the first stroke point replaces it with the paint width.
        strokeExtent = (int) (strokeUnit * 2 * AppState.pixelScale);
        // Pen and paint strokes start at one unit and the eraser at two; at pixelScale 2 that is
        // 12 and 24 pixels.
        picPaint.setStrokeWidth((strokeUnit * 1) * AppState.pixelScale);
        penPaint.setStrokeWidth((strokeUnit * 1) * AppState.pixelScale);
        eraserPaint.setStrokeWidth((strokeUnit * 2) * AppState.pixelScale);
        strokeExtent <<= 1;
        dirtyRect = new Rect();
        currentPath = new Path();
        committedPath = new Path();
        setFocusable(true);
        textLines = new ArrayList();
        picStrokes = new ArrayList();
        // Row start x, for example 5 pixels at pixelScale 1.5.
        leftStart = (int) ((10D / 3D) * AppState.pixelScale);
        penX = leftStart;
        penY = 0;
        toolbarHeight = (int) (50D * AppState.pixelScale);
        selectedButton = -1;
        // Slot order for both modes: 0 clear, 1 color or pen panel, 2 picture source choice, 3 new
        // line in write mode or eraser in paint mode, 4 undo.
        Object[] arrTab1 = {2130837541, 2130837543, 2130837539, 2130837529, 2130837521};
        Object[] arrTab2 = {2130837542, 2130837544, 2130837540, 2130837530, 2130837522};
        tabIconsText = arrTab1;
        tabIconsTextSel = arrTab2;
        Object[] arrTab3 = {2130837541, 2130837547, 2130837539, 2130837545, 2130837521};
        Object[] arrTab4 = {2130837542, 2130837548, 2130837540, 2130837546, 2130837522};
        tabIconsPic = arrTab3;
        tabIconsPicSel = arrTab4;
        textHitRects = new Rect[tabIconsText.length];
        picHitRects = new Rect[tabIconsPic.length];
        Object[] arrWid1 = {Float.valueOf(2F), Float.valueOf(6F), Float.valueOf(14F), Float.valueOf(20F)};
        widthLevels = arrWid1;
        widthRects = new Rect[widthLevels.length];
        Object[] arrWid2 = {Float.valueOf(2F), Float.valueOf(6F), Float.valueOf(14F), Float.valueOf(20F)};
        widthLevelsAlt = arrWid2;
        widthRectsAlt = new Rect[widthLevelsAlt.length + 1];
        Object[] arrCol = {Integer.valueOf(Color.rgb(0x0, 0x0, 0x0)),//黑色
                Integer.valueOf(Color.rgb(0xbf, 0x6f, 0xfd)),//紫色
                Integer.valueOf(Color.rgb(0x35, 0xac, 0xfc)),//蓝色
                Integer.valueOf(Color.rgb(0x59, 0xee, 0x17)),//绿色
                Integer.valueOf(Color.rgb(0xfd, 0xf9, 0x12)),//黄色
                Integer.valueOf(Color.rgb(0xff, 0xaf, 0x47)),//橙色
                Integer.valueOf(Color.rgb(0xfc, 0x35, 0x48)),//红色
                Integer.valueOf(Color.rgb(0xff, 0xff, 0xff))};//白色
        colorPalette = arrCol;
        colorRects = new Rect[colorPalette.length + 1];
        // Clicks on the two tabs switch modes through onClick(View); the action button only gets a
        // label here.
        textTab = (Button) view.findViewById(2131361833);
        textTab.setOnClickListener(this);
        picTab = (Button) view.findViewById(2131361834);
        picTab.setOnClickListener(this);
        actionButton = (Button) view.findViewById(2131361836);
        actionButton.setText(ResourceStrings.extraLabels[9]);
        sendButton = (Button) view.findViewById(2131361832);
        sendButton.setOnClickListener(this);
        // Send and action buttons stay disabled until there is content to send.
        setButtonsEnabled(Boolean.valueOf(false));
        setBackgroundResource(2130837532);
        updateButtonWidths();
    }

    final void refreshAfterRotate() {
        // Applies a pending rotation when the canvas can be thrown away: the dialog is closed and
        // the saved files of the current mode are deleted first.
        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();
        deleteSavedFiles();
        currentOrientation = targetOrientation;
        // Background and caret are dropped so they are rebuilt for the new line height;
        // ensureCursor only builds a caret when none exists.
        backLayer = null;
        cursorBitmap = null;
        // Closes any popup, then updateCanvas(true, true) clears everything and lays the canvas
        // out again for the new size.
        resetDrawState(true);
        updateCanvas(true, true);
        if (!picMode) {
            ensureCursor();
            if (saveTask == null)
                initSaveTask();
            // In write mode the handler task is restarted unless it is already queued.
            if (!saveQueued) {
                handler.post(saveTask);
                showTempStroke = true;
                saveQueued = true;
            }
        }
    }


    final void switchOrientation() {
        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();
        // Requests the orientation opposite to targetOrientation and records it in
        // currentOrientation before the configuration change arrives.
        if (targetOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentOrientation = Configuration.ORIENTATION_PORTRAIT;
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (targetOrientation == Configuration.ORIENTATION_PORTRAIT) {
            currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);    //转换为横屏
        }
    }

    private AlertDialog createExitDialog() {
        // Non-cancelable prompt shown by checkOrientation when a rotation would lose content; what
        // each button does is decided by the two listener objects.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(ResourceStrings.extraLabels[15]);
        builder.setTitle(2131165191);
        builder.setPositiveButton(2131165195, new ClearConfirmListener(GraffitiView.this));
        builder.setNegativeButton(2131165196, new ExitConfirmListener(GraffitiView.this));
        return builder.create();
    }

    private void discardChanges() {
        // Handles the third entry of the picture source dialog: the background is rebuilt without
        // its photo, and only the flag of the current mode is cleared.
        if (picMode) {
            initBackLayer(null);
            hasPicSaved = Boolean.valueOf(false);
        } else {
            initBackLayer(null);
            hasTextSaved = Boolean.valueOf(false);
        }
        // If nothing is left, every saved file of the mode goes and the buttons are disabled;
        // otherwise only the saved background PNG is removed.
        if (isCanvasEmpty()) {
            setButtonsEnabled(Boolean.valueOf(false));
            deleteSavedFiles();
        } else {
            deleteTempFiles();
        }
        invalidate(canvasRect);
    }

    private void deleteTempFiles() {
        // Deletes only the saved background PNG of the current mode; a failed delete is ignored.
        try {
            String bkPath;
            if (!picMode)
                bkPath = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_text_bk.png").toString();
            else
                bkPath = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_pic_bk.png").toString();
            File file = new File(bkPath);
            file.delete();
        } catch (Exception ex) {
        }
    }

    private void handleCancel() {
        // While the hint for saved work is still showing, the saved files are deleted; otherwise
        // the current canvas is saved.
        Boolean showHint = picMode ? picHintShown : textHintShown;
        if (hasStrokes && showHint.booleanValue()) {
            deleteSavedFiles();
        } else {
            saveImages();
        }
    }


    private int drawPopupBackground(int w, int h) {
        // Draws the nine-patch body and pointer onto popupCanvas and returns the body height,
        // which callers use to center their content vertically.
        Bitmap cornerBitmap = BitmapFactory.decodeResource(getResources(), 2130837526);
        // Centers the box on the pressed button but keeps it inside the screen; with minWidth 480,
        // width 320 and center 400 the left edge becomes 160.
        popupLeft = popupCenterX - w / 2;
        if (popupLeft + w > AppState.minWidth)
            popupLeft = AppState.minWidth - w;
        else
        if (popupLeft < 0)
            popupLeft = 0;
        Bitmap bodyBitmap = BitmapFactory.decodeResource(getResources(), 2130837525);
        // The body stops one pixel lower than the pointer's top so the two images overlap and
        // leave no seam.
        int boxBottom = h - cornerBitmap.getHeight() + 1;
        Rect rect = new Rect(popupLeft, 0, popupLeft + w, boxBottom);
        (new NinePatch(bodyBitmap, bodyBitmap.getNinePatchChunk(), null)).draw(popupCanvas, rect, null);
        // The pointer's left edge is placed at the button center, in the band just below the body.
        popupCanvas.drawBitmap(cornerBitmap, popupCenterX, ((float) h - (float) cornerBitmap.getHeight()) - 0.5F, null);
        // previewRect is stored in view coordinates by adding panelTop, so touch handling can test
        // raw event positions against it.
        previewRect = new Rect(popupLeft, panelTop, popupLeft + w, panelTop + h);
        return boxBottom;
    }

    private int findHitIndex(Rect rects[], int x, int y) {
        // Returns the first rect containing the point, stopping at the first null slot, and -1
        // when nothing matches; arrays with a null end marker are searched only up to it.
        int index = 0;
        do {
            if (index >= rects.length)
                return -1;
            if (rects[index] == null)
                return -1;
            if (rects[index].contains(x, y))
                return index;
            index++;
        } while (true);
    }

    private void updateButtonWidths() {
        if (textTab == null || picTab == null)
            return;
        // Target width is the dimension resource multiplied by display density; layout params are
        // only reset when the width differs.
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        int targetWidth = (int) (res.getDimension(2131296256) * density);
        ViewGroup.LayoutParams params = textTab.getLayoutParams();
        if (params.width != targetWidth) {
            params.width = targetWidth;
            textTab.setLayoutParams(params);
        }
        ViewGroup.LayoutParams paramsPic = picTab.getLayoutParams();
        if (paramsPic.width != targetWidth) {
            paramsPic.width = targetWidth;
            picTab.setLayoutParams(paramsPic);
        }
    }

    /*画底部按钮*/
    private void drawToolbarButtons(int selected) {
        // Rebuilds the whole toolbar bitmap and the hit rects of the current mode; selected is the
        // slot drawn with its pressed background, or -1.
        int tabWidth = (int) (73.333333333333329D * AppState.pixelScale);
        int tabHeight = (int) (46.666666666666664D * AppState.pixelScale);
        Object icons[];
        Object iconsSel[];
        if (!picMode) {
            icons = tabIconsText;
            iconsSel = tabIconsTextSel;
        } else {
            icons = tabIconsPic;
            iconsSel = tabIconsPicSel;
        }
        // Spreads the free width as equal gaps on both sides of each tab; at pixelScale 1 on a 480
        // pixel width, five 73 pixel tabs leave (480-365)/10 = 11 pixels per side.
        int gapX = (AppState.minWidth - icons.length * tabWidth) / (icons.length * 2); //分配左右间隙
        toolbarLayer = Bitmap.createBitmap(AppState.minWidth, toolbarHeight, android.graphics.Bitmap.Config.ARGB_8888);
        toolbarCanvas = new Canvas(toolbarLayer);
        // Centers the tab backgrounds vertically in the toolbar.
        toolbarOffset = toolbarHeight / 2 - tabHeight / 2; //按钮起始竖直定位
        int index = 0;
        for (int x = 0; index < icons.length; index++) {
            x += gapX;
            Bitmap bmp;
            if (selected == index) {
                bmp = BitmapFactory.decodeResource(getResources(), ((Integer) iconsSel[index]).intValue());//生成选中的bmp
                Bitmap bg = BitmapFactory.decodeResource(getResources(), 2130837533);
                (new NinePatch(bg, bg.getNinePatchChunk(), null)).draw(toolbarCanvas, new Rect(x, toolbarOffset, x + tabWidth, toolbarOffset + tabHeight), null);
            } else {
                bmp = BitmapFactory.decodeResource(getResources(), ((Integer) icons[index]).intValue());
            }
            // Icons are centered in their tab horizontally and in the toolbar vertically.
            int btnTop = toolbarHeight / 2 - bmp.getHeight() / 2;
            int btnX = x + (tabWidth - bmp.getWidth()) / 2;
            if (picMode) {
                // In paint mode the active tool, pen in slot 1 or eraser in slot 3, is tinted
                // green unless it is the pressed slot, which shows its selected icon instead.
                if ((!eraserMode && index == 1 && index != selected) || (eraserMode && index == 3 && index != selected)) {
                    bitmapPaint.setColorFilter(new LightingColorFilter(0, Color.rgb(0x76, 0xbd, 0x1a)));
                } else {
                    bitmapPaint.setColorFilter(null);
                }
            }
            toolbarCanvas.drawBitmap(bmp, btnX, btnTop, bitmapPaint);//画按钮
            if (!picMode) {
                // Each hit rect spans the tab plus its gap on both sides, so neighbors meet with
                // no dead zone; the rect starts at toolbarOffset in toolbar-local y.
                textHitRects[index] = new Rect(x - gapX, toolbarOffset, x + tabWidth + gapX, toolbarHeight);
            } else {
                picHitRects[index] = new Rect(x - gapX, toolbarOffset, x + tabWidth + gapX, toolbarHeight);
            }
            x += tabWidth + gapX;
        }

    }


    //更新canvas和layer
    final void updateCanvas(boolean clearNeeded, boolean deleteTemp) {
        // Either wipes the canvas, or in write mode turns the pending strokes into a glyph;
        // afterwards write mode drops strokeLayer so onDraw starts a fresh transparent ink layer.
        if (clearNeeded) { //全部清空
            clearAll(Boolean.valueOf(deleteTemp));
            invalidate();
        } else if (!picMode) { //将最后写字显示到textLayer
            commitStroke();
            invalidate(canvasRect);
        }
        if (!picMode) {
            // progressShown makes this skip once, so the ink layer survives the mode switch that
            // commitStroke just performed.
            if (!progressShown)
                strokeLayer = null;
            else progressShown = false;
        }
    }

    /*将画笔的基数转换成当前画笔的实际宽度*/
    private float strokeWidthFor(int level) {
        // Maps a width level to pixels as (level+1) units scaled; level 2 at pixelScale 1.5 gives
        // 27, the same formula the width pickers use when setting a width, so equality finds the
        // current level.
        return (float) ((level + 1) * strokeUnit) * AppState.pixelScale;
    }

    //对bitmap进行缩放，返回缩放后的bitmap或者原始bitmap
    private Bitmap scaleToMax(Bitmap bitmap) {
        // Shrinks wide images to at most 480 pixels wide (320 on small screens) while keeping the
        // aspect; 800x600 becomes 480x360, and height never drops below 1.
        int maxWidth = 480;
        if (AppState.isSmallScreen)
            maxWidth = 320;
        if (bitmap.getWidth() > maxWidth) { //动态缩放比例
            float scale = (float) maxWidth / (float) bitmap.getWidth();
            int maxHeight = (int) ((float) bitmap.getHeight() * scale);
            if (maxHeight < 1)
                maxHeight = 1;
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (scale * (float) bitmap.getWidth()), maxHeight, true);
        }
        return bitmap;
    }
    /*画灰色的光标竖线bitmap*/
    final void ensureCursor() {
        // Builds the caret only when none exists, as wide as a 2-unit stroke and lineHeight tall,
        // with the line drawn from 10% to 90% of the row; lineHeight must already be set.
        if (cursorBitmap == null) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(0x64, 0x64, 0x64));
            paint.setStrokeWidth((float) (2D * AppState.pixelScale));
            cursorBitmap = Bitmap.createBitmap((int) paint.getStrokeWidth(), lineHeight, android.graphics.Bitmap.Config.ARGB_8888);
            cursorCanvas = new Canvas(cursorBitmap);
            cursorCanvas.drawLine(0.0F, (int) (lineHeight * 0.1), 0.0F, (int) (lineHeight * 0.9), paint);
        }
    }

    private void createPopupLayer(int w, int h) {
        // The popup bitmap spans the full screen width so the box can sit anywhere along it.
        cursorLayer = Bitmap.createBitmap(AppState.minWidth, h, android.graphics.Bitmap.Config.ARGB_8888);
        popupCanvas = new Canvas(cursorLayer);
        // The popup bottom sits at the toolbar top plus toolbarOffset; with height 800, toolbar
        // 75, offset 2 and popup 200, panelTop is 527, the same y onDraw uses.
        panelTop = getHeight() - toolbarHeight + toolbarOffset - cursorLayer.getHeight();
    }

    private void setEraserMode(Boolean enabled) {
        // The eraser paint wins while erasing; otherwise the mode's own paint is restored with its
        // current color and width.
        eraserMode = enabled;
        if (eraserMode) {
            activePaint = eraserPaint;
        } else {
            activePaint = picMode ? picPaint : penPaint;
        }
    }

    private void switchMode(boolean newMode) {
        // Completes a mode change after the canvas was cleared: popup, toolbar, background and
        // hint are reset for the new mode before saved work is considered.
        picMode = newMode;
        activePaint = picMode ? picPaint : penPaint;
        resetDrawState(true);
        drawToolbarButtons(-1);
        clearBackLayer(Boolean.valueOf(!newMode));
        hintLayer = null;
        hasBackImage = false;
        // Write mode restarts the handler task; paint mode cancels it and hides the caret.
        if (!newMode) {
            if (saveTask == null)
                initSaveTask();
            if (!saveQueued) {
                handler.post(saveTask);
                showTempStroke = true;
                saveQueued = true;
            }
        } else {
            showTempStroke = false;
            handler.removeCallbacks(saveTask);
            saveQueued = false;
        }
        // Saved files recorded for another orientation are deleted, since their coordinates and
        // line layout no longer fit.
        if (readSavedOrientation() != currentOrientation)
            deleteSavedFiles();
        if (strokeLayer == null)
            createStrokeLayer();
        // textLayer only exists in write mode, so it is created here or dropped when entering
        // paint mode.
        if (!newMode && textLayer == null)
            createTextLayer();
        else if (newMode && textLayer != null)
            textLayer = null;
        // A pending flag loads the saved work straight away; otherwise an existing saved file
        // shows the hint bubble, and without one the flag is set so later code treats loading as
        // already settled.
        if (!newMode && pendingTextLoad.booleanValue() || newMode && pendingPicLoad.booleanValue())
            loadAndRefresh();
        else if ((!newMode && !pendingTextLoad.booleanValue()) || (newMode && !pendingPicLoad.booleanValue())) {
            if (hasSavedData())
                createHintBitmap();
            else if (!newMode)
                pendingTextLoad = Boolean.valueOf(true);
            else
                pendingPicLoad = Boolean.valueOf(true);
        }
        postInvalidate();
    }

    private void checkOrientation() {
        // Picks the target orientation from the current screen size; the line below already
        // explains the test.
        targetOrientation = Configuration.ORIENTATION_PORTRAIT;
        // Landscape when minWidth exceeds screenHeight.
        if (AppState.minWidth > AppState.screenHeight)
            targetOrientation = Configuration.ORIENTATION_LANDSCAPE;
        if (currentOrientation != targetOrientation) {
            Boolean showHint = picMode ? picHintShown : textHintShown;
            // Rotates at once when nothing would be lost: in paint mode when the canvas is empty,
            // in write mode when it is empty and no saved-work hint is pending; otherwise it asks
            // first.
            if ((isCanvasEmpty() || !picMode) && (picMode || (isCanvasEmpty() && !showHint.booleanValue()))) {
                refreshAfterRotate();
            } else {
                if (exitDialog == null)
                    exitDialog = createExitDialog();
                exitDialog.setCancelable(false);
                exitDialog.show();
                // The handler task is stopped and discarded while the prompt is up;
                // refreshAfterRotate or layoutCanvas recreate it.
                handler.removeCallbacks(saveTask);
                saveQueued = false;
                saveTask = null;
            }
        } else {
            // Same orientation: close the prompt and any popup, and clear toolbarInitialized so
            // the next draw lays out again at the new size.
            if (exitDialog != null)
                exitDialog.dismiss();
            if (panelMode != -1) {
                drawToolbarButtons(-1);
                panelMode = -1;
            }
            toolbarInitialized = false;
        }
    }

    /*最上层笔触*/
    private final void addStrokePoint(int actionType, int newX, int newY) {
        // A fresh tempPath each time means the eraser only redraws the newest segment.
        tempPath = new Path();
        // The invalidated square extends one full paint width around each point, so a round cap is
        // covered.
        strokeExtent = (int) activePaint.getStrokeWidth();
        // Action 1 is ACTION_UP; up points are logged inside the up branch, followed by the (-1,
        // -1) stroke marker at the end.
        if (actionType != 1) { //若不是抬起状态，将坐标log下来
            strokeLog.add(new int[]{
                    newX, newY
            });
        }

        switch (actionType) {
            case MotionEvent.ACTION_DOWN:  //按下
                // The zero-length quad gives a single tap a path to draw.
                needsRedraw = Boolean.valueOf(false);
                pathCommitted = Boolean.valueOf(false);
                if (eraserMode) {
                    tempPath.moveTo(newX, newY);// 设置路径起点  
                    tempPath.quadTo(newX, newY, newX, newY);
                }
                currentPath = new Path();
                currentPath.moveTo(newX, newY);
                currentPath.quadTo(newX, newY, newX, newY);
                curX = newX;
                curY = newY;
                dirtyRect.set(newX - strokeExtent, newY - strokeExtent, strokeExtent + newX, strokeExtent + newY);// DirtyRect 刷新的区域（脏矩形）
                break;
            case MotionEvent.ACTION_UP:  // 抬起
            {
                // An up with an empty path, for example after a toolbar press reset it, starts the
                // path here and stops the handler task.
                if (currentPath == null || currentPath.isEmpty()) {
                    if (currentPath == null) {
                        currentPath = new Path();
                        tempPath = new Path();
                    }
                    currentPath.moveTo(newX, newY);
                    lastX = newX;
                    lastY = newY;
                    tempPath.moveTo(newX, newY);
                    pathCommitted = Boolean.valueOf(false);
                    needsRedraw = Boolean.valueOf(false);
                    handler.removeCallbacks(saveTask);
                    saveQueued = false;
                }
                // In paint mode the finished stroke is baked into strokeLayer below, so onDraw is
                // told to drop the preview path.
                if (picMode)
                    needsRedraw = Boolean.valueOf(true);
                if (eraserMode) {
                    tempPath.moveTo(lastX, lastY);
                    if (newX == lastX && newY == lastY) {
                        tempPath.lineTo(newX + 1, newY + 1);
                        strokeLog.add(new int[]{
                                newX, newY
                        });
                    } else {
                        tempPath.lineTo(newX, newY);
                        strokeLog.add(new int[]{
                                newX, newY
                        });
                    }
                }
                // When the finger lifts where the last point was, a 1-pixel diagonal is added so
                // the round cap renders a dot.
                if (newX == lastX && newY == lastY) {
                    currentPath.lineTo(newX + 1, newY + 1);
                    strokeLog.add(new int[]{
                            newX, newY
                    });
                } else {
                    currentPath.lineTo(newX, newY);
                    strokeLog.add(new int[]{
                            newX, newY
                    });
                }
                // Both modes paint the finished stroke into strokeLayer; write-mode ink there is
                // discarded later, when updateCanvas drops the layer after the commit.
                strokeCanvas.drawPath(currentPath, activePaint);
                dirtyRect.set(newX - strokeExtent, newY - strokeExtent, strokeExtent + newX, strokeExtent + newY);
                dirtyRect.union(curX - strokeExtent, curY - strokeExtent, curX + strokeExtent, curY + strokeExtent);
                // Write mode keeps adding to committedPath for scaling; paint mode records a
                // GraffitiStroke used by undo, replay and saveBinary.
                if (!picMode) {
                    committedPath.addPath(currentPath);//累计画了多少文字
                } else {
                    // 橡皮擦笔划以颜色0保存
                    int color = !eraserMode ? activePaint.getColor() : 0;
                    GraffitiStroke newStroke = new GraffitiStroke(currentPath, color, activePaint.getStrokeWidth(), canvasRect);
                    picStrokes.add(newStroke);
                }
                break;
            }
            default:  //move
            {
                if (currentPath == null || currentPath.isEmpty()) {
                    if (currentPath == null) {
                        currentPath = new Path();
                        tempPath = new Path();
                    }
                    currentPath.moveTo(newX, newY);
                    lastX = newX;
                    lastY = newY;
                    tempPath.moveTo(newX, newY);
                    pathCommitted = Boolean.valueOf(false);
                    needsRedraw = Boolean.valueOf(false);
                    handler.removeCallbacks(saveTask);
                    saveQueued = false;
                }
                dirtyRect.set(curX - strokeExtent, curY - strokeExtent, curX + strokeExtent, curY + strokeExtent);
                // Midpoint smoothing: each move draws a quad from (curX, curY) through the
                // previous point to the midpoint of previous and new; last (10,10) and new (20,30)
                // end at (15,20). Addition binds before the shift, so this is (lastX+newX)/2.
                int centerX = lastX + newX >> 1;
                int centerY = lastY + newY >> 1;
                if (eraserMode) {// 平滑处理
                    tempPath.moveTo(curX, curY);
                    tempPath.quadTo(lastX, lastY, centerX, centerY);
                }
                currentPath.quadTo(lastX, lastY, centerX, centerY);// 设置贝塞尔曲线的操作点为起点（x1,y1）；操作点为（x2,y2）
                dirtyRect.union(lastX - strokeExtent, lastY - strokeExtent, lastX + strokeExtent, lastY + strokeExtent);
                dirtyRect.union(centerX - strokeExtent, centerY - strokeExtent, strokeExtent + centerX, strokeExtent + centerY);
                curX = centerX;
                curY = centerY;
                break;
            }
        }
        // Write mode grows the glyph bounding box; the first point sets it, and later coordinates
        // of 0 or less never move a bound.
        if (!picMode) {
            if (minX >= 0 && maxX >= 0) {
                if (newX < minX && newX > 0)
                    minX = newX;
                if (newX > maxX && newX > 0)
                    maxX = newX;
            } else {
                minX = maxX = newX;
            }
            if (minY >= 0 && maxY >= 0) {
                if (newY < minY && newY > 0)
                    minY = newY;
                if (newY > maxY && newY > 0)
                    maxY = newY;
            } else {
                minY = maxY = newY;
            }
        }
        lastX = newX;
        lastY = newY;
        // onDraw does not preview the path while erasing, so each eraser segment is applied to
        // strokeLayer as it arrives.
        if (eraserMode && tempPath != null && !needsRedraw.booleanValue()) {
            strokeCanvas.drawPath(tempPath, activePaint);
        }
        // Clamps the dirty area so the toolbar below the canvas is not redrawn.
        if (dirtyRect.bottom > canvasRect.bottom)
            dirtyRect.bottom = canvasRect.bottom;
        invalidate(dirtyRect);
        if (actionType == MotionEvent.ACTION_UP) {
            strokeLog.add(new int[]{
                    -1, -1
            }); //多笔
        }
    }

    /*创建背景图分层*/
    private void initBackLayer(Bitmap bitmap) {
        /*背景图矩形区域*/
        final int layerWidth = canvasRect.right - canvasRect.left;
        // Replaces the background layer with one the size of canvasRect, centering the optional
        // bitmap on it; write mode then tiles the rule bitmap along each row.
        final int layerHeight = canvasRect.bottom - canvasRect.top;
        backLayer = Bitmap.createBitmap(layerWidth, layerHeight, android.graphics.Bitmap.Config.ARGB_8888);
        backCanvas = new Canvas(backLayer);
        if (bitmap != null) {
            backCanvas.drawBitmap(bitmap, (layerWidth - bitmap.getWidth()) / 2,//定义左上角宽度位置,center
                    (layerHeight - bitmap.getHeight()) / 2, null);//定义左上角高度位置
        }
        if (!picMode) {
            Bitmap bitmapLine = BitmapFactory.decodeResource(getResources(), 2130837631);
            int yLine;
            for (int i = 0; i < lineCount; i++) {
                // Row i's rule sits with its bottom on y=(i+1)*lineHeight; with lineHeight 60 that
                // is 60, 120, and so on, and one tile width is left empty at each end.
                yLine = lineHeight + i * lineHeight;
                for (int j = bitmapLine.getWidth(); j < getWidth() - bitmapLine.getWidth(); j += bitmapLine.getWidth()) {
                    backCanvas.drawBitmap(bitmapLine, j, yLine - bitmapLine.getHeight(), bitmapPaint); //按bitmapLine的高度重置yLine,范围刚好是线的高度
                }
            }
        }
    }

    private void drawTiledBackground(Canvas canvas, int width, int height) {
        // Repeats the tile from the origin until width and height are covered; the last row and
        // column are clipped by the canvas.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), 2130837531);
        for (int x = 0; bg.getWidth() * x < width; x++) {
            for (int y = 0; bg.getHeight() * y < height; y++) {
                canvas.drawBitmap(bg, bg.getWidth() * x, bg.getHeight() * y, null);
            }
        }
    }


    private void clearAll(Boolean deleteFile) {
        // Empties every layer and list and puts the pen back at the start of the first row before
        // layoutCanvas rebuilds fresh layers.
        textLayer = null;
        strokeLayer = null;
        textLines.clear();
        picStrokes.clear();
        strokeLog.clear();
        penX = leftStart;
        selectedLine = -1;
        penY = 0;
        if (!picMode)
            textHintShown = Boolean.valueOf(false);
        else
            picHintShown = Boolean.valueOf(false);
        setButtonsEnabled(Boolean.valueOf(false));
        layoutCanvas(true);
        if (!picMode)
            hasTextSaved = Boolean.valueOf(false);
        else
            hasPicSaved = Boolean.valueOf(false);
        // Saved files are deleted only when a load had found them and the caller asks for it.
        if (hasStrokes && deleteFile.booleanValue()) {
            deleteSavedFiles();
        }
    }


    private void closeQuietly(Object obj) {
        // Closes either stream type and ignores close errors; other objects and null are skipped.
        try {
            if (obj != null) {
                if (obj instanceof java.io.DataInputStream)
                    ((DataInputStream) obj).close();
                else if (obj instanceof java.io.DataOutputStream)
                    ((DataOutputStream) obj).close();
            }
        } catch (IOException e) {
        }
    }

    //创建画布(生成画布区域矩形，画布每行矩形，三个分层)
    private void layoutCanvas(boolean newContent) {
        // Builds the canvas rect above the toolbar and derives the row count from the aspect
        // ratio, then makes the toolbar, background and missing layers.
        canvasRect = new Rect(0, 0, AppState.minWidth, getHeight() - toolbarHeight);
        short canvasWidth = AppState.minWidth;
        int canvasHeight = canvasRect.bottom - canvasRect.top;
        float base = 1.5F;
        float ratio = (float) canvasHeight / canvasWidth;
        if (targetOrientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            ratio = (float) canvasWidth / canvasHeight;
            base = 3F;
        }
        // Adds one row per 0.25 that the ratio exceeds the base: portrait 480x725 gives ratio 1.51
        // and 0 extra rows, so 12 rows of 60 pixels; landscape 800x405 gives ratio 1.98 below base
        // 3, so 0+8 = 8 rows.
        int lineNum = (Float.valueOf((ratio - base) / .25F)).intValue();
        if (lineNum < 0)
            lineNum = 0;
         /*生成行数*/
        lineCount = lineNum + 12;//多余行数
        if (targetOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            lineNum += 8;
            lineCount = lineNum;
        }
        // Uses the full canvas height, so the rows fill the area down to the toolbar.
        lineHeight = (getHeight() - toolbarHeight) / lineCount;//生成每行的高度
        bottomTop = 100;
        leftMargin = (int)(40 / 3D * AppState.pixelScale);   //  左边距
        minStrokeWidth = (int) (4 / 3D * AppState.pixelScale);
        if (toolbarRect == null) //toolbar 按钮区域
            toolbarRect = new Rect(0, getHeight() - toolbarHeight, AppState.minWidth, getHeight());
        // scaleMatrix is allocated once and reused by every commitStroke.
        if (scaleMatrix == null)
            scaleMatrix = new Matrix();
        drawToolbarButtons(-1);  //画底部按钮
        Boolean b1 = picMode ? hasPicSaved : hasTextSaved;//判断是否已经保存过
        // The background is rebuilt when asked or when no photo is loaded for this mode, so a
        // plain relayout keeps a loaded photo.
        if (newContent || !b1.booleanValue())
            initBackLayer(null); //生成画布文字背景分层
        if (strokeLayer == null)
            createStrokeLayer();
        if (!picMode && textLayer == null)//画画 从编辑导入老数据或旋转屏幕清楚layer
            createTextLayer();
        // The caret must be built after lineHeight is known, because its height comes from it.
        if (!picMode) {
            ensureCursor();//每行的光标竖线
            if (saveTask == null)
                initSaveTask();
            if (!saveQueued) {
                handler.post(saveTask);
                showTempStroke = true;
                saveQueued = true;
            }
        }
    }

    //画弹出面板/弹出调色盘
    private void drawPopupPanel(boolean widthPanel, int selected) {
        // Builds the paint-mode panel: a left column whose upper cell selects the color half and
        // lower cell the width half, and a right side showing the active half.
        int popupWidth = (int) (320D * AppState.pixelScale);  //弹出框宽度
        int popupHeight = (int) (133.33333333333334D * AppState.pixelScale);  //弹出框高度
        int paletteWidth = (int) (186.66666666666666D * AppState.pixelScale);
        int paletteHeight = (int) (80D * AppState.pixelScale);
        Object colors[];
        Rect rects[];
        // Index 0 of either rect array is the toggle column; items occupy 1 onward, which is why
        // touch handling subtracts 1.
        if (widthPanel) {
            rects = widthRectsAlt;
            colors = null;
        } else {
            rects = colorRects;
            colors = colorPalette;
        }
        createPopupLayer(popupWidth, popupHeight);
        Bitmap arrowBitmap;
        Bitmap panel2Bitmap;
        if (widthPanel) {
            arrowBitmap = BitmapFactory.decodeResource(getResources(), 2130837537);
            panel2Bitmap = BitmapFactory.decodeResource(getResources(), 2130837534);
        } else {
            arrowBitmap = BitmapFactory.decodeResource(getResources(), 2130837536);
            panel2Bitmap = BitmapFactory.decodeResource(getResources(), 2130837535);
        }
        int areaHeight = drawPopupBackground(popupWidth, popupHeight);
        int cellHeight = (int) (110D * AppState.pixelScale);  //弹出框左边格子的高度
        int cellWidth = (int) (70D * AppState.pixelScale);   //弹出框左边格子的宽度
        Bitmap bmpBackgroud = BitmapFactory.decodeResource(getResources(), 2130837523);
        NinePatch np = new NinePatch(bmpBackgroud, bmpBackgroud.getNinePatchChunk(), null);
        // Gap between the column and the palette area; at pixelScale 1.5 this is (480-105-280)/4 =
        // 23 pixels.
        int cellGap = (popupWidth - cellWidth - paletteWidth) / 4;//弹出框左边背景色左间隙
        int viewLeft = popupLeft + cellGap;
        int viewTop = (areaHeight - cellHeight) / 2;//弹出框左边背景色上定位
        Rect leftPopup1 = new Rect(viewLeft, viewTop, viewLeft + cellWidth, viewTop + cellHeight);
        np.draw(popupCanvas, leftPopup1, null);
        // Hit rects are in view coordinates, shifted down by panelTop, while drawing uses
        // popup-bitmap coordinates.
        rects[0] = new Rect(viewLeft - cellGap / 2, panelTop + viewTop, viewLeft + cellWidth + cellGap / 2, viewTop + cellHeight + panelTop);

        Bitmap bmpBackgroud2 = BitmapFactory.decodeResource(getResources(), 2130837524);
        np = new NinePatch(bmpBackgroud2, bmpBackgroud2.getNinePatchChunk(), null);
        // The highlight background sits on the upper half for colors and the lower half for
        // widths.
        int viewTop2 = !useAltPanel ? viewTop : cellHeight / 2 + viewTop;
        Rect leftPopup2 = new Rect(viewLeft, viewTop2, viewLeft + cellWidth, cellHeight / 2 + viewTop2);
        np.draw(popupCanvas, leftPopup2, null);
        int iconLeft = (cellWidth - arrowBitmap.getWidth()) / 2 + viewLeft;//箭头定位
        int iconTop = (cellHeight / 2 - arrowBitmap.getHeight()) / 2 + viewTop;//初始箭头定位
        popupCanvas.drawBitmap(arrowBitmap, iconLeft, iconTop, null);
        iconLeft = (cellWidth - panel2Bitmap.getWidth()) / 2 + viewLeft;
        iconTop = cellHeight / 2 + viewTop + (cellHeight / 2 - panel2Bitmap.getHeight()) / 2;
        popupCanvas.drawBitmap(panel2Bitmap, iconLeft, iconTop, null);
        int rightStart = viewLeft + (cellGap * 2 + cellWidth);
        if (widthPanel) {
            int circleSize = (int) (26.666666666666668D * AppState.pixelScale);
            // Four circles with equal spacing; at pixelScale 1.5, (280-4*40)/8 = 15 pixels on each
            // side of a circle.
            int gap = (paletteWidth - circleSize * 4) / 8;
            Paint circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.WHITE);
            for (int i = 0; i < widthLevelsAlt.length; i++) {
                int circleTop = areaHeight / 2 - circleSize / 2;
                int circleLeft = rightStart + gap;
                boolean match = false;
                // With selected -1 the circle matching the current paint width is highlighted;
                // otherwise the hovered index is.
                if (selected == -1) {
                    if (activePaint.getStrokeWidth() == strokeWidthFor(i))
                        match = true;
                } else if (selected == i)
                    match = true;
                if (match) {
                    circlePaint.setColorFilter(new LightingColorFilter(0, Color.rgb(0x76, 0xbd, 0x1a)));
                    highlightRect = new Rect(circleLeft, panelTop + circleTop, circleLeft + circleSize, panelTop + circleTop + circleSize);
                } else {
                    circlePaint.setColorFilter(null);
                }
                // Radius is half the stroke width plus a 4/3 unit margin; level 0 at pixelScale
                // 1.5 is 4.5 + 2 = 6.5 pixels.
                float radius = Float.valueOf(strokeWidthFor(i)) / 2.0F + 1.3333334F * AppState.pixelScale;   //计算圆的半径
                popupCanvas.drawCircle(circleSize / 2 + circleLeft, circleTop + circleSize / 2, radius, circlePaint);
                // Each width hit rect starts at panelTop and is taller than the popup, so only
                // horizontal position matters.
                rects[i + 1] = new Rect(circleLeft - gap, panelTop, circleLeft + circleSize + gap,
                        panelTop + popupHeight + circleSize);
                rightStart = circleLeft + (circleSize + gap);
            }

        } else {
            int rowTop = (areaHeight - paletteHeight) / 2;
            int colorSize = (int) (26.666666666666668D * AppState.pixelScale);
            // Four colors per row; at pixelScale 1.5, (280-4*40)/8 = 15, and since the cursor adds
            // this spacing before and after each square, squares end up 30 pixels apart.
            int itemSpaceWidth = (paletteWidth - colors.length / 2 * colorSize) / colors.length;
            int itemSpaceHeight = paletteHeight - colorSize * 2;
            Paint bgPaint = new Paint();
            bgPaint.setAntiAlias(true);
            int rectLeft = rightStart;
            for (int i = 0; i < colors.length; i++) {
                int itemLeft = rectLeft + itemSpaceWidth;
                int rgb = ((Integer) colorPalette[i]).intValue();
                bgPaint.setColor(rgb);
                bgPaint.setStyle(Paint.Style.FILL);
                popupCanvas.drawRect(itemLeft, rowTop, itemLeft + colorSize, rowTop + colorSize, bgPaint);
                if ((selected == -1 && rgb == activePaint.getColor()) || (selected == i)) {
                    bgPaint.setColor(Color.rgb(0x76, 0xbd, 0x1a));//绿色边线
                    bgPaint.setStyle(Paint.Style.STROKE);//画线
                    bgPaint.setStrokeWidth(3F * AppState.pixelScale);//边线宽度
                    RectF ovalRect = new RectF(itemLeft, rowTop, itemLeft + colorSize, rowTop + colorSize);//绿色范围矩形
                    popupCanvas.drawRoundRect(ovalRect, 3F, 3F, bgPaint);//画绿色边框
                    highlightRect = new Rect(itemLeft - itemSpaceWidth, panelTop + rowTop - itemSpaceHeight / 2,
                            itemLeft + colorSize + itemSpaceWidth, rowTop + colorSize + panelTop + itemSpaceHeight / 2);
                }
                rects[i + 1] = new Rect(itemLeft - itemSpaceWidth, panelTop + rowTop - itemSpaceHeight / 2,
                        itemLeft + colorSize + itemSpaceWidth, rowTop + colorSize + panelTop + itemSpaceHeight / 2);
                rectLeft = itemLeft + (itemSpaceWidth + colorSize);
                // After half the palette the cursor wraps to the second row.
                if ((i + 1) % (colors.length / 2) == 0) {
                    rowTop += colorSize + itemSpaceHeight;
                    rectLeft = rightStart;
                }
            }

        }
        // layerDirty makes onDraw paint the new popup, and hitRects is used for hover tracking.
        panelMode = 2;
        layerDirty = true;
        hitRects = rects;
    }

    private void drawStrokePicker(int selected) {
        // Builds the eraser width popup; the highlighted circle matches eraserPaint, not the
        // active paint, when nothing is hovered.
        int popupWidth = (int) (233.33333333333334D * AppState.pixelScale);
        int popupHeight = (int) (80D * AppState.pixelScale);
        createPopupLayer(popupWidth, popupHeight);
        if (popupCenterX - popupWidth / 2 + popupWidth > AppState.minWidth) {
            int clampedLeft = AppState.minWidth - popupWidth;
        }
        int boxH = drawPopupBackground(popupWidth, popupHeight);
        int itemHeight = (int) (36.666666666666664D * AppState.pixelScale);
        // Spacing on each side of a 36.7-unit circle; at pixelScale 1.5, (350-4*55)/8 = 16 pixels.
        int itemWidth = (popupWidth - itemHeight * 4) / 8;
        int left = popupLeft;
        // Circles start 20/3 units in from the popup's left edge, 10 pixels at pixelScale 1.5.
        int x1 = (int) (20D / 3D * AppState.pixelScale) + left;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < widthLevels.length; i++) {
            int x2 = x1 + itemWidth;
            int y = boxH / 2 - itemHeight / 2;
            boolean matches = false;
            if (selected == -1) {
                if (eraserPaint.getStrokeWidth() == strokeWidthFor(i))
                    matches = true;
            } else if (selected == i)
                matches = true;
            if (matches) {
                paint.setColorFilter(new LightingColorFilter(0, Color.rgb(0x76, 0xbd, 0x1a)));
                highlightRect = new Rect(x2 - itemWidth, panelTop, x2 + itemHeight + itemWidth, panelTop + boxH);
            } else {
                paint.setColorFilter(null);
            }
            float f = Float.valueOf(strokeWidthFor(i)) / 2F + 1.3333334F * AppState.pixelScale;
            popupCanvas.drawCircle(itemHeight / 2 + x2, y + itemHeight / 2, f, paint);
            // Hit rects cover a circle with its spacing on both sides and the full body height.
            widthRects[i] = new Rect(x2 - itemWidth, panelTop, x2 + itemHeight + itemWidth, panelTop + boxH);
            x1 = itemHeight + itemWidth + x2;
        }
        panelMode = 0;
        layerDirty = true;
        hitRects = widthRects;
    }

    private void clearBackLayer(Boolean deleteFile) {
        // Replaces the background with an empty, ruled in write mode, layer, dropping any photo.
        initBackLayer(null);
    }

    private void resetDrawState(boolean postImmediately) {
        // Closes any popup and clears the toolbar selection; postImmediately schedules a redraw
        // from any thread.
        layerDirty = true;
        panelMode = -1;
        selectedButton = -1;
        pressedRect = null;
        previewRect = null;
        cursorLayer = null;
        drawToolbarButtons(-1);
        if (postImmediately)
            postInvalidate();
    }

    private void commitStroke() {
        // Runs only after a write-mode stroke ended; it scales committedPath down to row size and
        // stamps the result onto textLayer at the pen position.
        if (commitPending) {
            needsRedraw = Boolean.valueOf(true);
            if (maxX >= 0 || minX >= 0) {
                if (maxX > strokeLayer.getWidth())
                    maxX = strokeLayer.getWidth();
                if (maxY > strokeLayer.getHeight())
                    maxY = strokeLayer.getHeight();
                float strokeWidth = activePaint.getStrokeWidth();
                float strokeSmall = (float) (4D / 3D * AppState.pixelScale); //新笔划的宽度
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                float scale = 1.0F;
                if (landscape)
                    scale = 0.8F;
                // Landscape glyphs get 80% of a row; newWidth is the canvas width scaled by the
                // same factor as the height.
                int newHeight = (int) (lineHeight * scale);//按比例缩放高度
                int newWidth = AppState.minWidth * newHeight / (canvasRect.bottom - canvasRect.top);//按比例缩放画布
                int strokeHeight = maxY - minY + (int) strokeWidth;
                int strokeSpan = maxX - minX + (int) strokeWidth;
                // With lineHeight 60, canvas 720 high, 12 rows and a 309-pixel-tall stroke: rows =
                // 6 and per = (6*60/12)/309 ≈ 0.097, so taller writing maps to a taller share of
                // the row.
                int rows = strokeHeight / lineHeight + 1;
                float per = (float) ((rows > lineCount ? lineCount : rows) * newHeight / lineCount) / strokeHeight;//缩放比例
                // Strokes shorter than a row are scaled by lineHeight over canvas height instead;
                // 60/720 ≈ 0.083.
                if (strokeHeight < lineHeight) {
                    per = (float) lineHeight / (canvasRect.bottom - canvasRect.top);
                }
                if (per > 1.0F) {
                    per = 0.4F;
                }
                scaleMatrix.setScale(per, per);  //生成矩阵
                /*矩形在layer里的定位*/
                float left = minX * per - strokeWidth * per;
                if (left < 0.0F)
                    left = 0.0F;
                float top = minY * per - strokeWidth * per;
                if (top < 0.0F)
                    top = 0.0F;
                Path grPath = new Path();
                grPath.addPath(committedPath);
                grPath.transform(scaleMatrix);//转换矩阵生成路径
                Bitmap rectBitmap = Bitmap.createBitmap((int) (newWidth * 3 + left), (int) (newHeight + top),
                        android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rectBitmap);
                if (strokeWidth * per < minStrokeWidth) {
                    float minWidth = minStrokeWidth;
                }
                // The scaled path is drawn with a thin 4/3-unit pen regardless of the original
                // width, which is restored afterwards.
                activePaint.setStrokeWidth(strokeSmall);
                canvas.drawPath(grPath, activePaint);//画图
                activePaint.setStrokeWidth(strokeWidth);
                /*截取画布上的矩形区域*/
                int width = (int) (strokeSpan * per + 2.0F * strokeWidth * per + 0.5);
                if (width + left > rectBitmap.getWidth())
                    width = (int) (rectBitmap.getWidth() - left);
                int height = (int) (per * (strokeWidth * 2.0F) + strokeHeight * per + 0.5);
                if (height + top > rectBitmap.getHeight())
                    height = (int) (rectBitmap.getHeight() - top);
                // On the last row, a glyph that does not fit before the right edge is dropped with
                // a toast, but the stroke data is still reset below.
                if (penY / lineHeight + 1 >= lineCount && penX + width + cursorBitmap.getWidth() + leftMargin > AppState.minWidth) {
                    Toast.makeText(context, ResourceStrings.extraLabels[34], 0).show();
                } else {
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    /*截取传进来的笔迹图片*/
                    Bitmap bitmap = Bitmap.createBitmap(rectBitmap, (int) left, (int) top, width, height);
                    // Keeps the glyph's vertical position proportional to where it was written;
                    // minY 200 on a 720 canvas with 60-pixel rows gives 16, reduced so the glyph
                    // stays within the row.
                    int offsetY = (int) (lineHeight * ((float) minY / (canvasRect.bottom - canvasRect.top)));
                    if (bitmap.getHeight() + offsetY > newHeight) {
                        offsetY = newHeight - bitmap.getHeight();
                    }
                    // Wraps to the next row when glyph, caret and margin would pass the view
                    // width.
                    if (penX + width + cursorBitmap.getWidth() + leftMargin > getWidth()) {
                        penX = leftStart;
                        penY += lineHeight;
                    }
                    int tmpPenX = penX;
                    int tmpPenY = penY;
                    // In landscape the glyph is pushed down by 20% of a row, matching the 80%
                    // height used above.
                    textCanvas.drawBitmap(bitmap, penX, (1.0F - scale) * lineHeight + (offsetY + penY), bitmapPaint);
                    int deltaRec;
                    // Narrow glyphs advance a full margin and wider ones their width plus half a
                    // margin; with margin 20 and width 22 the pen moves 32.
                    if (width < leftMargin) {
                        deltaRec = leftMargin;
                    } else {
                        deltaRec = leftMargin / 2 + width;
                    }
                    penX += deltaRec;
                    int[] rectXY = new int[]{tmpPenX, deltaRec, tmpPenY};
                    textLines.add(rectXY);
                    // The selection moves to the new entry when it ends further right than the
                    // selected one.
                    if (textLines != null && selectedLine != -1 && textLines.size() > selectedLine) {
                        int[] selectedRect = (int[]) textLines.get(selectedLine);
                        if (selectedRect[1] + selectedRect[0] < deltaRec + tmpPenX)
                            selectedLine = textLines.size() - 1;
                    } else if (selectedLine == -1) {
                        selectedLine = textLines.size() - 1;
                    }
                    setButtonsEnabled(Boolean.valueOf(true));
                    if (bitmap != null)
                        bitmap.recycle();
                }
                minX = -1;
                maxX = -1;
                minY = -1;
                maxY = -1;
                committedPath.reset();
                pathCommitted = Boolean.valueOf(true);
                if (rectBitmap != null)
                    rectBitmap.recycle();
                System.gc();
                // Write-mode commits restart the handler task stopped when the stroke began.
                if (!picMode && !saveQueued) {
                    handler.post(saveTask);
                    saveQueued = true;
                }
            }
            commitPending = false; //以上是画图片代码
            // A progress dialog means a switch to paint mode was requested while this commit was
            // pending, so the switch happens now that the glyph is stored.
            if (progressDialog != null && progressDialog.isShowing()) {
                togglePicMode(true);
                progressShown = true;
            }
        }
    }

    private void drawColorPicker(int selected) {
        // Builds the write-mode color popup: eight squares in two rows of four, with
        // colorRects[0..7] holding their hit rects.
        int popupWidth = (int) (266.66666666666669D * AppState.pixelScale);
        int popupHeight = (int) (100D * AppState.pixelScale);
        createPopupLayer(popupWidth, popupHeight);
        int areaHeight = drawPopupBackground(popupWidth, popupHeight);
        int paletteBg = (int) (23.333333333333332D * AppState.pixelScale);
        // At pixelScale 1.5: (400-4*35)/8 = 32 pixels per side, so squares sit 64 pixels apart.
        int itemSpacingWidth = (popupWidth - paletteBg * (colorPalette.length / 2)) / (colorPalette.length);
        int itemSpaceHeight = (areaHeight - paletteBg * 2) / 3;
        int rectTop = itemSpaceHeight;
        int rectLeft = popupLeft;
        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        for (int i = 0; i < colorPalette.length; i++) {
            int viewLeft2 = rectLeft + itemSpacingWidth;
            int bgValue = ((Integer) colorPalette[i]).intValue();
            bgPaint.setColor(bgValue);
            bgPaint.setStyle(android.graphics.Paint.Style.FILL);
            popupCanvas.drawRect(viewLeft2, rectTop, viewLeft2 + paletteBg, rectTop + paletteBg, bgPaint);
            if ((selected == -1 && bgValue == activePaint.getColor()) || (selected == i)) {//绿框
                bgPaint.setColor(Color.rgb(0x76, 0xbd, 0x1a));
                bgPaint.setStyle(android.graphics.Paint.Style.STROKE);//线条
                bgPaint.setStrokeWidth(3F * AppState.pixelScale);
                RectF rectWh = new RectF(viewLeft2, rectTop, viewLeft2 + paletteBg, rectTop + paletteBg);
                // Top-row hit rects reach a full gap upward and half downward, bottom-row ones the
                // reverse, so the rows meet without overlap.
                if (i < colorPalette.length / 2) {
                    highlightRect = new Rect(viewLeft2 - itemSpacingWidth, panelTop + rectTop - itemSpaceHeight,
                            viewLeft2 + paletteBg + itemSpacingWidth, rectTop + itemSpaceHeight / 2 + paletteBg + panelTop);
                } else {
                    highlightRect = new Rect(viewLeft2 - itemSpacingWidth, panelTop + rectTop - itemSpaceHeight / 2,
                            viewLeft2 + paletteBg + itemSpacingWidth, rectTop + itemSpaceHeight + paletteBg + panelTop);
                }
                popupCanvas.drawRoundRect(rectWh, 3F, 3F, bgPaint);
            }
            if (i < colorPalette.length / 2) {
                colorRects[i] = new Rect(viewLeft2 - itemSpacingWidth, panelTop + rectTop - itemSpaceHeight, viewLeft2 + paletteBg
                        + itemSpacingWidth, rectTop + itemSpaceHeight / 2 + paletteBg + panelTop);
            } else {
                colorRects[i] = new Rect(viewLeft2 - itemSpacingWidth, panelTop + rectTop - itemSpaceHeight / 2, viewLeft2 + paletteBg
                        + itemSpacingWidth, rectTop + itemSpaceHeight + paletteBg + panelTop);
            }
            rectLeft = viewLeft2 + (itemSpacingWidth + paletteBg);
            if ((i + 1) % (colorPalette.length / 2) == 0) {
                rectTop += itemSpaceHeight + paletteBg;
                rectLeft = popupLeft;
            }
        }

        // A null after the last color ends findHitIndex there, since this array also serves the
        // combined panel.
        colorRects[colorPalette.length] = null;
        panelMode = 1;
        layerDirty = true;
        hitRects = colorRects;
    }

    private void setButtonsEnabled(Boolean enabled) {
        // Send and action buttons are enabled or greyed together.
        setViewState(sendButton, enabled.booleanValue());
        setViewState(actionButton, enabled.booleanValue());
    }


    private void togglePicMode(boolean isPic) {
        // A write-mode glyph is still pending: the switch waits behind a non-cancelable progress
        // dialog and commitStroke performs it afterwards.
        if (commitPending && isPic != picMode) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(2131165191);
                progressDialog.setMessage(getResources().getString(2131165225));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } else {
            if ((picMode && !isPic) || (!picMode && isPic)) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            if (picMode && !isPic) {
                // Saves before clearing unless the hint is still offering saved work, because
                // saving an empty canvas would delete those files.
                if (!picHintShown.booleanValue() || pendingPicLoad.booleanValue()) {
                    saveImages();
                }
                picMode = false;
                // Clears the canvas without deleting files so the other mode's saved work can be
                // offered by switchMode.
                updateCanvas(true, false);
                setEraserMode(Boolean.valueOf(false));
                updateTabColors();
                switchMode(picMode);
            } else if (!picMode && isPic) {
                if (!textHintShown.booleanValue() || pendingTextLoad.booleanValue()) {
                    saveImages();
                }
                picMode = true;
                updateCanvas(true, false);
                setEraserMode(Boolean.valueOf(false));
                updateTabColors();
                switchMode(picMode);
            }
        }
    }

    private void addBlankLine() {
        // Refuses when the next row would be beyond the last; with 60-pixel rows and 12 rows, penY
        // 660 gives 720/60 = 12 and shows a toast.
        if ((penY + lineHeight) / lineHeight >= lineCount) {
            Toast.makeText(context, ResourceStrings.extraLabels[35], 0).show();
        } else {
            int lineStartX = penX;
            int lineWidth = 0;
            int blankLineY = penY;
            // Records a zero-width entry at the old pen position so undo can move the pen back to
            // it.
            int lineInfo[] = {
                    lineStartX, lineWidth, blankLineY
            };
            penX = leftStart;
            penY += lineHeight;
            textLines.add(lineInfo);
            setButtonsEnabled(Boolean.valueOf(true));
        }
    }

    private int findLastLineIndex() {
        // Returns the entry whose right edge x+advance is largest, -1 when the list is empty;
        // scanning from the end with a strict compare favors the latest entry on ties.
        int index = -1;
        int i = textLines.size() - 1;

        for (int value = -1; i >= 0; i--) {
            int[] line = (int[]) textLines.get(i);
            if ((line[0] + line[1]) > value) {
                value = line[0] + line[1];
                index = i;
            }

        }

        return index;
    }

    private boolean hasNoColoredStrokes() {
        // True when every recorded stroke is an eraser stroke (color 0), including when there are
        // none.
        int index = 0;
        boolean result = false;
        while (index < picStrokes.size()) {
            if (((GraffitiStroke) picStrokes.get(index)).getColor() != 0) {
                return result;
            }
            index++;
        }
        result = true;
        return result;
    }

    private final boolean isCanvasEmpty() {
        // Paint mode counts only colored strokes as content; write mode counts any entry, blank
        // lines included, and a loaded photo counts in both.
        if (picMode) {
            return (picStrokes.size() == 0 || (hasNoColoredStrokes() && picStrokes.size() > 0)) && !hasPicSaved.booleanValue();
        } else {
            return textLines.size() == 0 && !hasTextSaved.booleanValue();
        }
    }

    private void removeStrokeMarker() {
        // Removes the newest stroke from strokeLog: its end marker and its points back to the
        // previous marker, which stays; [a,b,M,c,d,M] becomes [a,b,M]. The log must not be empty.
        int last = strokeLog.size() - 1;
        int[] point = strokeLog.get(last);
        if (point[0] == -1 && point[1] == -1) {
            strokeLog.remove(last);
            for (int i = last - 1; i >= 0; i--) {
                int[] pointPrev = strokeLog.get(i);
                if (pointPrev[0] == -1 && pointPrev[1] == -1) {
                    break;
                }
                strokeLog.remove(i);
            }
        }
    }

    private RectF undo() {
        // Write mode removes the newest entry and clears its pixels, paint mode removes the newest
        // stroke; the returned rect is the area to invalidate.
        RectF rectF;
        if (!picMode) {
            Rect rect = new Rect();
            if (textLines.size() > 0) {
                int[] last = (int[]) textLines.get(textLines.size() - 1);
                int lineStart = last[0];
                int lastWidth = last[1];
                int cursorWidth = cursorBitmap != null ? cursorBitmap.getWidth() : 0;
                // A blank-line entry only moves the pen back to its x on the previous row; the
                // rect covers the caret on the current row.
                if (lastWidth == 0) {
                    rect = new Rect(0, penY, cursorWidth, penY + lineHeight);
                    penX = lineStart;
                    penY -= lineHeight;
                } else {
                    int cursorTop = penY;
                    // When the pen is left of the entry's x, the entry is taken to be on the
                    // previous row, so that row is cleared and the pen moves up.
                    if (penX - lineStart < 0)
                        cursorTop = penY - lineHeight;
                    rect = new Rect(lineStart, cursorTop, cursorWidth + (lastWidth + lineStart), lineHeight + cursorTop);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
                    textCanvas.drawRect(rect, paint);
                    if (penX - lineStart < 0)
                        penY -= lineHeight;
                    penX = lineStart;
                }
                int removeIndex = textLines.size() - 1;
                textLines.remove(removeIndex);
                // If the removed entry was the selected one, the selection moves to the entry now
                // reaching furthest right.
                if (removeIndex == selectedLine) {
                    int idx = findLastLineIndex();
                    if (idx != -1)
                        selectedLine = idx;
                }
                if (isCanvasEmpty())
                    setButtonsEnabled(Boolean.valueOf(false));
            }
            rectF = new RectF(rect);
        } else {
            Paint paint = new Paint();
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            rectF = new RectF();
            if (picStrokes.size() > 0) {
                GraffitiStroke stroke = (GraffitiStroke) picStrokes.get(picStrokes.size() - 1);
                rectF = new RectF(stroke.getBounds());
                paint.setStrokeWidth(stroke.getStrokeWidth());
                int rectIntW = (int) (rectF.right - rectF.left);
                int rectIntH = (int) (rectF.bottom - rectF.top);
                paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
                paint.setStyle(android.graphics.Paint.Style.FILL);
                // The stroke's bounds are cleared on strokeLayer, then restored from a transparent
                // scratch bitmap where the remaining strokes that cross those bounds are replayed
                // in order, eraser strokes with CLEAR.
                strokeCanvas.drawRect(rectF, paint);
                picStrokes.remove(picStrokes.size() - 1);
                // Keeps strokeLog in step with picStrokes for saveBinary.
                removeStrokeMarker();
                Bitmap bitmap = Bitmap.createBitmap(canvasRect.right - canvasRect.left, canvasRect.bottom - canvasRect.top, android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                if (picStrokes.size() > 0) {
                    Iterator<GraffitiStroke> picStrokesIt = picStrokes.iterator();

                    while (picStrokesIt.hasNext()) {
                        GraffitiStroke st = (GraffitiStroke) picStrokesIt.next();
                        int color = st.getColor();
                        paint.setStrokeWidth(st.getStrokeWidth());
                        paint.setStyle(android.graphics.Paint.Style.STROKE);
                        if (color != 0) {
                            paint.setColor(color);
                            paint.setXfermode(null);
                        } else
                            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
                        Path path = st.getPath();
                        if (RectF.intersects(rectF, st.getBounds()))
                            canvas.drawPath(path, paint);
                    }
                }
                // Copies only the cleared area back, so ink outside the bounds is left untouched.
                Bitmap subbitmap = Bitmap.createBitmap(bitmap, (int) rectF.left, (int) rectF.top, rectIntW, rectIntH);
                strokeCanvas.drawBitmap(subbitmap, rectF.left, rectF.top, null);
                if (isCanvasEmpty())
                    setButtonsEnabled(Boolean.valueOf(false));
            }
        }
        return rectF;
    }

    private void saveImages() {
        // Writes the current mode's work to its files, or deletes them when the canvas is empty.
        FileOutputStream outStream = null;
        if (isCanvasEmpty()) {
            deleteSavedFiles();
        } else if (picMode) {
            try {
                // Paint mode writes no ink image; strokes are rebuilt from the binary file on
                // load.
                if (hasBackImage && hasPicSaved.booleanValue() && backLayer != null) {
                    outStream = new FileOutputStream(ResourceStrings.mainLabels[39] + "graffiti_pic_bk.png");
                    backLayer.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, outStream);
                }
                saveBinary();
            } catch (Exception e) {
            } finally {
                try {
                    if (outStream != null)
                        outStream.close();

                } catch (IOException e2) {
                }
            }
        } else {
            int width = AppState.minWidth;
            int height = canvasRect.bottom - canvasRect.top;
            FileOutputStream fosOutFore = null;
            try {
                // Crops the text image to the selected entry's right edge, unless a photo is
                // loaded, and to the end of the pen's row; entry {20, 32, 60} with penY 60 and
                // 60-pixel rows gives 52x120.
                if (selectedLine != -1 && selectedLine < textLines.size()) {
                    if (selectedLine != -1 && !hasTextSaved) {
                        int coord[] = (int[]) textLines.get(selectedLine);
                        width = coord[0] + coord[1];
                    }
                    height = penY + lineHeight;
                }
                Bitmap bmpFore = Bitmap.createBitmap(textLayer, 0, 0, width, height);
                fosOutFore = new FileOutputStream(ResourceStrings.mainLabels[39] + "graffiti_text_fore.png");
                // PNG is lossless, so the quality argument has no effect.
                bmpFore.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, fosOutFore);
                bmpFore.recycle();
                if (hasBackImage) {
                    outStream = new FileOutputStream(ResourceStrings.mainLabels[39] + "graffiti_text_bk.png");
                    if (hasTextSaved.booleanValue() && backLayer != null)
                        backLayer.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, outStream);
                }
                saveBinary();
            } catch (Exception e) {
            } finally {
                try {
                    if (fosOutFore != null)
                        fosOutFore.close();
                    if (outStream != null) {
                        outStream.close();
                    }

                } catch (IOException e2) {
                }
            }
        }
    }

    private void createTextLayer() {
        // Both layers are sized from canvasRect and therefore need layoutCanvas to have run.
        textLayer = Bitmap.createBitmap(canvasRect.right - canvasRect.left, canvasRect.bottom - canvasRect.top, android.graphics.Bitmap.Config.ARGB_8888);
        textCanvas = new Canvas(textLayer);
    }

    private void createStrokeLayer() {
        strokeLayer = Bitmap.createBitmap(canvasRect.right - canvasRect.left, canvasRect.bottom - canvasRect.top, android.graphics.Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeLayer);
    }

    private void loadImages() {
        // Restores the saved images of the current mode: the text ink is drawn onto the existing
        // textLayer at the origin, and a saved background becomes the new background layer.
        try {
            Bitmap forePicture = null;
            Bitmap backPicture = null;
            String pathFore;
            String pathBack;
            if (!picMode) {
                pathFore = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_text_fore.png").toString();
                pathBack = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_text_bk.png").toString();
            } else {
                pathFore = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_pic_fore.png").toString();
                pathBack = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_pic_bk.png").toString();
            }
            if (!picMode) {
                File file = new File(pathFore);
                if (file.exists()) {
                    FileInputStream streamFore = new FileInputStream(file);
                    forePicture = BitmapFactory.decodeStream(streamFore);
                    streamFore.close();
                }
                if (forePicture != null)
                    textCanvas.drawBitmap(forePicture, 0.0F, 0.0F, bitmapPaint);
            }
            File fileback = new File(pathBack);
            if (fileback.exists()) {
                FileInputStream streamBack = new FileInputStream(fileback);
                backPicture = BitmapFactory.decodeStream(streamBack);
                streamBack.close();
            }
            //下面是用背景图的分层覆盖上去
            if (backPicture != null) {
                // A saved background marks the mode as having a photo, which later stops text
                // cropping and counts as content.
                initBackLayer(backPicture);
                if (!picMode)
                    hasTextSaved = Boolean.valueOf(true);
                else
                    hasPicSaved = Boolean.valueOf(true);
            }
            //bitmap用完后内存要回收
            if (forePicture != null)
                forePicture.recycle();
            if (backPicture != null)
                backPicture.recycle();
            // Any read or decode error is printed and the load simply stops.
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void saveBinary() {
        // File layout: int orientation first. Write mode then writes int selectedLine and x,
        // advance, y per entry, or one placeholder triple when there are none.
        DataOutputStream dataOut = null;
        try {
            String pathText = ResourceStrings.mainLabels[39] + "txt_binary.dat";
            String path = picMode ? ResourceStrings.mainLabels[39] + "pic_binary.dat" : pathText;
            File file = new File(path);
            if (!file.exists())
                file.createNewFile();
            dataOut = new DataOutputStream(new FileOutputStream(file));
            dataOut.writeInt(currentOrientation);
            if (!picMode) {//保存为文字
                dataOut.writeInt(selectedLine);
                if (textLines.size() > 0) {
                    for (int j = 0; j < textLines.size(); j++) {
                        int line[] = (int[]) textLines.get(j);
                        if (line.length == 3) {
                            dataOut.writeInt(line[0]);
                            dataOut.writeInt(line[1]);
                            dataOut.writeInt(line[2]);
                        }
                    }
                } else {
                    dataOut.writeInt(leftStart);
                    dataOut.writeInt(0);
                    dataOut.writeInt(0);
                }
            } else {
                // Paint mode writes, for each stroke, int color and float width of the matching
                // picStrokes entry, then x,y pairs and a -1,-1 end; a two-point stroke is color,
                // width, x1, y1, x2, y2, -1, -1.
                int strokeIndex = 0;
                boolean flag = true;
                Iterator<int[]> iteratorLog = strokeLog.iterator();
                while (iteratorLog.hasNext()) {
                    int[] point = iteratorLog.next();
                    if (point[0] == -1 && point[1] == -1) {
                        //多笔
                        dataOut.writeInt(-1);
                        dataOut.writeInt(-1);
                        strokeIndex++;
                        flag = true;
                    } else {
                        // strokeIndex counts markers, so stroke n in strokeLog is paired with
                        // picStrokes[n].
                        if (flag && picStrokes != null && strokeIndex < picStrokes.size()) {
                            int colorIndex = ((GraffitiStroke) picStrokes.get(strokeIndex)).getColor();
                            float width = ((GraffitiStroke) picStrokes.get(strokeIndex)).getStrokeWidth();
                            dataOut.writeInt(colorIndex);
                            dataOut.writeFloat(width);
                            flag = false;
                        }
                        dataOut.writeInt(point[0]);
                        dataOut.writeInt(point[1]);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            closeQuietly(dataOut);
        }
    }


    private void loadBinary() {
        // Reads the binary file of the current mode back into textLines and the pen position, or
        // into picStrokes and strokeLog.
        String pathText = ResourceStrings.mainLabels[39] + "txt_binary.dat";
        String path = picMode ? ResourceStrings.mainLabels[39] + "pic_binary.dat" : pathText;
        File file = new File(path);
        if (file.exists()) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e2) {
            }
            if (!picMode) {
                try {
                    dis.readInt();//旋转屏幕
                    selectedLine = dis.readInt();
                    if (textLines == null)
                        textLines = new ArrayList();
                    textLines.clear();
                    Integer[] indata = new Integer[3];
                    int x = 0, y = 0, w = 0;
                    try {
                        // Triples are read until end of file ends the loop through EOFException.
                        do {
                            indata[0] = dis.readInt();
                            if (indata[0] == null)
                                break;
                            x = indata[0];
                            w = dis.readInt();
                            y = dis.readInt();
                            int[] line = new int[]{
                                    x, w, y
                            }; //x, width, starty  点击当前按钮左上角坐标，宽度，行数
                            textLines.add(line);
                        } while (true);
                    } catch (EOFException eof) {
                    }
                    // The pen resumes after the last entry; a zero advance, from a blank line or
                    // the placeholder, means the next row starts, so placeholder (leftStart,0,0)
                    // gives pen (leftStart, lineHeight).
                    if (w != 0) {
                        penX = w + x;
                        penY = y;
                    } else {
                        penX = leftStart;
                        penY = y + lineHeight;
                    }
                } catch (IOException ex) {
                } finally {
                    closeQuietly(dis);
                }

            } else {
                int typedata = 0;
                try {
                    dis.readInt(); ///旋转屏幕
                    Integer type, tmp;
                    Path strokePath = new Path();
                    float width = 0;
                    if(picStrokes == null){
                        picStrokes = new ArrayList();
                    }else{
                        picStrokes.clear();
                    }
                    if(strokeLog == null){
                        strokeLog = new ArrayList<int[]>();
                    }else{
                        strokeLog.clear();
                    }
                    boolean readType = true;
                    int x = 0, y = 0;
                    do{
                        type = dis.readInt();
                        if(type == null) break;
                        // At the start of each stroke the first int is the color, followed by the
                        // float width and then the first x.
                        if(readType){
                            typedata = type;
                            width = dis.readFloat();
                            type = dis.readInt();
                            readType = false;
                        }
                        tmp = dis.readInt();

                        // Rebuilds the path with the same midpoint smoothing and 1-pixel dot rule
                        // as addStrokePoint.
                        if (type >= 0 && tmp >= 0) {
                            if (strokePath.isEmpty()) {
                                strokePath.moveTo(type, tmp);
                                strokePath.quadTo(type, tmp, type, tmp);
                            } else if (type == x && tmp == y) {
                                strokePath.lineTo(type + 1, tmp + 1);
                            } else {
                                strokePath.quadTo(x, y, type + x >> 1, tmp + y >> 1);
                            }
                            x = type;
                            y = tmp;
                        }
                        // A -1,-1 pair closes the stroke and makes the next int a new header.
                        if(type == -1 && tmp == -1){
                            GraffitiStroke stroke = new GraffitiStroke(strokePath, typedata, width, canvasRect);
                            picStrokes.add(stroke);
                            strokePath = new Path();
                            readType = true;
                        }
                        needsStrokeRedraw = true;
                        // Every pair, markers included, goes back into strokeLog, so saving again
                        // writes the same layout.
                        strokeLog.add(new int[]{type, tmp});
                        if (!hasStrokes) {
                            hasStrokes = true;
                        }
                    } while(true);
                }catch(Exception ex){

                } finally {
                    closeQuietly(dis);
                }
            }
            // Finding the file at all counts as having stored strokes.
            if (!hasStrokes) {
                hasStrokes = true;
            }

        } else if (hasStrokes)
            hasStrokes = false;
    }

    private int readSavedOrientation() {
        // Returns the orientation stored as the first int of the mode's binary file, or -1 when
        // the file is missing or unreadable.
        int ret = -1;
        DataInputStream dis;
        String pathText = ResourceStrings.mainLabels[39] + "txt_binary.dat";
        String path = picMode ? ResourceStrings.mainLabels[39] + "pic_binary.dat" : pathText;
        File file = new File(path);
        if (file.exists()) {
            try {
                dis = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                return ret;
            }

            try {
                ret = dis.readInt();
            } catch (IOException e1) {
                ret = -1;
            } finally {
                closeQuietly(dis);
            }
        }
        return ret;
    }

    private void createHintBitmap() {
        // Builds the bubble offering saved work, with mode-specific text centered on it, and marks
        // that mode's hint as shown.
        int hintHeight = (int) (66.666666666666671D * AppState.pixelScale);
        int hintWidth = (int) (200D * AppState.pixelScale);
        hintLayer = Bitmap.createBitmap(hintWidth, hintHeight, Bitmap.Config.ARGB_8888);
        hintCanvas = new Canvas(hintLayer);
        Bitmap hintBmp = BitmapFactory.decodeResource(getResources(), 2130837527);
        Rect hintBounds = new Rect(0, 0, hintWidth, hintHeight);
        NinePatch np = new NinePatch(hintBmp, hintBmp.getNinePatchChunk(), null);
        np.draw(hintCanvas, hintBounds, null);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize((int) (40D / 3D * AppState.pixelScale));
        paint.setAntiAlias(true);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        String picHint = ResourceStrings.extraLabels[33];
        String hintValue = !picMode ? ResourceStrings.extraLabels[32] : picHint;
        // Dropping the baseline by a quarter of the text size roughly centers the text vertically.
        hintCanvas.drawText(hintValue, (hintLayer.getWidth() / 2), hintLayer.getHeight() / 2 + paint.getTextSize() / 4.0F, paint);
        if (!picMode)
            textHintShown = Boolean.valueOf(true);
        else
            picHintShown = Boolean.valueOf(true);
    }

    //加载保存的数据并刷新按钮状态
    private void loadAndRefresh() {
        // Images load first so the text ink is on textLayer, then the binary restores entries and
        // pen; buttons follow whether saved strokes were found.
        loadImages();
        loadBinary();
        if (hasStrokes)
            setButtonsEnabled(Boolean.valueOf(true));
        else
            setButtonsEnabled(Boolean.valueOf(false));
    }

    private boolean hasSavedData() {
        // Presence of the mode's binary file alone decides whether saved work exists.
        String pathText = ResourceStrings.mainLabels[39] + "txt_binary.dat";
        String path = picMode ? ResourceStrings.mainLabels[39] + "pic_binary.dat" : pathText;
        return new File(path).exists();
    }

    /*删除图片和保存过的数据*/
    private void deleteSavedFiles() {
        // Deletes the ink, background and binary files of the current mode and forgets that
        // strokes were loaded; write mode also empties textLines.
        try {
            String path1;
            String path2;
            String path3;
            if (!picMode) {
                path1 = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_text_fore.png").toString();
                path2 = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_text_bk.png").toString();
                path3 = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("txt_binary.dat").toString();
            } else {
                path1 = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_pic_fore.png").toString();
                path2 = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("graffiti_pic_bk.png").toString();
                path3 = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append("pic_binary.dat").toString();
            }
            File file1 = new File(path1);
            file1.delete();
            File file2 = new File(path2);
            file2.delete();
            if (path3 != null) {
                File file3 = new File(path3);
                file3.delete();
                if (!picMode)
                    textLines.clear();
            }
            hasStrokes = false;
        } catch (Exception ex) {
        }
    }

    private void resetSaveFlags() {
        // Called when a picked image could not be installed, so it is not treated as a background.
        hasBackImage = false;
        if (!picMode)
            hasTextSaved = Boolean.valueOf(false);
        else
            hasPicSaved = Boolean.valueOf(false);
    }

    private void showChoiceDialog() {
        // List positions map to the which values handled in onClick and onItemClick: 0 camera, 1
        // gallery, 2 remove background, the last only offered when a photo is loaded.
        android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(context);
        alertbox.setTitle(ResourceStrings.extraLabels[19]);
        int selectedIndex = 0;
        int num = 2;
        boolean temp = picMode ? hasPicSaved : hasTextSaved;
        if (temp) {
            num++;
        }
        String list[] = new String[num];
        list[selectedIndex++] = ResourceStrings.extraLabels[20];
        list[selectedIndex++] = ResourceStrings.extraLabels[21];
        if (temp)
            list[selectedIndex++] = ResourceStrings.extraLabels[22];
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.select_dialog_item, list);
        // Passing this as the adapter listener routes the choice to onClick(DialogInterface, int).
        alertbox.setAdapter(adapter, this);
        choiceDialog = alertbox.create();
        choiceDialog.show();
    }

    private void updateTabColors() {
        // The active tab gets the highlighted background and dark text, the other one white text
        // on a transparent background.
        if (picMode) {
            picTab.setTextColor(-12303292);
            picTab.setBackgroundResource(2130837538);
            textTab.setTextColor(-1);
            textTab.setBackgroundColor(0);

        } else {
            textTab.setTextColor(-12303292);
            textTab.setBackgroundResource(2130837538);
            picTab.setTextColor(-1);
            picTab.setBackgroundColor(0);
        }
    }

    private final void initSaveTask() {
        // saveTask is posted on handler by several methods and removed again when a stroke begins,
        // when paint mode starts or when the view is destroyed.
        saveTask = new CaretBlinker(this);
    }

    private void showClearConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        int clearStringId;
        // Message index depends on mode; the listener objects decide what the two buttons do.
        if (!picMode) {
            clearStringId = 30;
        } else {
            clearStringId = 31;
        }
        builder.setMessage(ResourceStrings.extraLabels[clearStringId]);
        builder.setTitle(2131165191);
        builder.setPositiveButton(2131165195, new SaveConfirmListener(GraffitiView.this));
        builder.setNegativeButton(2131165206, new DismissListener(GraffitiView.this));
        builder.create().show();
    }

    /**
     * Exports an unscaled JPEG and wraps it in an ACTION_SEND intent with a file URI, counting the
     * export per mode; returns null when export fails.
     */
    @Override
    public final Intent getMmIntent() {
        try {
            String uploadStr = upload(false);
            if (uploadStr != null) {
                Intent intent = new Intent();
                String type = "image/jpeg";
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(type);
                Uri uri = Uri.parse((new StringBuilder("file://")).append(uploadStr).toString());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                if (picMode) {
                    AppState.usageStore.incrementInt(1924);
                } else  {
                    AppState.usageStore.incrementInt(1912);
                }
                return intent;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public final boolean isLast() {
        return true;
    }

    /**
     * Cancel saves the work unless the hint for saved work is still pending.
     */
    @Override
    public final void onCancel() {
        handleCancel();
    }

    /**
     * Same handling as onItemClick: camera capture into the path built from the labels, gallery
     * pick, or removal of the background.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (choiceDialog != null) {
            choiceDialog.dismiss();
            choiceDialog = null;
        }
        if (which == 0) {
            MultiMediaActivity.keepView = true;
            String path = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append(ResourceStrings.extraLabels[14]).toString();
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra("output", Uri.fromFile(new File(path)));
            intent.addFlags(0x8000000);
            ((Activity) context).startActivityForResult(intent, 2);
        } else if (which == 1) {
            MultiMediaActivity.keepView = true;
            Intent intent = new Intent("android.intent.action.PICK");
            intent.setType("image/*");
            intent.addFlags(0x8000000);
            ((Activity) context).startActivityForResult(intent, 3);
        } else if (which == 2) {
            discardChanges();
        }
    }

    @Override
    public final void onClick(View view) {
        // The two tab ids switch to write mode and to paint mode.
        switch (view.getId()) {
            case 2131361833:
                togglePicMode(false);
                break;
            case 2131361834:
                togglePicMode(true);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the upload image, scaled unless AppState.networkType is 3, shows the progress dialog
     * and starts the upload with this view as callback; 18 marks text and 19 picture.
     */
    @Override
    public final void onCompelet(int viewId) {
        pendingViewId = viewId;
        String path = upload(AppState.networkType != 3);
        if (path != null) {
            ((Activity) context).showDialog(3);
            byte modeFlag = 19;
            if (!picMode)
                modeFlag = 18;
            if (picMode)
                AppState.usageStore.incrementInt(1920);
            else
                AppState.usageStore.incrementInt(1908);
            boolean hasSaved = picMode ? hasPicSaved.booleanValue() : hasTextSaved.booleanValue();
            MultiMediaUploadTask task = new MultiMediaUploadTask(this, (MultiMediaActivity) getContext(), modeFlag, path, hasSaved);
            task.start2();
        }
    }

    /**
     * Only records the change; onLayout and onDraw act on the flags afterwards.
     */
    @Override
    public void onConfigChanged(Configuration newConfig) {
        layoutChanged = true;
        configChanged = true;
    }

    /**
     * Stops the handler task; after a successful upload the saved files are deleted, otherwise the
     * work is saved for next time.
     */
    @Override
    public final void onDestory() {
        handler.removeCallbacks(saveTask);
        saveTask = null;
        saveQueued = false;
        if (resultState != 0)
            handleCancel();
        else
            deleteSavedFiles();
    }

    /**
     * Paints the layers bottom to top: background, text, ink, live path, caret, toolbar, popup and
     * hint.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        if (configChanged) {
            configChanged = false;
            updateButtonWidths();
        }
        // Layout waits for the first draw, when the view height is known.
        if (!toolbarInitialized) {
            layoutCanvas(false);
            toolbarInitialized = true;
        }
        // A failed upload is reported here, on the drawing thread, by replacing the progress
        // dialog with the error dialog.
        if (resultState == 1) {
            resultState = -1;
            ((Activity) getContext()).dismissDialog(3);
            ((Activity) getContext()).showDialog(2);
        }
        // While the rotation prompt is up only the toolbar is drawn over the plain background.
        if (exitDialog != null && exitDialog.isShowing()) {
            setBackgroundResource(2130837532);
            drawToolbarButtons(-1);
            canvas.drawBitmap(toolbarLayer, 0.0F, getHeight() - toolbarHeight, bitmapPaint);
        } else {
            if (backLayer != null)
                canvas.drawBitmap(backLayer, 0.0F, 0.0F, null);
            if (textLayer != null)
                canvas.drawBitmap(textLayer, 0.0F, 0.0F, bitmapPaint);
            // The ink layer is recreated on demand after updateCanvas dropped it.
            if (strokeLayer == null) {
                strokeLayer = Bitmap.createBitmap(canvasRect.right - canvasRect.left,//画画layer
                        canvasRect.bottom - canvasRect.top, Bitmap.Config.ARGB_8888);
                strokeCanvas = new Canvas(strokeLayer);
            }
            // Replays every loaded stroke once after loadBinary, eraser strokes with CLEAR.
            if (needsStrokeRedraw) {
                Paint paint = new Paint();
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                if (picStrokes != null) {
                    for (Iterator<GraffitiStroke> iterator = picStrokes.iterator(); iterator.hasNext(); ) {
                        GraffitiStroke stroke = (GraffitiStroke) iterator.next();
                        int color = stroke.getColor();
                        if (color == 0)
                            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
                        else {
                            paint.setColor(color);
                            paint.setXfermode(null);
                        }
                        paint.setStrokeWidth(stroke.getStrokeWidth());
                        strokeCanvas.drawPath(stroke.getPath(), paint); //画图
                    }
                }
                needsStrokeRedraw = false;
            }
            if (strokeLayer != null)
                canvas.drawBitmap(strokeLayer, 0.0F, 0.0F, null);
            if (needsRedraw.booleanValue())
                currentPath = null;
            // The live path is previewed only while drawing normally, not while erasing or after
            // it was committed.
            if (currentPath != null && !eraserMode && !pathCommitted.booleanValue())
                canvas.drawPath(currentPath, activePaint);
            if (showTempStroke && cursorBitmap != null)
                canvas.drawBitmap(cursorBitmap, penX, penY, null);
            if (toolbarLayer != null)
                canvas.drawBitmap(toolbarLayer, 0.0F, getHeight() - toolbarHeight, bitmapPaint);
            // The popup is painted when layerDirty is set; each popup builder sets it and this
            // draw clears it.
            if (cursorLayer != null && layerDirty.booleanValue()) {
                canvas.drawBitmap(cursorLayer, 0.0F, (getHeight() - toolbarHeight + toolbarOffset) - cursorLayer.getHeight(), bitmapPaint);
                layerDirty = Boolean.valueOf(false);
            }
            if (((textHintShown.booleanValue() && !picMode) || (picHintShown.booleanValue() && picMode)) && hintLayer != null) {
                int iHintX = (AppState.minWidth - hintLayer.getWidth()) / 2;
                int iHintY = (int) (20D / 3D * AppState.pixelScale);
                canvas.drawBitmap(hintLayer, iHintX, iHintY, null);
                // Remembers the bubble's bounds for onTouchEvent.
                hintRect = new Rect(iHintX, iHintY, iHintX + hintLayer.getWidth(), iHintY + hintLayer.getHeight());
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView view, View itv, int which, long l) {
        if (choiceDialog != null) {
            choiceDialog.dismiss();
            choiceDialog = null;
        }
        if (which == 0) {
            MultiMediaActivity.keepView = true;
            String path = (new StringBuilder()).append(ResourceStrings.mainLabels[39]).append(ResourceStrings.extraLabels[14]).toString();
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra("output", Uri.fromFile(new File(path)));
            intent.addFlags(0x8000000);
            ((Activity) context).startActivityForResult(intent, 2);
        } else if (which == 1) {
            MultiMediaActivity.keepView = true;
            Intent intent = new Intent("android.intent.action.PICK");
            intent.setType("image/*");
            intent.addFlags(0x8000000);
            ((Activity) context).startActivityForResult(intent, 3);
        } else if (which == 2) {
            discardChanges();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Checks orientation once per configuration change, after the new layout has been applied.
        if (layoutChanged) {
            checkOrientation();
            layoutChanged = false;
        }
    }

    //手写控制
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go through the hint bubble first, then the toolbar, then an open popup, and
        // finally stroke capture.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int eventAction = event.getAction();
        if (y < getHeight() - toolbarHeight)
            fromBottomBar = Boolean.valueOf(false);
        if (eventAction == 0) {//touch_down
            downX = x;
            downY = y;
        }
        Boolean showHint;
        if (!picMode)
            showHint = textHintShown;
        else
            showHint = picHintShown;
        // Releasing inside the bubble restores the saved work of the current mode.
        if (showHint.booleanValue() && hintRect != null && hintRect.contains(x, y)) {
            if (eventAction == 1) {
                if (!picMode) {
                    textHintShown = Boolean.valueOf(false);
                    pendingTextLoad = Boolean.valueOf(true);
                } else {
                    picHintShown = Boolean.valueOf(false);
                    pendingPicLoad = Boolean.valueOf(true);
                }
                hintLayer = null;
                loadAndRefresh(); //加载并刷新
                invalidate(canvasRect);
            }
        } else {
            // Any other touch while the bubble shows dismisses it and deletes the saved work, then
            // is handled normally.
            if (showHint.booleanValue()) {
                if (!picMode) {
                    textHintShown = Boolean.valueOf(false);
                    pendingTextLoad = Boolean.valueOf(true);
                } else {
                    picHintShown = Boolean.valueOf(false);
                    pendingPicLoad = Boolean.valueOf(true);
                }
                hintLayer = null;
                invalidate(canvasRect);
                deleteSavedFiles();
            }
            // Toolbar hit rects are toolbar-local, so y is shifted by the toolbar top before
            // testing.
            if (y > getHeight() - toolbarHeight) {
                Rect tabRects[];
                if (!picMode)
                    tabRects = textHitRects;
                else
                    tabRects = picHitRects;
                if (eventAction == 0) {
                    // Clearing the path keeps a half-drawn stroke from being previewed or
                    // committed.
                    if (currentPath != null)
                        currentPath.reset();
                    fromBottomBar = Boolean.valueOf(true);
                    int hitIndex = findHitIndex(tabRects, x, y - (getHeight() - toolbarHeight));
                    if (hitIndex == -1) {
                        return true;
                    } else if (hitIndex == selectedButton) {
                        resetDrawState(true);
                        return true;
                    } else {
                        pressedRect = tabRects[hitIndex];
                        selectedButton = hitIndex;
                        drawToolbarButtons(selectedButton);
                        invalidate(toolbarRect);
                    }
                } else {
                    if (eventAction == 2) {
                        // Sliding off the pressed button clears its highlight.
                        if (downY > getHeight() - toolbarHeight
                                && pressedRect != null
                                && !pressedRect.contains(x, y - (getHeight() - toolbarHeight))
                                && eventAction == 2) {
                            drawToolbarButtons(-1);
                            pressedRect = null;
                            invalidate(toolbarRect);
                        }
                    } else if (downY > getHeight() - toolbarHeight && eventAction == 1) {
                        if (pressedRect != null
                                && !pressedRect.contains(x, y - (getHeight() - toolbarHeight))) {
                            drawToolbarButtons(-1);
                            pressedRect = null;
                            invalidate(toolbarRect);
                        } else if (pressedRect != null
                                && pressedRect.contains(x, y - (getHeight() - toolbarHeight))) {
                            int hitIndex = findHitIndex(tabRects, x, y - (getHeight() - toolbarHeight));
                            boolean flag = true;
                            Rect drawRect = new Rect(toolbarRect.left, toolbarRect.top, toolbarRect.right, toolbarRect.bottom);
                            if (hitIndex == -1) {
                                return true;
                            } else {
                                switch (hitIndex) {
                                    // Clear asks for confirmation only when there is something to
                                    // clear.
                                    case 0:
                                        if (!isCanvasEmpty())
                                            showClearConfirm();
                                        resetDrawState(true);
                                        break;

                                    case 1:
                                        if (!picMode) {
                                            setEraserMode(Boolean.valueOf(false));
                                            drawToolbarButtons(1);
                                            popupCenterX = (textHitRects[hitIndex].left + textHitRects[hitIndex].right) / 2;
                                            drawColorPicker(-1);
                                            pressedRect = null;
                                        } else {
                                            setEraserMode(Boolean.valueOf(false));
                                            drawToolbarButtons(1);
                                            popupCenterX = (picHitRects[hitIndex].left + picHitRects[hitIndex].right) / 2;
                                            drawPopupPanel(useAltPanel, -1);
                                            pressedRect = null;
                                        }
                                        // Opening a popup needs a full redraw because the popup
                                        // extends above the toolbar.
                                        flag = false;
                                        break;

                                    case 3:
                                        if (picMode) {
                                            popupCenterX = (picHitRects[hitIndex].left + picHitRects[hitIndex].right) / 2;
                                            setEraserMode(Boolean.valueOf(true));
                                            drawToolbarButtons(3);
                                            drawStrokePicker(-1);
                                            pressedRect = null;
                                            flag = false;
                                        } else {
                                            addBlankLine();
                                            resetDrawState(true);
                                        }
                                        break;

                                    case 2:
                                        showChoiceDialog();
                                        resetDrawState(true);
                                        break;

                                    case 4:
                                        RectF undoRect = undo();
                                        invalidate(new Rect((int) undoRect.left, (int) undoRect.top, (int) undoRect.right, (int) undoRect.bottom));
                                        resetDrawState(true);
                                        break;

                                    default:
                                        break;
                                }
                                if (flag) {
                                    if (previewRect != null)
                                        drawRect.union(previewRect);
                                    invalidate(drawRect);
                                } else {
                                    invalidate();
                                }
                            }
                        }
                    }
                }
                if (downY > getHeight() - toolbarHeight && fromBottomBar.booleanValue())
                    return true;
            } else if (pressedRect != null && panelMode == -1) {
                drawToolbarButtons(-1);
                pressedRect = null;
                invalidate(toolbarRect);
            }
            if (panelMode != -1 && previewRect != null && previewRect.contains(x, y)) {
                if (eventAction == MotionEvent.ACTION_UP) {
                    boolean flag = true;
                    switch (panelMode) {
                        case 0:
                            int hitIndex = findHitIndex(widthRects, x, y);
                            if (hitIndex == -1)
                                return true;
                            // Same formula as strokeWidthFor, so the picker can highlight the
                            // chosen width later.
                            eraserPaint.setStrokeWidth((hitIndex + 1) * strokeUnit * AppState.pixelScale);
                            break;

                        case 1:
                            int hitIndex2 = findHitIndex(colorRects, x, y);
                            if (hitIndex2 == -1)
                                return true;
                            drawColorPicker(hitIndex2);
                            activePaint.setColor(((Integer) colorPalette[hitIndex2]).intValue());
                            break;

                        case 2:
                            int hitIndex3 = findHitIndex(!useAltPanel ? colorRects : widthRectsAlt, x, y);
                            if (hitIndex3 == -1)
                                return true;
                            // Index 0 is the toggle cell, which flips halves and keeps the panel
                            // open; higher indices are a color, or a width level already
                            // one-based.
                            if (hitIndex3 > 0) {
                                if (!useAltPanel) {
                                    activePaint.setColor(((Integer) colorPalette[hitIndex3 - 1]).intValue());
                                    drawPopupPanel(useAltPanel, hitIndex3 - 1);
                                    drawColorPicker(hitIndex3);
                                } else {
                                    activePaint.setStrokeWidth(hitIndex3 * strokeUnit * AppState.pixelScale);
                                }
                            } else {
                                useAltPanel = !useAltPanel;
                                drawPopupPanel(useAltPanel, -1);
                                flag = false;
                            }
                            break;

                        default:
                            break;
                    }
                    if (flag)
                        resetDrawState(true);
                    Rect dRect = new Rect(toolbarRect.left, toolbarRect.top, toolbarRect.right, toolbarRect.bottom);
                    if (previewRect != null)
                        dRect.union(previewRect);
                    invalidate(dRect);
                } else if ((eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_MOVE) && hitRects != null && highlightRect != null && !highlightRect.contains(x, y)) {
                    int hitIndex = findHitIndex(hitRects, x, y);
                    if (hitIndex != -1)
                        switch (panelMode) {
                            case 0:
                                drawStrokePicker(hitIndex);
                                invalidate(previewRect);
                                break;
                            case 1:
                                drawColorPicker(hitIndex);
                                invalidate(previewRect);
                                break;
                            case 2:
                                if (hitIndex > 0) {
                                    drawPopupPanel(useAltPanel, hitIndex - 1);
                                    invalidate(previewRect);
                                }
                                break;
                            default:
                                break;
                        }
                }
            } else {
                // A touch outside an open popup closes it and then draws as usual.
                if (panelMode != -1)
                    resetDrawState(true);
                if (panelMode != -1 && previewRect != null && previewRect.contains(x, y)) {
                    resetDrawState(true);
                }
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:  //down
                        // A new stroke cancels the pending commit and the handler task, so quick
                        // strokes join the same glyph.
                        touchPending = false;
                        addStrokePoint(eventAction, x, y);
                        if (!picMode) {
                            runner.removeCallbacks(this);
                            handler.removeCallbacks(saveTask);
                            saveQueued = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        addStrokePoint(eventAction, x, y);
                        lastTouchX = x;
                        lastTouchY = y;
                        touchPending = true;
                        if (!picMode) {
                            // The glyph is committed by run() 511 ms after the last stroke ends.
                            runner.postDelayed(this, 511L);
                            commitPending = true;   //等待更新
                        } else if (!sendButton.isEnabled() && !eraserMode)//图片模式且不是橡皮擦
                            setButtonsEnabled(Boolean.valueOf(true));//激活按钮
                        break;
                    default:
                        absX = Math.abs(x - lastX);
                        absY = Math.abs(y - lastY);
                        // Moves are only recorded after the finger travels more than
                        // AppState.cornerRadius on either axis from the last recorded point.
                        if (((absX > AppState.cornerRadius) || (absY > AppState.cornerRadius))) {
                            addStrokePoint(eventAction, x, y);
                        }
                }
            }
        }
        return true;
    }

    @Override
    public final void run() {
        // Commits the glyph only when no new stroke started after the up that scheduled this run.
        if (touchPending) {
            if (!picMode)
                updateCanvas(false, false);
            touchPending = false;
        }
    }

    @Override
    public void setResultData(byte data[], byte samplesize) {
        Bitmap scalePic;
        try {
            if (data != null) {
                int length = data.length;
                if (length > 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    if (samplesize > 1) {
                        opts.inSampleSize = samplesize;
                    }
                    System.gc();
                    Bitmap originPic = BitmapFactory.decodeByteArray(data, 0, length, opts);
                    int layerWidth = canvasRect.right - canvasRect.top;
                    int layerHeight = canvasRect.bottom - canvasRect.top;
                    if (originPic != null) {
                        if (originPic.getWidth() > layerWidth || originPic.getHeight() > layerHeight) {
                            float pageScale = (float) layerWidth / layerHeight;
                            float imageScale = (float) originPic.getWidth() / (float) originPic.getHeight();
                            // Wider images fit the width: canvas 480x720 and image 1600x1200 give
                            // 480x360; taller ones fit the height instead, with both sides kept at
                            // least 1.
                            if (pageScale < imageScale) {
                                int imageHeight = (int) (layerWidth / imageScale);
                                if (imageHeight < 1)
                                    imageHeight = 1;
                                scalePic = Bitmap.createScaledBitmap(originPic, layerWidth, imageHeight, true); //以高度为缩放的衡量
                            } else {
                                int imageWidth = (int) (layerHeight * imageScale);
                                if (imageWidth < 1)
                                    imageWidth = 1;
                                scalePic = Bitmap.createScaledBitmap(originPic, imageWidth, layerHeight, true);//以宽度为缩放的衡量
                            }
                        } else {
                            scalePic = originPic;
                        }

                        hasBackImage = true;
                        if (scalePic != null) {
                            if (!picMode)
                                hasTextSaved = Boolean.valueOf(true);
                            else
                                hasPicSaved = Boolean.valueOf(true);
                            initBackLayer(scalePic);//分层添加图片
                            setButtonsEnabled(Boolean.valueOf(true));//激活按钮
                        }
                        postInvalidate();
                        //字节图片和缩放后的图片都要回收
                        originPic.recycle();
                        if (scalePic != null)
                            scalePic.recycle();
                        System.gc();
                    }
                }
            }
        } catch (Exception ex) {
            // A failed decode leaves no photo marked; running out of memory also shows a toast.
            resetSaveFlags();
        } catch (OutOfMemoryError e) {
            resetSaveFlags();
            Toast.makeText(getContext(), ResourceStrings.extraLabels[11], 0).show();
        }
    }

    @Override
    public void setStartType(byte mode) {
        // Chooses the mode and decides how saved work is offered: matching orientation shows the
        // hint, otherwise loading is marked as settled after any stale files are deleted.
        if (mode == MODE_WRITE)
            picMode = false;
        else
            picMode = true;
        int orientation = readSavedOrientation();
        if (orientation != -1) {
            if (orientation != currentOrientation) {
                deleteSavedFiles();
                if (!picMode)
                    pendingTextLoad = Boolean.valueOf(true);
                else
                    pendingPicLoad = Boolean.valueOf(true);
            } else {
                createHintBitmap();
            }
        } else if (!picMode)
            pendingTextLoad = Boolean.valueOf(true);
        else
            pendingPicLoad = Boolean.valueOf(true);
        activePaint = picMode ? picPaint : penPaint;
        updateTabColors();
        drawToolbarButtons(-1);
    }

    public final void setViewState(TextView view, boolean state) {
        // Enabled views get white text, disabled ones a grey one.
        view.setEnabled(state);
        if (state)
            view.setTextColor(-1);
        else
            view.setTextColor(-10065557);
    }

    @Override
    public final void toUI(int type, String result[]) {
        // Success needs at least two entries with "true" first; otherwise the failure is logged
        // and resultState makes onDraw show the error dialog.
        if (result == null || result.length <= 1 || !result[0].equals("true")) {
            if (AppState.otherRecordLog != null) {
                if (picMode)
                    AppState.otherRecordLog.append(16);
                else
                    AppState.otherRecordLog.append(13);
            }
            resultState = 1;
            postInvalidate();
        } else {
            // The send button opens a chooser with the returned value; other buttons hand it to
            // AppState with a mode-specific type and close the activity.
            if (pendingViewId == 2131361832) {
                ((Activity) getContext()).dismissDialog(3);
                ((MultiMediaActivity) getContext()).startIntentChoose(result[1], null);
            } else {
                if (picMode)
                    AppState.setMessage(result[1], (byte) 44);
                else
                    AppState.setMessage(result[1], (byte) 43);
                ((Activity) getContext()).finish();
            }
            // A successful upload makes onDestory delete the saved files instead of saving them.
            resultState = 0;
        }
    }

    public String upload(boolean needScale) {
        String path;
        int width;
        int height;
        Bitmap rectBitmap;
        // Paint mode flattens tile background, photo and ink over the full canvas.
        if (picMode) {
            try {
                width = canvasRect.right - canvasRect.left;
                height = canvasRect.bottom - canvasRect.top;
                rectBitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rectBitmap);
                drawTiledBackground(canvas, rectBitmap.getWidth(), rectBitmap.getHeight());
                canvas.drawBitmap(backLayer, 0.0F, 0.0F, null);
                canvas.drawBitmap(strokeLayer, 0.0F, 0.0F, null);
                if (needScale)
                    rectBitmap = scaleToMax(rectBitmap);
                String saveFile = ResourceStrings.mainLabels[39] + "graffiti_pic_all.jpg";
                FileOutputStream fos = new FileOutputStream(saveFile);
                rectBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.close();
                path = ResourceStrings.mainLabels[39] + "graffiti_pic_all.jpg";

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                path = null;
            }

        } else {
            try {
                // Write mode crops the height to the end of the pen's row and the width to the
                // selected entry's right edge, unless a photo is loaded; pen at y 60 with 60-pixel
                // rows gives height 120.
                height = canvasRect.bottom - canvasRect.top;
                if(!hasTextSaved){
                    height = penY + lineHeight;
                }
                width = AppState.minWidth;
                if (selectedLine != -1 && !hasTextSaved) {
                    int coord[] = (int[]) textLines.get(selectedLine);
                    width = coord[0] + coord[1];
                }
                rectBitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rectBitmap);
                drawTiledBackground(canvas, width, height);
                canvas.drawBitmap(backLayer, 0.0F, 0.0F, null);
                canvas.drawBitmap(textLayer, 0.0F, 0.0F, null);
                // Scaling, when asked, caps the width through scaleToMax before JPEG compression
                // at quality 60.
                if (needScale)
                    rectBitmap = scaleToMax(rectBitmap);
                String saveFile = ResourceStrings.mainLabels[39] + "graffiti_text_all.jpg";
                FileOutputStream fos = new FileOutputStream(saveFile);
                rectBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.close();
                path = ResourceStrings.mainLabels[39] + "graffiti_text_all.jpg";

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                path = null;
            }
        }
        return path;
    }

}
