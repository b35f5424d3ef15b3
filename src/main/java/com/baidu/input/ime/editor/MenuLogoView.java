/*
 * A popup panel of editing and menu icons drawn over the keyboard, with two extra modes: a
 * height-adjust line and a ciku list dialog. loadResource loads the names and icon bitmaps,
 * onInitShow sizes everything from the screen and skin, then computePanelHeight and initIconRects
 * lay the icons out in a grid that onDraw paints. Touches flow from onTouchEvent into
 * onTouchPanel, which tracks the pressed icon through the shared _focusIdx and calls doAction on
 * release. Holding delete or a cursor key posts this view as a Runnable, so run repeats the key.
 * The adjust-height icon switches to line mode, where drags go to setSliderFromY instead.
 */
package com.baidu.input.ime.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.Sprite;
import com.baidu.SkinManager;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.R;

/**
 * Listens for clicks in the ciku dialog and is itself the Runnable posted for press-and-hold
 * repeats; onTouchPanel, run and dismiss all add or remove that same callback on the view's queue.
 */
public final class MenuLogoView extends AbsPopupView implements DialogInterface.OnClickListener, Runnable {
  /**
   * Set once run has fired. A move in onTouchPanel cancels the pending repeat only while this is
   * still false, so a repeat that has started keeps going until release.
   */
  private boolean repeating;
  /**
   * Each click index equals an icon's slot, because loadIconBitmaps fills iconTypes with the
   * identity sequence; values 19 to 25 are alternate images that drawPanel swaps in while
   * altPressed is set.
   */
  public static final byte CLICK_INDEX_SELECT = 0;
  public static final byte CLICK_INDEX_SELECT_ALL = 1;
  public static final byte CLICK_INDEX_DELETE = 2;
  public static final byte CLICK_INDEX_TO_BEGIN = 3;
  public static final byte CLICK_INDEX_UP = 4;
  public static final byte CLICK_INDEX_TO_END = 5;
  public static final byte CLICK_INDEX_CUT = 6;
  public static final byte CLICK_INDEX_COPY = 7;
  public static final byte CLICK_INDEX_PASTE = 8;
  public static final byte CLICK_INDEX_LEFT = 9;
  public static final byte CLICK_INDEX_DOWN = 10;
  public static final byte CLICK_INDEX_RIGHT = 11;
  public static final byte CLICK_INDEX_IM = 12;
  public static final byte CLICK_INDEX_THEME = 13;
  public static final byte CLICK_INDEX_CK = 14;
  public static final byte CLICK_INDEX_NIGHTMODE = 15;
  public static final byte CLICK_INDEX_ADJUSTHEIGHT = 16;
  public static final byte CLICK_INDEX_SETTING = 17;
  public static final byte CLICK_INDEX_SEL_SELECT = 19;
  public static final byte CLICK_INDEX_SEL_UP = 20;
  public static final byte CLICK_INDEX_SEL_LEFT = 21;
  public static final byte CLICK_INDEX_SEL_DOWN = 22;
  public static final byte CLICK_INDEX_SEL_RIGHT = 23;
  public static final byte CLICK_INDEX_SEL_TO_BEGIN = 24;
  public static final byte CLICK_INDEX_SEL_TO_END = 25;
  public static final byte CLICK_INDEX_DAYMODE = 18;
  public static final int SELECT = 12;
  public static final int THEME = 4;
  public static final int NIGHT = 30;
  public static final int UP = 22;
  public static final int DOWN = 24;
  public static final int LEFT = 26;
  public static final int RIGHT = 28;
  public static final int ALL_SELECT = 14;
  public static final int CUT = 18;
  public static final int COPY = 16;
  public static final int PASTE = 20;
  public static final int INPUT_METHOD = 8;
  public static final int CIKU = 6;
  public static final int CURSOR_TO_BEGIN = 32;
  public static final int ADJUST_HEIGHT = 10;
  public static final int SETTING = 2;
  /**
   * When either flag is set, a release outside line mode is not passed to onTouchPanel, so no icon
   * action runs; onInitShow clears both.
   */
  private boolean blockTouch;
  /**
   * Click type per icon slot, indexed the same way as iconBitmaps and rects.
   */
  private byte[] iconTypes;
  private Bitmap[] iconBitmaps;
  /**
   * Decoded lazily on the first multi-page draw and dropped in onReleaseResource, which makes
   * drawToggleIcons decode them again.
   */
  private Bitmap toggleLeftBitmap;
  private Bitmap toggleRightBitmap;
  private Paint iconPaint = new Paint();
  private Paint textPaint = new Paint();
  private Paint dashPaint = new Paint();
  /**
   * Built once by showCikuDialog and reused until closeDialog clears it.
   */
  private AlertDialog cikuDialog;
  private Bitmap handleBitmap;
  /**
   * A band around the drag handle, recomputed on each line-mode draw; a touch down outside it
   * leaves line mode and closes the panel.
   */
  private Rect cancelArea = new Rect();
  private boolean lineMode = false;
  /**
   * Height of the dragged line above the bottom edge of the screen, in pixels, clamped by
   * setSliderFromY.
   */
  private int sliderY;
  private int upperLimit;
  private int lowerLimit;
  private int upperMargin;
  private int lowerMargin;
  /**
   * Vertical gap between the touch-down point and the top of the keyboard area, so the line starts
   * at its resting height wherever the finger lands.
   */
  private int touchOffset;
  /**
   * Stored level for the current orientation, added to the step computed from the drag.
   */
  private int levelOffset;
  /**
   * 0 draws the left toggle image on the left; any other value swaps the two images.
   */
  private int toggleState = 0;
  protected boolean mDrawPanel;
  private static final int darkLineColor = Color.rgb(13, 13, 13);
  private static final int grayLineColor = Color.rgb(103, 103, 103);
  /**
   * Null until the first onDraw, so touches before then skip the dismiss-area check.
   */
  private Rect dismissArea = null;
  private int rowHeight;
  private int rowSpacing;
  private int panelHeight;
  private int extraGap;
  private int labelPadding;
  private int cellHeight = 0;
  private int bottomCellHeight;
  private int cellGapX;
  private int cellGapY = 0;
  private int downX;
  private int downY;
  /**
   * Click type of the icon under the finger at touch down, read by run to pick the repeated key.
   */
  private int pressedType;
  private long downTime;
  private boolean blockTap;

  /**
   * Overrides the base class size fields before any layout or drawing uses them.
   */
  public MenuLogoView(final ImeService is) {
    super(is);
    BAR_HEIGHT = 56;
    CELL_SIZE = 46;
    IMAGE_SIZE = 32;
    FONT_SIZE = 8;
    SIDE_HEIGHT = 15;
    SPLITE_HEIGHT = 4;
  }

  /**
   * In multi-page mode this always gives -1, which doAction and onTouchPanel treat as no icon
   * pressed.
   */
  private int getFocusedIconIndex() {
    return mOnePage ? _focusIdx : -1;
  }

  /**
   * Decodes _countIxon + 7 bitmaps from consecutive resource ids starting at menu_icon_select, so
   * the drawables must have consecutive ids in click-index order. drawPanel indexes this array
   * with CLICK_INDEX_SEL_* values up to 25, so it needs at least 26 entries.
   */
  private void loadIconBitmaps(final int countIconKey) {
    int countIcon = _countIxon + 7;
    iconBitmaps = new Bitmap[countIcon];
    iconTypes = new byte[countIcon];
    for (int i = 0; i < countIcon; i++) {
      iconBitmaps[i] =
      BitmapFactory.decodeResource(is.getResources(), R.drawable.menu_icon_select + i);
      iconTypes[i] = (byte) (CLICK_INDEX_SELECT + i);
    }
  }

  /**
   * Action 1 (up) commits the result and closes the panel. With touchOffset taken at touch down,
   * sliderY works out to keyWidth + candidateHeight + (downY - y). For keyWidth 400,
   * candidateHeight 60 and a finger dragged 30 px up, sliderY is 490 before clamping.
   */
  private void setSliderFromY(final int action, final int x, final int y) {
    // sliderY is measured upward from the bottom edge (screenHeight) and is clamped to the range from
    // lowerLimit + lowerMargin to upperLimit + upperMargin.
    sliderY = AppState.screenHeight - y + touchOffset;
    if (sliderY > upperLimit + upperMargin) {
      sliderY = upperLimit + upperMargin;
    }
    if (sliderY < lowerLimit + lowerMargin) {
      sliderY = lowerLimit + lowerMargin;
    }
    if (action == 1) {
      // maps the dragged height onto one of nine height levels
      final int step = (sliderY - AppState.candidateHeight - AppState.keyWidth) / ((upperLimit - lowerLimit) / 9) + levelOffset;
      // The step counts from the resting height, so a release without movement gives levelOffset
      // and keeps the stored level. Java division truncates toward zero, so a downward drag
      // shorter than one step also gives 0. For example, a range of 90 makes each step 10 px; a 25
      // px rise gives 2, and with levelOffset 1 the level is 3, clamped to 0..8.
      int level = (step > 8) ? 8 : step;
      if (level < 0) {
        level = 0;
      }
      int usage;
      if (AppState.isPortrait) {
        usage = 30;
      }
      else {
        usage = 31;
      }
      // The level goes to key 30 or 31 by orientation, the same keys onInitShow reads back into
      // levelOffset.
      AppState.usageStore.setByte(usage, level);
      // The keyboard layout is changed before the panel closes, so dismiss sees the new layout
      // state.
      is.changeKeyboardLayout(level);
      this.dismiss();
    }
  }

  /**
   * The line is drawn opaque red (0xFFFF0000) while sliderY sits on either clamp bound and green
   * (0xFF00FF00) otherwise, which marks when the drag has reached a limit.
   */
  private final void drawLineIndicator(final Canvas canvas) {
    if (sliderY == upperLimit + upperMargin || sliderY == lowerLimit + lowerMargin) {
      dashPaint.setColor(-65536);
    }
    else {
      dashPaint.setColor(-16711936);
    }
    iconPaint.setAlpha(255);
    // Converts the upward height back to a y position in the view, shifted by the bar height and 2
    // px.
    final int baseline = AppState.screenHeight - sliderY - barH - 2;
    if (lineMode) {
      canvas.drawLine(0.0f, (float)baseline, (float)AppState.minWidth, (float)baseline, dashPaint);
      final int imgLeft = AppState.minWidth / 2 - handleBitmap.getWidth() / 2;
      final int imgRight = imgLeft + handleBitmap.getWidth();
      final int imgTop = baseline - handleBitmap.getHeight() / 2;
      final int imgBottom = imgTop + handleBitmap.getHeight();
      canvas.drawBitmap(handleBitmap, (float)imgLeft, (float)imgTop, null);
      // The cancel band spans the full width and reaches two handle heights above and below the
      // handle, so a touch down anywhere near the handle keeps line mode.
      cancelArea.set(0, imgTop - (handleBitmap.getHeight() << 1), (int)AppState.minWidth, imgBottom + (handleBitmap.getHeight() << 1));
    }
  }

  /**
   * Draws only in multi-page mode. The pair is centred vertically in the space above the first
   * icon, shifted by offset, with the two images placed 6 * densityScale to either side of centre;
   * toggleState picks which image sits on the left.
   */
  private void drawToggleIcons(final Canvas canvas, final int offset) {
    if (!mOnePage) {
      if (toggleLeftBitmap == null) {
        toggleLeftBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.img_select_toggle_left);
        toggleRightBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.img_select_toggle_right);
      }
      final int centreX = panelarea.centerX() - toggleLeftBitmap.getWidth() / 2;
      final int toggleY = (rects[CLICK_INDEX_SELECT].top - toggleLeftBitmap.getHeight()) / 2 + offset;
      if (toggleState == 0) {
        canvas.drawBitmap(toggleLeftBitmap, centreX - 6.0f * AppState.densityScale, (float)toggleY, null);
        canvas.drawBitmap(toggleRightBitmap, centreX + 6.0f * AppState.densityScale, (float)toggleY, null);
      }
      else {
        canvas.drawBitmap(toggleRightBitmap, centreX - 6.0f * AppState.densityScale, (float)toggleY, null);
        canvas.drawBitmap(toggleLeftBitmap, centreX + 6.0f * AppState.densityScale, (float)toggleY, null);
      }
    }
  }

  /**
   * CELL_SIZE is 46 from the constructor, so a finger more than 46 px from the down point on
   * either axis counts as moved off the icon.
   */
  private boolean isMovedBeyondSlop(final int x, final int y) {
    return Math.abs(this.downX - x) > CELL_SIZE || Math.abs(this.downY - y) > CELL_SIZE;
  }

  /**
   * Dropping the reference makes the next showCikuDialog build a fresh dialog.
   */
  public final void closeDialog() {
    if (this.cikuDialog != null) {
      this.cikuDialog.dismiss();
      this.cikuDialog = null;
    }
  }

  /**
   * With panelWidth 244 this gives 2 * 50 + 50 + 8 = 158. Both orientations use six items per row
   * and a single page; mShowDown is true only when the height is strictly less than
   * availableHeight.
   */
  @Override
  public int computePanelHeight(final int availableHeight) {
    final int height = 2 * this.rowHeight + this.panelHeight + this.rowSpacing;
    if (!AppState.isPortrait) {
      final int fittingItems = (int)((AppState.minWidth - 4.0f * AppState.densityScale) / this.rowHeight);
      this.mItemNumPerRow = 6;
      if (height < availableHeight) {
        this.mOnePage = true;
        this.mShowDown = true;
      }
      else {
        this.mOnePage = true;
        this.mShowDown = false;
      }
    }
    else {
      this.mItemNumPerRow = 6;
      if (height < availableHeight) {
        this.mOnePage = true;
        this.mShowDown = true;
      }
      else {
        this.mOnePage = true;
        this.mShowDown = false;
      }
    }
    return height;
  }

  @Override
  public final void dismiss() {
    removeCallbacks(this);
    super.dismiss();
    if (is.keyState.layer == 1 && AppState.usageStore.isFlagSet(2006) && CandidateView2.chooserRects != null) {
      final Rect logoRect = is.candidateView.candler.getChooserRect();
      if (logoRect == null) {
        return;
      }
      if (AppState.displayRect == null) {
        AppState.displayRect = new Rect();
      }
      Rect rect = CandidateView2.chooserRects[1];
      if (KeymapCycle.getIndex() == 1) {
        rect = CandidateView2.chooserRects[2];
      }
      final int offsetX = logoRect.left;
      final int offsetY = logoRect.top;
      AppState.displayRect.set(rect.left + offsetX, rect.top + offsetY, rect.right + offsetX, rect.bottom + offsetY);
      is.keyState.layer = 0;
      is.keymapController.onUpdate();
    }
  }

  @Override
  public void doAction() {
    if (_focusIdx >= 0) {
      final int focusedIconIndex = getFocusedIconIndex();
      // Only happens in multi-page mode, where no icon action is taken.
      if (focusedIconIndex == -1) {
        return;
      }
      final byte iconType = iconTypes[focusedIconIndex];
      is.keyState.layer = 0;
      switch (iconType) {
        case CLICK_INDEX_SELECT: {
          AppState.usageStore.incrementShort(316);
          eventHandler.onFunctionKey(61);
          break;
        }
        case CLICK_INDEX_SELECT_ALL: {
          AppState.usageStore.incrementShort(318);
          eventHandler.onFunctionKey(47);
          break;
        }
        case CLICK_INDEX_DELETE: {
          eventHandler.onFunctionKey(36);
          break;
        }
        case CLICK_INDEX_TO_BEGIN: {
          eventHandler.onFunctionKey(42);
          break;
        }
        case CLICK_INDEX_UP: {
          AppState.usageStore.incrementShort(326);
          eventHandler.onFunctionKey(49);
          break;
        }
        case CLICK_INDEX_TO_END: {
          eventHandler.onFunctionKey(43);
          break;
        }
        case CLICK_INDEX_CUT: {
          AppState.usageStore.incrementShort(322);
          eventHandler.onFunctionKey(44);
          break;
        }
        case CLICK_INDEX_COPY: {
          AppState.usageStore.incrementShort(320);
          eventHandler.onFunctionKey(45);
          break;
        }
        case CLICK_INDEX_PASTE: {
          AppState.usageStore.incrementShort(324);
          eventHandler.onFunctionKey(46);
          this.dismiss();
          break;
        }
        case CLICK_INDEX_LEFT: {
          AppState.usageStore.incrementShort(330);
          eventHandler.onFunctionKey(51);
          break;
        }
        case CLICK_INDEX_DOWN: {
          AppState.usageStore.incrementShort(328);
          eventHandler.onFunctionKey(50);
          break;
        }
        case CLICK_INDEX_RIGHT: {
          AppState.usageStore.incrementShort(332);
          eventHandler.onFunctionKey(52);
          break;
        }
        case CLICK_INDEX_IM: {
          AppState.usageStore.incrementShort(312);
          // dismiss runs first because it may rewrite AppState.displayRect, whose right edge is
          // read just below.
          this.dismiss();
          final int keyCount = KeymapCycle.getKeyCount();
          if (CandidateView2.chooserRects == null) {
            AppState.displayRect.set(0, 0, 0, 0);
          }
          else {
            // Rect.offset changes a copy of the entry stored in chooserRects, not the entry itself,
            // before windowRect takes its value.
            final Rect rect = new Rect(CandidateView2.chooserRects[keyCount]);
            rect.offset(AppState.displayRect.right, 0);
            AppState.displayRect.set(rect);
          }
          // The chooser is shown after displayRect has been positioned, so it appears at that
          // spot.
          is.candidateView.ch.show(is.candidateView, 0);
          break;
        }
        case CLICK_INDEX_THEME: {
          DeviceInfo.initDirectories(this.getContext());
          // The theme target opens only while AppState.isSdCardMounted; otherwise the panel stays open.
          if (AppState.isSdCardMounted) {
            AppState.usageStore.incrementShort(308);
            ActivityLauncher.launchTarget(this.getContext(), (byte)9, "0");
            this.dismiss();
            break;
          }
          break;
        }
        case CLICK_INDEX_CK: {
          AppState.usageStore.incrementShort(310);
          this.dismiss();
          // The panel closes before the dialog opens, so the dialog is not covered by the panel.
          this.showCikuDialog();
          break;
        }
        case CLICK_INDEX_NIGHTMODE: {
          AppState.usageStore.incrementShort(334);
          this.dismiss();
          is.toggleDisplayMode();
          break;
        }
        case CLICK_INDEX_ADJUSTHEIGHT: {
          AppState.usageStore.incrementShort(314);
          // The panel stops drawing while line mode is on: onDraw shades the keyboard band and
          // draws the dashed line, and onTouchEvent sends drags to setSliderFromY.
          this.lineMode = true;
          this.mDrawPanel = false;
          this.invalidate();
          break;
        }
        case CLICK_INDEX_SETTING: {
          AppState.usageStore.incrementShort(306);
          ActivityLauncher.launchTarget(this.getContext(), (byte)2, null);
          this.dismiss();
          break;
        }
      }
      this._focusIdx = -1;
    }
  }

  /**
   * Icons are drawn at alpha 204 when hasFeature is set, else 255, and only in one-page mode. The
   * focused cell's highlight grows by cellGapY / 2 vertically and 1.5 * cellGapY horizontally;
   * with cellGapY 6 that is 3 px up and down and 9 px on each side.
   */
  public void drawPanel(final Canvas canvas, final int offsetY) {
    if (ImeSettings.hasFeature) {
      this.iconPaint.setAlpha(204);
    }
    else {
      this.iconPaint.setAlpha(255);
    }
    String s = null;
    if (this.mOnePage) {
      for (int i = 0; i < this._countIxon - 1; ++i) {
        if (i == this._focusIdx) {
          final Rect bounds = new Rect(this.rects[i].left, this.rects[i].top + offsetY, this.rects[i].right, this.rects[i].bottom + offsetY);
          bounds.top -= this.cellGapY >> 1;
          bounds.bottom += this.cellGapY >> 1;
          bounds.left -= this.cellGapY * 3 >> 1;
          bounds.right += this.cellGapY * 3 >> 1;
          this.mLogoItemPressed.draw(canvas, bounds);
        }
        int iconIndex = i;
        // When hasFeature is set, the night-mode cell shows the image and name of the last named
        // slot instead. That slot never gets a cell of its own, because the loop stops at
        // _countIxon - 1.
        if (this.iconTypes[i] == 15 && ImeSettings.hasFeature) {
          iconIndex = this._countIxon - 1;
        }
        s = null;
        // The label is left out when the names array is shorter than the index or the entry is
        // empty.
        if (this.names != null && this.names.length > iconIndex && this.names[iconIndex].length() > 0) {
          s = this.names[iconIndex];
        }
        // The left edge comes from the icon chosen before the alt substitution below, so alternate
        // cursor images reuse the normal image's width; the select image is centred separately.
        final int iconLeft = this.rects[i].centerX() - (this.iconBitmaps[iconIndex].getWidth() >> 1);
        // Only the first three rows are drawn, 18 cells with six per row.
        if (i < this.mItemNumPerRow * 3) {
          // while selecting, the cursor keys show their selecting icons
          if (is.keymapController.altPressed) {
            switch (this.iconTypes[i]) {
              case CLICK_INDEX_SELECT: {
                iconIndex = CLICK_INDEX_SEL_SELECT;
                break;
              }
              case CLICK_INDEX_LEFT: {
                iconIndex = CLICK_INDEX_SEL_LEFT;
                break;
              }
              case CLICK_INDEX_UP: {
                iconIndex = CLICK_INDEX_SEL_UP;
                break;
              }
              case CLICK_INDEX_RIGHT: {
                iconIndex = CLICK_INDEX_SEL_RIGHT;
                break;
              }
              case CLICK_INDEX_DOWN: {
                iconIndex = CLICK_INDEX_SEL_DOWN;
                break;
              }
              case CLICK_INDEX_TO_BEGIN: {
                iconIndex = CLICK_INDEX_SEL_TO_BEGIN;
                break;
              }
              case CLICK_INDEX_TO_END: {
                iconIndex = CLICK_INDEX_SEL_TO_END;
                break;
              }
            }
          }
          if (is.keymapController.altPressed && this.iconTypes[i] == CLICK_INDEX_SELECT) {
            final int left = this.rects[i].centerX() - (this.iconBitmaps[CLICK_INDEX_SEL_SELECT].getWidth() >> 1);
            // Centres the image vertically in the part of the cell above the label, leaving
            // labelPadding plus the font size below it.
            final int top = this.rects[i].top + offsetY + (this.rects[i].height() - this.labelPadding - _fontSize - this.iconBitmaps[CLICK_INDEX_SEL_SELECT].getHeight()) / 2;
            canvas.drawBitmap(this.iconBitmaps[CLICK_INDEX_SEL_SELECT], (float)left, (float)top, this.iconPaint);
          }
          else {
            final int top = this.rects[i].top + offsetY + (this.rects[i].height() - this.labelPadding - _fontSize - this.iconBitmaps[iconIndex].getHeight()) / 2;
            canvas.drawBitmap(this.iconBitmaps[iconIndex], (float)iconLeft, (float)top, this.iconPaint);
          }
          if (s != null && s.length() > 0) {
            // textPaint is centre-aligned, so the label is centred on the cell, with its baseline
            // AppState.spacing above the cell bottom.
            canvas.drawText(s, (float)this.rects[i].centerX(), (float)(this.rects[i].bottom + offsetY - AppState.spacing), this.textPaint);
          }
        }
      }
      // Separator at two row heights: dark lines at offsets -1 and 0 and a gray line at +1, each
      // at alpha 178 and inset 2 * densityScale from the panel edges; the icon alpha is then
      // restored for later draws.
      this.iconPaint.setStrokeWidth(0.0f);
      this.iconPaint.setColor(darkLineColor);
      this.iconPaint.setAlpha(178);
      canvas.drawLine(this.panelarea.left + 2.0f * AppState.densityScale, (float)(this.rowHeight * 2 + offsetY - 1), this.panelarea.right - 2.0f * AppState.densityScale, (float)(this.rowHeight * 2 + offsetY - 1), this.iconPaint);
      canvas.drawLine(this.panelarea.left + 2.0f * AppState.densityScale, (float)(this.rowHeight * 2 + offsetY), this.panelarea.right - 2.0f * AppState.densityScale, (float)(this.rowHeight * 2 + offsetY), this.iconPaint);
      this.iconPaint.setColor(grayLineColor);
      this.iconPaint.setAlpha(178);
      canvas.drawLine(this.panelarea.left + 2.0f * AppState.densityScale, (float)(this.rowHeight * 2 + offsetY + 1), this.panelarea.right - 2.0f * AppState.densityScale, (float)(this.rowHeight * 2 + offsetY + 1), this.iconPaint);
      if (ImeSettings.hasFeature) {
        this.iconPaint.setAlpha(204);
      }
      else {
        this.iconPaint.setAlpha(255);
      }
    }
  }

  @Override
  public void findPressIcon(final int x, final int y) {
    this._focusIdx = -1;
    // Icon rects hold x in view coordinates but y relative to the panel top, so only y is shifted.
    final int localY = y - this.panelarea.top;
    final int radius = (int)(12.0f * AppState.densityScale);
    final Rect rect = new Rect();
    final Rect bestRect = new Rect();
    rect.set(x - radius, localY - radius, x + radius, localY + radius);
    if (this.mOnePage) {
      // picks the icon that overlaps the touch area the most
      for (int i = 0; i < this._countIxon - 1; ++i) {
        if (rect.intersect(this.rects[i])) {
          if (rect.width() * rect.height() > bestRect.width() * bestRect.height()) {
            this._focusIdx = i;
            bestRect.set(rect);
          }
          rect.set(x - radius, localY - radius, x + radius, localY + radius);
        }
      }
    }
    else {
      this._focusIdx = -1;
    }
  }

  @Override
  public void initIconRects() {
    this.cellGapX = (int)((AppState.minWidth - 4.0f * AppState.densityScale - this.mItemNumPerRow * this.cellHeight) / (this.mItemNumPerRow + 1));
    int top;
    int bottom;
    if (this.mOnePage) {
      this.rects = new Rect[this._countIxon - 1];
      this.cellGapY = (this.rowHeight - this.cellHeight) / 3;
      top = this.cellGapY * 2;
      bottom = top + this.cellHeight;
    }
    else {
      this.rects = new Rect[this.mItemNumPerRow * 2];
      this.cellGapY = (this.rowHeight - this.cellHeight) / 3;
      top = this.cellGapY * 2 + this.extraGap;
      bottom = top + this.cellHeight;
    }
    int left = this.panelarea.left + this.cellGapX;
    for (int i = 0; i < this.rects.length; ++i) {
      final int right = left + this.cellHeight;
      this.rects[i] = new Rect(left, top, right, bottom);
      left = right + this.cellGapX;
      if (this.mOnePage) {
        // Cells 12 to 17, the third row in one-page mode, are made 5 * densityScale taller.
        if (i >= 12 && i <= 17) {
          final Rect rect = this.rects[i];
          rect.bottom += (int)(5.0f * AppState.densityScale);
        }
        if (i == this.mItemNumPerRow - 1) {
          left = this.panelarea.left + this.cellGapX;
          // Moves to the second row: one row height down, less one vertical gap.
          top = top + this.rowHeight - this.cellGapY;
          bottom = top + this.cellHeight;
        }
        else if (i == this.mItemNumPerRow * 2 - 1) {
          left = this.panelarea.left + this.cellGapX;
          // Moves to the third row: bottomCellHeight-tall cells centred in panelHeight, below the
          // first two rows.
          top = 2 * this.rowHeight + (this.panelHeight - this.bottomCellHeight) / 2;
          bottom = top + this.bottomCellHeight;
        }
      }
      else if (i == this.mItemNumPerRow - 1) {
        left = this.panelarea.left + this.cellGapX;
        // Multi-page mode has two rows, the second one centred in panelHeight below the first
        // row's gap, both shifted by extraGap.
        top = this.rowHeight + this.cellGapY + this.extraGap + (this.panelHeight - this.bottomCellHeight) / 2;
        bottom = top + this.bottomCellHeight;
      }
    }
  }

  @Override
  public void loadResource() {
    this.handleBitmap = BitmapFactory.decodeResource(is.getResources(), R.drawable.img_handle);
    this.names = is.getResources().getStringArray(R.array.cand_menulogo_item_names);
    this._countIxon = this.names.length;
    this.loadIconBitmaps(this._countIxon);
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int which) {
    AppState.cikuDialogClicked = true;
    switch (which) {
      case 0: {
        ActivityLauncher.launchTarget(this.getContext(), (byte)1, null);
        dialogInterface.dismiss();
        break;
      }
      case 1: {
        ActivityLauncher.launchTarget(this.getContext(), (byte)12, null);
        dialogInterface.dismiss();
        break;
      }
      case 2: {
        ActivityLauncher.launchTarget(this.getContext(), (byte)13, null);
        dialogInterface.dismiss();
        break;
      }
      case 3: {
        ActivityLauncher.launchTarget(this.getContext(), (byte)14, null);
        dialogInterface.dismiss();
        break;
      }
      case 4: {
        ActivityLauncher.launchTarget(this.getContext(), (byte)15, null);
        dialogInterface.dismiss();
        break;
      }
    }
  }

  @Override
  protected final void onDraw(final Canvas canvas) {
    if (this.mNormalLogoBack != null) {
      if (this.mDrawPanel) {
        final Rect drawArrow = this.drawArrow(canvas);
        this.drawToggleIcons(canvas, drawArrow.top);
        this.drawPanel(canvas, drawArrow.top);
      }
      if (!this.mDrawPanel) {
        canvas.save();
        canvas.clipRect(0, AppState.screenHeight - AppState.keyWidth - AppState.candidateHeight - barH, AppState.minWidth, AppState.screenHeight);
        // Fills the bottom band covering the keyboard, candidate row and bar with translucent
        // black (0x78000000).
        canvas.drawColor(2013265920);
        canvas.restore();
      }
      if (this.lineMode) {
        this.drawLineIndicator(canvas);
      }
      (this.dismissArea = new Rect()).top = AppState.displayRect.top + (AppState.screenHeight - AppState.keyWidth - barH - AppState.candidateHeight);
      this.dismissArea.bottom = this.dismissArea.top + AppState.displayRect.height();
      this.dismissArea.left = AppState.displayRect.left;
      this.dismissArea.right = AppState.displayRect.right;
    }
  }

  @Override
  public void onInitShow() {
    this.panelarea.left = (int)(2.0f * AppState.densityScale);
    this.panelarea.right = AppState.screenWidth - this.panelarea.left;
    final int panelWidth = (int)((Math.min(AppState.screenHeight, AppState.minWidth) - 4.0f * AppState.densityScale) * 244.0f / 474.0f);
    this.rowHeight = panelWidth * 50 / 244;
    this.panelHeight = panelWidth * 50 / 244;
    this.rowSpacing = panelWidth * 8 / 244;
    this.extraGap = (int)(10.0f * AppState.densityScale);
    this.labelPadding = (int)(3.0f * AppState.densityScale);
    // Cell heights come from icon bitmaps 7 and 16, so loadResource must run first.
    this.cellHeight = this.labelPadding + _fontSize + this.iconBitmaps[7].getHeight();
    this.bottomCellHeight = this.labelPadding + _fontSize + this.iconBitmaps[16].getHeight();
    this.blockTouch = false;
    this.blockTap = false;
    this.lineMode = false;
    this.mDrawPanel = true;
    final byte mapIndex = is.softKeyboardView.nowMap.getKeyboardType();
    // The drag range spans 0.91 to 1.25 of the current keyboard type's section height at the last
    // skin scale; the margins apply the same factors to the candidate row height.
    this.upperLimit = Math.round(SkinManager.sectionHeights[mapIndex] * SkinManager.lastScale * 1.25f);
    this.lowerLimit = Math.round(SkinManager.sectionHeights[mapIndex] * SkinManager.lastScale * 0.91f);
    final int rowUnits = (int)(AppState.candidateHeight / SkinManager.maxScale);
    this.upperMargin = Math.round(rowUnits * SkinManager.lastScale * 1.25f);
    this.lowerMargin = Math.round(rowUnits * SkinManager.lastScale * 0.91f);
    // The resting height of the line, the top of the keyboard and candidate area, which is where
    // the step in setSliderFromY is 0.
    this.sliderY = AppState.keyWidth + AppState.candidateHeight;
    this.dashPaint.setStyle(Paint.Style.STROKE);
    // Dashes 8 px on and 8 px off, with a phase of 1.
    this.dashPaint.setPathEffect(new DashPathEffect(new float[] { 8.0f, 8.0f, 8.0f, 8.0f }, 1.0f));
    this.dashPaint.setStrokeWidth(2.0f);
    if (AppState.isPortrait) {
      this.levelOffset = AppState.usageStore.getByte(30);
    }
    else {
      this.levelOffset = AppState.usageStore.getByte(31);
    }
    int color;
    if (ImeSettings.hasFeature) {
      color = Sprite.darkenColor(-1);
    }
    else {
      // -1 is opaque white; it is darkened through Sprite when hasFeature is set.
      color = -1;
    }
    this.textPaint.setColor(color);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTextSize(_fontSize);
    this.textPaint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public final void onReleaseResource() {
    this.iconBitmaps = null;
    this.toggleLeftBitmap = null;
    this.toggleRightBitmap = null;
    this.handleBitmap = null;
    this.iconTypes = null;
  }

  @Override
  public final boolean onTouchEvent(final MotionEvent motionEvent) {
    boolean handled = true;
    if (this.mIsReady) {
      final int x = (int)motionEvent.getX();
      final int y = (int)motionEvent.getY();
      final int action = motionEvent.getAction();
      if (!this.lineMode && this.dismissArea != null && this.dismissArea.contains(x, y)) {
        this.dismiss();
        handled = false;
      }
      else {
        // Shifts y by the bar height into the frame that the panel and the slider use.
        final int panelY = y + barH;
        if (!this.lineMode && action == 1) {
          final int margin = (int)(20.0f * AppState.densityScale);
          // A release above the panel, or more than 20 * densityScale below it, closes the panel
          // and skips any icon action.
          if (panelY < this.panelarea.top || panelY > margin + this.panelarea.bottom) {
            this.dismiss();
            return false;
          }
        }
        switch (action) {
          default: {
            if (this.lineMode) {
              this.setSliderFromY(action, x, panelY);
            }
            else {
              this.onTouchPanel(action, x, panelY);
            }
            break;
          }
          case 0: {
            // Stored on every down, so a drag after line mode starts measures from this touch.
            this.touchOffset = panelY - (AppState.screenHeight - AppState.keyWidth - AppState.candidateHeight);
            this.onTouchPanel(action, x, panelY);
            // A down in line mode still runs onTouchPanel, which only clears focus and cancels
            // repeats, before the cancel-band check.
            if (this.lineMode && !this.cancelArea.contains(x, panelY)) {
              this.lineMode = false;
              this.dismiss();
              break;
            }
            break;
          }
          case 1: {
            if (this.lineMode) {
              // setSliderFromY stores the level and closes the panel before line mode is cleared.
              this.setSliderFromY(action, x, panelY);
              this.lineMode = false;
              break;
            }
            if (!this.blockTouch && !this.blockTap) {
              this.onTouchPanel(action, x, panelY);
              break;
            }
            break;
          }
        }
        // Redraws after every handled event so the highlight and the line follow the finger.
        this.invalidate();
      }
    }
    return handled;
  }

  public void onTouchPanel(final int action, final int x, final int y) {
    // Focus is cleared on every event and then recomputed, so the highlight follows the finger and
    // disappears once it leaves the panel.
    this._focusIdx = -1;
    switch (action) {
      case 0: {
        this.repeating = false;
        this.removeCallbacks(this);
        this.downX = x;
        this.downY = y;
        this.downTime = System.currentTimeMillis();
        if (this.panelarea.contains(x, y)) {
          this.findPressIcon(x, y);
          this.pressedType = this.getFocusedIconIndex();
          if (this.pressedType >= 0) {
            this.pressedType = this.iconTypes[this.pressedType];
            // delete and the cursor keys repeat while held
            if (9 == this.pressedType || 10 == this.pressedType || this.pressedType == 11 || this.pressedType == 4 || this.pressedType == 2) {
              // The first repeat fires after 500 ms; run then reposts itself every 200 ms.
              this.postDelayed((Runnable)this, 500L);
            }
          }
        }
        break;
      }
      case 1: {
        this.removeCallbacks((Runnable)this);
        if (this.panelarea.contains(x, y)) {
          // Past the slop, focus stays -1, so doAction below does nothing.
          if (!this.isMovedBeyondSlop(x, y)) {
            this.findPressIcon(x, y);
          }
          // a quick horizontal swipe closes the panel instead of clicking
          if (System.currentTimeMillis() - this.downTime < 500L) {
            // With minWidth 480, a swipe of more than 120 px within 500 ms closes the panel. The
            // method returns even in multi-page mode, with no action.
            if (x - this.downX > AppState.minWidth / 4) {
              if (this.mOnePage) {
                this.dismiss();
              }
              return;
            }
            if (this.downX - x > AppState.minWidth / 4) {
              if (this.mOnePage) {
                this.dismiss();
              }
              return;
            }
          }
          this.doAction();
          break;
        }
        break;
      }
      case 2: {
        // Once repeating, the key keeps repeating until release, however far the finger moves.
        if ((Math.abs(x - this.downX) > AppState.cornerRadius || Math.abs(y - this.downY) > AppState.cornerRadius) && !this.repeating) {
          this.removeCallbacks((Runnable)this);
        }
        if (this.panelarea.contains(x, y) && !this.isMovedBeyondSlop(x, y)) {
          this.findPressIcon(x, y);
          break;
        }
        break;
      }
    }
  }

  @Override
  public final void run() {
    if (this.eventHandler != null) {
      this.repeating = true;
      switch (this.pressedType) {
        case 2: {
          this.eventHandler.onFunctionKey(36);
          break;
        }
        case 9: {
          this.eventHandler.onFunctionKey(51);
          break;
        }
        case 10: {
          this.eventHandler.onFunctionKey(50);
          break;
        }
        case 11: {
          this.eventHandler.onFunctionKey(52);
          break;
        }
        case 4: {
          this.eventHandler.onFunctionKey(49);
          break;
        }
      }
      this.postDelayed((Runnable)this, 200L);
    }
  }

  /**
   * The dialog is built once with this view as its item listener and attached through
   * eventHandler; later calls only show it again.
   */
  protected void showCikuDialog() {
    if (this.cikuDialog == null) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
      builder.setTitle((CharSequence)this.getContext().getString(R.string.ime_ime_short_name_cand_logo));
      builder.setItems(R.array.cand_menu_ciku_item_titles, (DialogInterface.OnClickListener)this);
      this.eventHandler.attachDialog(this.cikuDialog = builder.create());
    }
    this.cikuDialog.show();
  }

}
