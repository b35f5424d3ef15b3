/*
 * Shows a full-screen popup view in which the user picks which two of five keymap groups the
 * keyboard cycles between, each group cell carrying a check box and label, plus a close icon and a
 * confirm button. Callers get the single shared instance from getKeymapChooser and then call show,
 * which sets the grid shape and zeroes gridWidth so the first onDraw runs layout. Each draw
 * rebuilds cellRects, then the grid lines and cell contents. Every touch is hit-tested into
 * pressedButton and selectedIndex, and on release handleAction toggles a group, confirms into
 * AppState.usageStore and KeymapCycle, or closes.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.R;

public final class KeymapChooser extends View {

  // mode definitions
  public static final int MODE_NORMAL = 0;
  public static final int MODE_MIDDLE = 1;
  
  // layout information
  private static final int darkLineColor = Color.rgb(13, 13, 13);
  private static final int lightLineColor = Color.rgb(103, 103, 103);
  /**
   * Both grid heights are 100 scaled by screen density, so at a density of 1.5 the grid is 150
   * pixels tall before layout picks one of them.
   */
  private static final int landscapeHeight = (int)(100 * AppState.densityScale);
  private static final int portraitHeight = (int)(100 * AppState.densityScale);
  private static final int landscapeMargin = (int)(15 * AppState.densityScale);
  private static final int portraitMargin = (int)(25 * AppState.densityScale);
  /**
   * Grid height in pixels chosen by layout; a local of the same name inside layout shadows it
   * until the final assignment.
   */
  private int gridHeight;
  private int gridWidth = 0;
  
  // keymaps
  public static final int EN = 1;
  public static final int BH = 4;
  public static final int WB = 3;
  public static final int HW = 2;
  public static final int PY = 0;

  /**
   * Divides the grid height, so it counts cells stacked vertically: 3 in portrait, 2 in landscape.
   */
  private int columns;
  /**
   * Divides the grid width, so it counts cells side by side: 2 in portrait, 3 in landscape.
   */
  private int rows;
  
  // labels
  private String[] labels;
  private String hintText;
  private String confirmText;
  
  // Drawing resources
  private NinePatch keyBackground;
  private NinePatch confirmNormal;
  private NinePatch confirmPressed;
  private NinePatch cellBackground;
  private Bitmap checkIcon;
  private Bitmap closeIcon;
  private Paint paint = new Paint();
  private Rect tempRect = new Rect();
  private Rect resultRect = new Rect();
  
  // button definitions
  public static final int CLOSE_BUTTON = 0;
  public static final int CONFIRM_BUTTON = 1;
  
  // state info
  private byte savedKeymap;
  /**
   * Set by hitTest to -1, CLOSE_BUTTON for a tap inside a group cell (a toggle), PRESSED for the
   * close icon, or CONFIRM_BUTTON.
   */
  private int pressedButton;
  private int selectedIndex;
  private int offsetX;
  private int offsetY;
  /**
   * Distance from the bottom of the screen to the height layout received. findButtonRect and
   * findKeymapRect add it to their returned copy, and the dim overlay's hole is shifted by it.
   */
  private int bottomOffset;
  private int gridTop;
  private int gridLeft;
  /**
   * One flag per keymap group, indexed like labels and the usage store bytes; confirming is only
   * possible while exactly two are set.
   */
  private boolean[] selected = new boolean[5];
  private boolean middleMode;
  /**
   * Chosen in show when the keyboard row plus offset is no taller than the grid; layout then puts
   * the grid above the keyboard row and candidate strip.
   */
  private boolean placeAbove;
  
  // chooser states
  private static final int PRESSED = 2;
  private static final int CLEARED = 1;
  private static final int CONFIRMED = 0;
  private int status;
  
  /**
   * Six cells laid out row-major by updateCellRects; cells 0 to 4 are the groups and cell 5 holds
   * the confirm button.
   */
  private Rect[] cellRects = new Rect[6];
  private int cellWidth;
  private int cellHeight;
  
  // hosting node
  private static KeymapChooser instance;
  /**
   * Refreshed on each getKeymapChooser call with an ImeService context; handleAction dereferences
   * it outside middle mode.
   */
  private ImeService imeService;
  private PopupWindow popup;
  private CandidateView candidateView;
  
  /**
   * Decodes the nine-patch backgrounds and icons once; the singleton reuses them across every
   * later show.
   */
  private KeymapChooser(Context context) {
    super(context);
    
    final Resources r = context.getResources(); 
    Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.imeKeymapMask); 
    keyBackground = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
    
    bmp = BitmapFactory.decodeResource(r, R.drawable.imeKeymapConfirm);
    confirmNormal = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
    
    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.imeKeymapConfirmPressed);
    confirmPressed = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
    
    bmp = BitmapFactory.decodeResource(r, R.drawable.qkalphabar);
    cellBackground = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
    
    checkIcon = BitmapFactory.decodeResource(r, R.drawable.imeKeymapCheck);
    closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.imememorycontrol);

    hintText = context.getString(R.string.keymap_chooser_reminder);
    confirmText = context.getString(R.string.button_confirm);
    
    for (int i = 0; i < 6; i++)
      cellRects[i] = new Rect();
    
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  /**
   * Marks group i when either of the two current KeymapCycle keys belongs to it, so at most two
   * flags end up set, or one if both keys share a group.
   */
  private void loadSelection() {
    final byte[] keys = KeymapCycle.getKeys();
    for (int i = 0; i < 5; i++) {
      if (KeymapCycle.keyGroup(keys[0]) == i || KeymapCycle.keyGroup(keys[1]) == i)
        selected[i] = true;
      else
        selected[i] = false;
    }
  }

  /**
   * Takes the height the view was drawn at; bottomOffset becomes the screen height minus that
   * value.
   */
  private void layout(int y) {
    bottomOffset = AppState.screenHeight - y;
    
    int gridHeight;
    if (AppState.isPortrait) {
      offsetX = landscapeMargin;
      gridHeight = landscapeHeight;
    } else {
      offsetX = portraitMargin;
      gridHeight = portraitHeight;
    }
    
    gridLeft = 0 + offsetX;
    gridWidth = AppState.minWidth - gridLeft * 2;
    this.gridHeight = gridHeight + 0;
    // Ten pixels are held back before dividing. With grid height 100 and 3 stacked cells, each
    // cell is 30 tall; with a minWidth of 480 and margins of 15, gridWidth is 450 and each of 2
    // cells is 225 wide.
    cellHeight = (this.gridHeight - 10) / columns;
    cellWidth = gridWidth / rows;

    // Middle mode centres the grid vertically; otherwise it sits either above the keyboard row
    // plus candidate strip or just over the keyboard row, raised by half a candidate height in the
    // keyCode and active-key case also tested in show.
    if (middleMode)
      offsetY = AppState.screenHeight / 2 - gridHeight / 2;
    else if (placeAbove)
      offsetY = AppState.screenHeight - bottomOffset - (gridHeight + 
          (AppState.keyWidth + AppState.candidateHeight));
    else {
      byte kc = KeymapCycle.getActiveKey();
      final int offset = (( ((ImeService)getContext()).inputState.keyCode != 48) && (kc == 13 || kc == 12)) ? 
          AppState.candidateHeight / 2 : 0;
      offsetY = AppState.screenHeight - bottomOffset - AppState.keyWidth - offset;
    }
    gridTop = 0 + offsetY;
    labels = getContext().getResources().getStringArray(R.array.inputMode_keymap);
    
    // Needs at least six labels in the array, since slot 3 takes slot 5's text when registered.
    if (AppState.isRegistered)
      labels[3] = labels[5];
  }

  /**
   * Resets pressedButton, then assigns it only when the touch lies inside the grid's vertical band
   * and matches one of the rectangles checked below; selectedIndex keeps the cell computed from
   * the touch.
   */
  private final void hitTest(int x, int y) {
    pressedButton = -1;
    
    if (y < offsetY || y > 0 + gridTop + gridHeight + 0) 
    {
      // not on blocks
    } else if (y >= gridTop + gridHeight)
    {
      // not on blocks
    } else
    {
      // on blocks
      int row = (y - gridTop) / cellHeight;
      int column = (x - gridLeft) / cellWidth;
      // Row-major cell index. In the portrait example above, a touch 45 below the grid top and 300
      // right of its left edge gives row 1, column 1, and index 1 * 2 + 1 = 3.
      selectedIndex = row * rows + column;

      // check selection
      {
        // The comparison uses tempRect, which holds the rectangle before the bottomOffset shift
        // applied to the returned copy; index 5 leaves it empty, so the confirm cell never counts
        // as a toggle.
        findKeymapRect(selectedIndex);
        if (tempRect.contains(x, y))
          pressedButton = CLOSE_BUTTON;
        else {
        
          // check close button
          findButtonRect(CLOSE_BUTTON);
          // Widens the small close icon's target by five pixels on every side.
          tempRect.left -= 5;
          tempRect.top -= 5;
          tempRect.right += 5;
          tempRect.bottom += 5;
          
          if (tempRect.contains(x, y))
            pressedButton = 2;
          
          else {
          
            // check confirm button
            findButtonRect(CONFIRM_BUTTON);
            // The confirm button only registers while status is CONFIRMED, i.e. while exactly two
            // groups are checked.
            if (tempRect.contains(x, y) && status == CONFIRMED)
              pressedButton = CONFIRM_BUTTON;
          }
        }
      }
    }
  }

  private void drawGrid(Canvas c) {
    tempRect.set(offsetX, offsetY, 0 + gridLeft + gridWidth + 0, 0 + gridTop + gridHeight + 0);
    keyBackground.draw(c, tempRect);

    paint.setStrokeWidth(0);
    
    // Each separator is a dark line with a light line one pixel below it, both at alpha 204, inset
    // two pixels at each end.
    for (int r = 0; r < columns - 1; r++) {
      tempRect.set(0, 0 + cellHeight * (r + 1), 0 + gridWidth, 0 + cellHeight * (r + 1));
      tempRect.offset(offsetX, offsetY);
      paint.setColor(darkLineColor);
      paint.setAlpha(204);
      c.drawLine(tempRect.left + 2, tempRect.top, tempRect.right - 2, tempRect.bottom, paint);
      paint.setColor(lightLineColor);
      paint.setAlpha(204);
      c.drawLine(tempRect.left + 2, tempRect.top + 1, tempRect.right - 2, tempRect.bottom + 1, paint);
    }
    
    for (int c2 = 0; c2 < rows - 1; c2++) {
      tempRect.set(0 + cellWidth * (c2 + 1), 0, 0 + cellWidth * (c2 + 1), 0 + gridHeight);
      tempRect.offset(offsetX, offsetY);
      paint.setColor(darkLineColor);
      paint.setAlpha(204);
      // Vertical separators stop 7 density-scaled pixels short of the grid bottom.
      c.drawLine(tempRect.left, tempRect.top + 2, tempRect.right, tempRect.bottom - 7 * AppState.densityScale, paint);
      paint.setColor(lightLineColor);
      paint.setAlpha(204);
      c.drawLine(tempRect.left + 1, tempRect.top + 2, tempRect.right + 1, tempRect.bottom - 7 * AppState.densityScale, paint);
    }
      
    paint.setAlpha(255);
  }
  
  /**
   * Feeds the current cycle key to the input state first, so the stored bytes reflect the mode
   * that key selects.
   */
  private final void saveChooserKeymap(ImeService service) {
    if (service != null && service.inputState != null) {
      service.inputState.handleKey(KeymapCycle.getCurrentKey());
      
      // Stores inputMode, selection and composing at base +0, +1 and +2. The base is 156 in
      // portrait, else 160.
      int index = AppState.isPortrait ? 156 : 160;
      
      AppState.usageStore.setByte(index + 1, service.inputState.subMode);
      AppState.usageStore.setByte(index + 2, service.inputState.prevKey);
      AppState.usageStore.setByte(index + 0, service.inputState.keyCode);
    }
  }
  
  /**
   * Cell i goes to column i % rows and row i / rows, so cell 5 lands bottom right in portrait
   * (column 1, row 2) and top right in landscape (column 2, row 1).
   */
  private void updateCellRects() {
    for (int i = 0; i < 6; i++) {
      cellRects[i].set(i % rows * cellWidth, i / rows * cellHeight, 
          (i % rows + 1) * cellWidth, (i / rows + 1) * cellHeight);
      cellRects[i].offset(gridLeft, gridTop);
    }
  }
  
  /**
   * Splits each group cell in two: the left half gets a square check box background of icon width
   * plus ten scaled pixels, centred, and the right half gets the label.
   */
  private void drawContent(Canvas c) {
    final Rect rect = new Rect();
    final float border = 10 * AppState.densityScale;
    final int iconSize = (int)(border + checkIcon.getWidth());
    
    for (int i = 0; i < 5; i++) {
      findKeymapRect(i);
      rect.set(tempRect.left, tempRect.top, tempRect.centerX(), tempRect.bottom);
      
      int xMargin = (rect.width() - iconSize) / 2;
      int yMargin = (rect.height() - iconSize) / 2;
      rect.left += xMargin;
      rect.right -= xMargin;
      rect.top += yMargin;
      rect.bottom -= yMargin;
      cellBackground.draw(c, rect);

      // draw check icon
      if (selected[i])
        c.drawBitmap(checkIcon, rect.left + 5 * AppState.densityScale, rect.top + 5 * AppState.densityScale, null);
      
      // draw label
      rect.set(tempRect.centerX(), tempRect.top, tempRect.right, tempRect.bottom);
      paint.setColor(0xFFFFFFFF);
      // Text is 20 scaled pixels, capped at 30; at density 2 the 40 computed is clamped to 30.
      int fontSize = (int)(20 * AppState.densityScale);
      if (fontSize > 30) {
        fontSize = 30;
      }
      paint.setTextSize(fontSize);
      // Places the baseline half the text size below the centre, less AppState.spacing, to centre
      // the text vertically.
      c.drawText(labels[i], rect.centerX(), 
          rect.centerY() + (((int) paint.getTextSize()) >> 1) - AppState.spacing, paint);
    }
    
    // draw close button
    findButtonRect(CLOSE_BUTTON);
    c.drawBitmap(closeIcon, null, tempRect, null);

    // draw confirm button
    findButtonRect(CONFIRM_BUTTON);
    // Outside the CONFIRMED state the confirm slot shows the hint text instead of a button.
    if (status == CONFIRMED) {
      if (pressedButton == CONFIRM_BUTTON)
        confirmPressed.draw(c, tempRect);
      else
        confirmNormal.draw(c, tempRect);
      
      paint.setColor(0xFFFFFFFF);
      int fontSize = (int)(20 * AppState.densityScale);
      if (fontSize > 30) {
        fontSize = 30;
      }
      paint.setTextSize(fontSize);
      c.drawText(confirmText, tempRect.centerX(), 
          tempRect.centerY() + (((int) paint.getTextSize()) >> 1) - AppState.spacing, paint);
    } else {
      // show reminder
      paint.setColor(0xFFFDC683);
      paint.setTextSize(15 * AppState.densityScale);
      c.drawText(hintText, tempRect.centerX(), 
          tempRect.centerY() + (((int) paint.getTextSize()) >> 1) - AppState.spacing, paint);
    }
  }

  /**
   * Runs on touch release with whatever hitTest last recorded.
   */
  private void handleAction() {
    switch (pressedButton)
    {
      case KeymapChooser.CONFIRM_BUTTON:
        // Usage store bytes index..index+4 hold one flag byte per keymap group. The base is 128
        // in portrait, else 134.
        int index = 128;
        if (!AppState.isPortrait)
          index = 128 + 6;
        
        // update usage store
        for (int i = 0; i < 5; i++) {
          // On confirm a checked group's byte gains bit 0x10, and an unchecked group's byte keeps
          // only bit 0x01, which getChooserKeymap later passes to keyCodeFor. In portrait the
          // group bytes are 128 to 132 and the extra byte is 133.
          int keymap = AppState.usageStore.getByte(i + index);
          if (selected[i])
            AppState.usageStore.setByte(i + index, keymap | 0x10);
          else
            AppState.usageStore.setByte(i + index, keymap & 0x01);
        }
        
        final byte[] keys = KeymapCycle.getKeys();
        final int groupKey0 = KeymapCycle.keyGroup(keys[0]);
        final int groupKey1 = KeymapCycle.keyGroup(keys[1]);
        
        // Clears the byte after the five flags when either current key's group was left unchecked.
        if (!(selected[groupKey0] && selected[groupKey1]))
          AppState.usageStore.setByte(index + 5, 0);
        
        // Reloads the cycle keys from the flags just written, so the keys read below are the new
        // pair.
        KeymapCycle.loadKeys();
        
        if (middleMode) {
          CandidateView2.inChooser = false;
          saveChooserKeymap(imeService);
        } else {
          final byte[] keys2 = KeymapCycle.getKeys();
          // Keeps the key that was active when the chooser opened if it survived the change;
          // otherwise the controller is sent function key 118 and refreshed.
          if (savedKeymap == keys2[0] || savedKeymap == keys2[1]) {
            KeymapCycle.clearPendingKey();
            KeymapCycle.selectKeyIndex(savedKeymap);
          } else {
            KeymapCycle.clearPendingKey();
            imeService.keymapController.onFunctionKey(118);
            imeService.keymapController.onUpdate();
          }

          CandidateView2.chooserDirty = true;
          imeService.candidateView.invalidate();
        }
        dismiss();        
        break;
      case KeymapChooser.CLOSE_BUTTON:
        // Toggles the tapped group; a second tap on the same cell undoes it.
        selected[selectedIndex] = !selected[selectedIndex];
        
        int count = 0;
        for (int i = 0; i < 5; i++) {
          if (selected[i])
            count++;
        }
        
        // One or three checks leave status CLEARED, which hides the confirm button and shows the
        // hint.
        if (count == 2) {
          status = CONFIRMED;
          CandidateView2.chooserDirty = true;
          if (!middleMode) {
            CandidateView2.inChooser = true;
            imeService.candidateView.invalidate();
          }
        }
        else
          status = CLEARED;
        break;
      case PRESSED:
        dismiss();
        CandidateView2.chooserDirty = true;
        if (!middleMode)
          imeService.candidateView.invalidate();
        break;
    }
  }
  
  /**
   * Lazily creates the single instance from the first context it receives; later contexts only
   * replace imeService when they are an ImeService.
   */
  public static final synchronized KeymapChooser getKeymapChooser(Context context) {
    if (instance == null)
      instance = new KeymapChooser(context);
    
    if (context instanceof ImeService)
      instance.imeService = (ImeService) context;
    
    return instance;
  }
  
  /**
   * Does nothing unless the popup is showing; afterwards the flags are reloaded from KeymapCycle,
   * discarding unconfirmed toggles, and show can build a new popup.
   */
  public void dismiss() {
    if (popup != null && popup.isShowing()) {
      popup.dismiss();
      popup = null;
      
      loadSelection();
    }
  }
  
  /**
   * The close icon sits in the top-right cell, cell 1 in portrait and cell 2 in landscape, inset
   * by AppState.spacing from that cell's top-right corner.
   */
  public Rect findButtonRect(int index) {
    
    switch (index) {
      case CLOSE_BUTTON:
        if (AppState.isPortrait)
          tempRect.set(cellRects[1]);
        else
          tempRect.set(cellRects[2]);
        tempRect.right -= AppState.spacing;
        tempRect.left = tempRect.right - closeIcon.getWidth();
        tempRect.top += AppState.spacing;
        tempRect.bottom = tempRect.top + closeIcon.getHeight();
        break;
      
      case CONFIRM_BUTTON:
        tempRect.set(cellRects[5]);
        tempRect.left += cellWidth / 6;
        tempRect.right -= cellWidth / 6;
        tempRect.top += cellHeight / 5;
        tempRect.bottom -= cellHeight / 5;
        break;
    }
    
    // tempRect keeps the unshifted rectangle that drawing and hitTest read, while the returned
    // shared rectangle is moved down by bottomOffset and is overwritten on the next call.
    resultRect.set(tempRect);
    resultRect.top += bottomOffset;
    resultRect.bottom += bottomOffset;
    return resultRect;
  }
  
  /**
   * Shrinks group cell index by a sixth of the cell width and a fifth of its height on each side;
   * indexes of 5 or more give an empty rectangle.
   */
  public Rect findKeymapRect(int index) {
    if (index >= 5)
      tempRect.setEmpty();
    else {
      tempRect.set(cellRects[index]);
      tempRect.left += cellWidth / 6;
      tempRect.right -= cellWidth / 6;
      tempRect.top += cellHeight / 5;
      tempRect.bottom -= cellHeight / 5;
    }
    
    resultRect.set(tempRect);
    resultRect.top += bottomOffset;
    resultRect.bottom += bottomOffset;
    return resultRect;
  }
  
  /**
   * Fills the two result slots with checked groups in group order, passing each group's stored low
   * bit to keyCodeFor; when fewer than two are checked the remaining slots stay 0.
   */
  public byte[] getChooserKeymap() {
    int count = 0;
    int index = 128;
    byte[] result = new byte[2];
    
    if (!AppState.isPortrait)
      index = 128 + 6;
    
    for (int i = 0; i < 5; i++) {
      final byte bits = AppState.usageStore.getByte(index + i);
      if (selected[i]) {
        result[count] = KeymapCycle.keyCodeFor(i, (byte) (bits & 0x01));
        count++;
      }
    }
    return result;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    candidateView = null;
  }

  @Override
  protected final void onDraw(Canvas canvas) {
    // A zero width, set by show, makes the first draw run layout with the canvas clip height.
    if (gridWidth == 0) {
      int height = canvas.getClipBounds().height();
      layout(height);
    }
    
    if (!middleMode) {
      canvas.save();
      final Rect rect;
      
      // The undimmed hole takes its left edge from chooser rect 1 and its top, right and bottom
      // from chooser rect 2, offset by the candidate view's chooser rectangle; with no such rects
      // it is empty and the whole screen is dimmed.
      if (candidateView != null && candidateView.candler != null) {
        if (CandidateView2.chooserRects == null || CandidateView2.chooserRects.length != 4) {
          rect = null;
        } else {
          final Rect g = candidateView.candler.getChooserRect();
          final Rect r1 = CandidateView2.chooserRects[1];
          final Rect r2 = CandidateView2.chooserRects[2];
          final int l = g.left + r1.left;
          final int t = g.top + r2.top;
          final int r = g.left + r2.right;
          final int b = g.top + r2.bottom;
          rect = new Rect(l, t, r, b);
        }
      } else {
        rect = null;
      }
        
      final Rect clipRect = (rect == null) ? new Rect() : rect;
      tempRect.set(clipRect);
      // Moves the hole down by the space below the candidate view: the keyboard row, the candidate
      // view's own height and bottomOffset.
      tempRect.offset(0, AppState.screenHeight - AppState.keyWidth -
          candidateView.getHeight() - bottomOffset);
  
      // Clipping with DIFFERENCE leaves the hole untouched by the dim colour; restore below drops
      // that clip so the grid can draw anywhere.
      canvas.clipRect(tempRect, Region.Op.DIFFERENCE);
      canvas.drawColor(0xAA000000);
      canvas.restore();
    }
    
    updateCellRects();
    drawGrid(canvas);
    drawContent(canvas);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent me) {
    // Hit-testing every event, not just release, lets the confirm button draw pressed while a
    // finger is down on it.
    hitTest((int) me.getX(), (int) me.getY());
    
    switch (me.getAction())
    {
      case MotionEvent.ACTION_UP:
        handleAction();
        pressedButton = -1;
        break;
    }
    
    invalidate();
    // Consumes every event so the popup receives the rest of the gesture.
    return true;
  }
  
  /**
   * Ignored while the popup is already showing; outside middle mode parentView must be a
   * CandidateView whose context is an ImeService.
   */
  public final void show(View parentView, int mode) {
    if (popup == null || !popup.isShowing()) {
      
      // Recorded so a confirm can reselect this key if it is still among the cycle keys.
      savedKeymap = KeymapCycle.getActiveKey();

      gridWidth = 0;
      pressedButton = -1;
      middleMode = mode == MODE_MIDDLE;
      status = CONFIRMED;
      loadSelection();
      
      if (mode != MODE_MIDDLE)
        candidateView = (CandidateView) parentView;
      
      if (AppState.isPortrait)
      {
        columns = 3;
        rows = 2;
      }
      else {
        columns = 2;
        rows = 3;
      }
      
      // The popup covers minWidth by the full screen height, anchored bottom-left, so touches and
      // the dim overlay span that whole area.
      popup = new PopupWindow(this, AppState.minWidth, AppState.screenHeight);
      popup.showAtLocation(parentView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
      
      if (!middleMode) {
        final byte kc = KeymapCycle.getActiveKey();
        final int offset = (( ((ImeService)parentView.getContext()).inputState.keyCode != 48) && (kc == 13 || kc == 12)) ? 
            AppState.candidateHeight / 2 : 0;
        
        // Compares the keyboard row height plus the same half-candidate offset that layout uses
        // against the grid height to decide placeAbove.
        if (AppState.isPortrait) {
          if (AppState.keyWidth + offset > 0 + landscapeHeight) 
            placeAbove = false;
          else
            placeAbove = true;
        } else {
          if (AppState.keyWidth + offset > 0 + portraitHeight) 
            placeAbove = false;
          else
            placeAbove = true;
        }
      }
      
      if (!middleMode)
        CandidateView2.inChooser = true;
      
      // Flags the candidate strip so its next draw reflects the chooser; postInvalidate schedules
      // that redraw.
      CandidateView2.chooserDirty = true;
      parentView.postInvalidate();
    }
  }
}
