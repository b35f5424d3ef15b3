/*
 * Abstract base for a candidate bar that lays out candidate strings, paints them and the theme's
 * side slots, and animates page changes. A subclass's layoutCandidates calls layoutItem once per
 * candidate, and each call writes five ints into layoutData. drawItems later reads those ints back
 * to paint each item, usually into a cached bitmap that draw copies to the screen. Static fields
 * hold the collaborators set by bindService, the offscreen bitmaps, the animation counters and the
 * redraw flags, so every instance shares them. Calls run in this order: bindService, then setSkin,
 * then beginLayout to build slot rects and bitmaps, then refresh. After that, draw runs each frame
 * and tickAnimation advances the frame counters.
 */
package com.baidu.input.ime.cand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.KeyboardConfig;
import com.baidu.SkinBitmap;
import com.baidu.SkinManager;
import com.baidu.Sprite;
import com.baidu.SpriteConfig;
import com.baidu.input.ime.CompositionEngine;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.KeyHandler;
import com.baidu.input.ime.SuggestionState;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.pref.CandWordSizePref;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.padinput.ImeApplication;
import com.baidu.padinput.ImeService;

public abstract class CandidateView2 {
  /**
   * Icons shared by all instances. contactIcon is added to contact items (and to items with index
   * -10), typeIcon to items of type 101, and unavailableIcon replaces items that are not
   * available; layoutItem counts their widths and drawItems paints them.
   */
  public static Bitmap contactIcon;
  /**
   * beginLayout copies pendingAnimMode into animMode only in portrait, and always clears it. In
   * draw, animMode 0 copies the cached bitmap, -1 and 1 slide a new page over the old one, and 2
   * reveals new items from the left.
   */
  public static int pendingAnimMode = 0;
  public static int animMode = 0;
  public static Bitmap typeIcon;
  public static Bitmap unavailableIcon;

  /**
   * inChooser picks the chooser keymap over the cycle keymap for the next rebuild, and
   * drawChooserLayer clears it after every chooser draw. chooserDirty forces that rebuild, and
   * needsRedraw forces candBitmap to be repainted on the next mode-0 draw.
   */
  public static boolean inChooser = false;
  public static boolean chooserDirty = false;
  protected static boolean needsRedraw = false;

  /**
   * Cells of the chooser strip, in chooser-bitmap coordinates with 0 at the slot's left edge. Cell
   * 0 holds the left arrow, the last cell the right arrow, and cells 1 and 2 the key labels.
   */
  public static Rect[] chooserRects;

  /**
   * Offscreen bitmaps sized to the chooser slot and to contentRect. beginLayout reallocates them
   * only when that size changes.
   */
  private static Bitmap chooserBitmap;
  private static Canvas chooserCanvas;
  private static Bitmap candBitmap;
  private static Canvas candCanvas;

  /**
   * slideOffset is the pixel offset that draw consumes during animations. The three frame counters
   * are counted down by tickAnimation. drawItems records lastItemRight and typeIconRight, and the
   * swipe reveal uses them as its start and its end.
   */
  private static int slideOffset = 0;
  private static int hideFrames = 0;
  private static int slideFrames = 0;
  private static int fadeFrames = 0;
  private static int lastItemRight = 0;
  private static int typeIconRight = 0;

  /**
   * beginLayout loads these once from the skin samples. flippedArrowIcon is created at the same
   * moment as arrowIcon, as a copy rotated 180 degrees.
   */
  private static Bitmap leftArrowIcon;
  private static Bitmap rightArrowIcon;
  private static Bitmap arrowIcon;
  private static Bitmap flippedArrowIcon;
  /**
   * Set by bindService and shared by every instance; draw reads inputPanel and drawChooserKeys
   * reads imeService, so bindService must run first.
   */
  protected static CompositionEngine candData;
  protected static SuggestionState inputPanel;
  protected static ImeService imeService;
  protected static KeyHandler imeKeyboard;
  public boolean selectPending;
  /**
   * Action code left by the remember/restore methods; 0 means nothing pending.
   */
  protected byte pendingAction;
  public boolean showIndexNumbers;
  public boolean flipArrow = false;
  /**
   * Index of the focused theme slot, counted from 1; 0 means no slot is focused.
   */
  protected short focusIndex;
  public boolean chooserEnabled;
  public boolean hasSpecialItem;
  protected int specialIndex;
  /**
   * Index of the slot that holds the chooser strip; 0 means the theme has none, and chooserEnabled
   * then stays false.
   */
  protected short chooserSlot;
  /**
   * Cell of chooserRects last hit by selectChooserAt; -1 means none.
   */
  protected int chooserSelection;
  protected int touchTime;
  /**
   * Start x of the item that layoutItem squeezed into mode 5. selectAtX accepts taps left of it
   * even during the swipe guard.
   */
  protected int limitLeft;
  protected Paint paint = new Paint();
  protected Rect contentRect = new Rect();
  public Rect viewRect = new Rect();
  protected Rect scrollRect = new Rect();
  /**
   * Up to 11 candidates; only the first itemCount are read, and drawItems skips entries that are
   * not occupied.
   */
  public CoreString[] candidates = new CoreString[11];
  // Per laid-out item: start x, end x, text width, draw mode, text offset.
  protected int[] layoutData = new int[50];
  /**
   * Number of items laid out. layoutItem increments it only for items it accepts, and refresh and
   * resetState(true) set it back to zero.
   */
  public int itemCount;
  /**
   * When false, draw paints neither the theme slots nor the chooser.
   */
  protected boolean drawSlots = true;
  public Rect tempRect;

  /**
   * Width of "..." at the text sprite's size, measured in beginLayout; layoutItem adds it to the
   * width of a mode-3 item.
   */
  private byte ellipsisWidth;
  /**
   * Number of theme slots. slotRects and slotEnabled are indexed 1..candCount and index 0 is never
   * filled.
   */
  private int candCount;
  private Rect[] slotRects;
  private short pressedIndex;
  private boolean[] slotEnabled;
  /**
   * extraSlotAlt makes the extra slot draw as focused after showExtraPanel; extraIndex is the slot
   * whose group code marks it as the extra panel, 0 if there is none.
   */
  private int extraSlotAlt;
  private int extraIndex;
  /**
   * True when there is nothing before or after the shown items. handleKeyEvent returns 0 at those
   * edges, and drawCursor is hidden while atBottom holds.
   */
  public boolean atTop;
  public boolean atBottom;
  public KeyboardConfig themeInfo;
  public boolean hasScrollBar;
  /**
   * hoverIndex and pressedIndex store the focus and selection recorded by rememberFocus and
   * rememberSelection, which the restore methods compare against.
   */
  private short hoverIndex;
  public Sprite mainBackground;
  protected short textSize;
  protected short itemPadding;
  /**
   * Index of the selected candidate, or -1 when none is selected.
   */
  public short selectedIndex;
  protected int selectedTextColor;
  protected int textColor;
  protected int highlightColor;
  /**
   * When set with press feedback on, drawCursor paints the scroll area in its pressed state.
   */
  protected boolean highlighted;
  private Sprite highlightDrawable;
  /**
   * When set, layoutItem shortens long limitable text to seven characters plus an ellipsis.
   */
  private boolean limitLongText;

  public CandidateView2() {
    chooserDirty = false;
    needsRedraw = false;
    tempRect = new Rect();
  }

  /**
   * Paints every occupied candidate at (offsetX, offsetY). Each item reads start x, end x, text
   * width, draw mode and text offset from its five-int group in layoutData, then draws the
   * background sprite, the selection highlight, the text according to its mode, any icon, and the
   * index label.
   */
  private final void drawItems(Canvas canvas, int offsetX, int offsetY) {
    // Half the text size; it is both the font size of the index labels and their distance left of
    // the text.
    final int middle = textSize >> 1;
    // Centres the text vertically. For a content height of 60, a text size of 30 and a spacing of
    // 2, the baseline is 30 + 15 - 2 = 43 below offsetY.
    int baseline = offsetY +
        (contentRect.height() >> 1) +
        (textSize >> 1) - AppState.spacing;
    int baseX;
    int textX;
    int extraWidth;
    boolean selected;

    paint.setTextAlign(Paint.Align.LEFT);

    int step = 0;

    // step moves by 5 only for occupied candidates, so layoutData holds packed groups for occupied
    // items alone.
    for (int index = 0; index < itemCount; index++) {
      if (candidates[index].isOccupted()) {
        baseX = offsetX + layoutData[step + 0];
        String itemText = candidates[index].value;
        // The selection is shown only with press feedback on, with no animation running, and when
        // the item has text.
        selected = selectedIndex == index && ImeSettings.showPress &&
            animMode == 0 && itemText != null;
        extraWidth = 0;

        tempRect.set(baseX, offsetY,
            offsetX + layoutData[step + 1], offsetY + contentRect.height());

        if (highlightDrawable != null) {
          // The last item's background reaches the right edge of the content so the row ends
          // without a gap. The right edge is then put back so the selection highlight covers only
          // the item.
          if (index + 1 == itemCount) {
            tempRect.right = contentRect.width();
            highlightDrawable.draw(canvas, paint, tempRect, false,
                SkinManager.overlayMode != 0);
            tempRect.right = layoutData[step + 1];
          } else {
            highlightDrawable.draw(canvas, paint, tempRect, false,
                SkinManager.overlayMode != 0);
          }
        }

        if (selected) {
          // A highlight colour of 0 means the highlight sprite's pressed state is used instead of
          // a flat fill.
          if (highlightColor == 0) {
            if (highlightDrawable != null) {
              highlightDrawable.draw(canvas, paint, tempRect, true, false);
            }
          } else {
            paint.setColor(highlightColor);
            canvas.drawRect(tempRect, paint);
          }
        }

        if (selected) {
          paint.setColor(selectedTextColor);
        } else {
          paint.setColor(textColor);
        }

        paint.setAntiAlias(true);
        textX = baseX + layoutData[step + 4];

        paint.setTextSize(textSize);

        // layoutItem sets the draw mode: 0 plain, 1 wrapped small text, 3 cut to seven characters,
        // 4 unavailable icon, 5 shrunk text.
        switch (layoutData[step + 3]) {
          case 1: {
            // Mode 1 uses half the content height minus spacing as the font size. If the text is
            // still too wide, it wraps at lineChars characters per line, from the width divided by
            // the average character width. For 10 characters measuring 200 in a width of 90,
            // lineChars is 4. Start is 10 - 8 + 1 = 3, and "..." counts as one character. The
            // first line is "..." plus characters 3 to 5, and the second line is characters 6 to
            // 9.
            int smallSize = (contentRect.height() >> 1) - AppState.spacing;
            paint.setTextSize(smallSize);
            extraWidth = (int)paint.measureText(itemText);
            if (extraWidth > layoutData[step + 2]) {
              baseline = smallSize + offsetY - AppState.spacing;
              int textLen = itemText.length();
              int lineChars =
                  layoutData[step + 2] / (extraWidth / textLen);
              StringBuilder buffer = new StringBuilder();
              int lineCount = 0;
              int start;

              if (textLen > (lineChars << 1)) {
                start = textLen - (lineChars << 1) + 1;
                buffer.append("...");
                lineCount = 1;
              } else {
                start = 0;
              }

              for (int k = start; k < textLen; k++) {
                buffer = buffer.append(itemText.charAt(k));
                if (++lineCount >= lineChars) {
                  canvas.drawText(buffer.toString(),
                      textX, baseline, paint);
                  buffer = new StringBuilder();
                  lineCount = 0;
                  baseline += smallSize;
                }
              }

              canvas.drawText(buffer.toString(), textX, baseline, paint);
              break;
            } else {
              canvas.drawText(itemText, textX, baseline, paint);
              break;
            }
          }
          // Matches the width layoutItem reserved for mode 3: seven characters plus ellipsisWidth.
          case 3:
            canvas.drawText(itemText.substring(0, 7) + "...",
                textX, baseline, paint);
            break;
          // Centres the unavailable icon vertically and records its right end, which is where the
          // swipe reveal starts.
          case 4:
            if (unavailableIcon != null) {
              int iconY =
                  offsetY + (contentRect.height() >> 1) - (unavailableIcon.getHeight() >> 1);
              canvas.drawBitmap(unavailableIcon, textX, iconY, paint);
            }
            lastItemRight = layoutData[step + 1];
            break;
          // Mode 5 lowers the font by AppState.spacing up to three times. If the text is still too
          // wide, it keeps only the last charCount characters after "...", where charCount is the
          // width divided by the width of one reference character. A width of 100 with a 20-pixel
          // character keeps 5 characters. extraWidth ends as the drawn width, so the type icon
          // follows the text.
          case 5: {
            int fontSize = textSize;
            extraWidth = (int)paint.measureText(itemText);
            int shrinkSteps = 0;

            while (extraWidth > layoutData[step + 2] && shrinkSteps < 3) {
              fontSize -= AppState.spacing;
              paint.setTextSize(fontSize);
              extraWidth = (int)paint.measureText(itemText);
              shrinkSteps++;
            }

            if (shrinkSteps >= 3 && extraWidth > layoutData[step + 2]) {
              int charWidth = (int)paint.measureText(String.valueOf('\u7530'));
              int charCount = layoutData[step + 2] / charWidth;
              int textLen = itemText.length();
              itemText = "..." + itemText.substring(textLen - charCount, textLen);
              extraWidth = (int)paint.measureText(itemText);
            }

            canvas.drawText(itemText, textX, baseline, paint);
            break;
          }
          // extraWidth is measured here only for type 101, so the type icon sits right after the
          // text.
          default:
            canvas.drawText(itemText, textX, baseline, paint);

            if (candidates[index].type == 101) {
              extraWidth = (int)paint.measureText(itemText);
            }
            break;
        }

        // The contact icon sits at the right end of the item's text width, shifted 2 pixels. The
        // type icon follows the drawn text, and its right edge, stored in typeIconRight, ends the
        // swipe reveal.
        if (!candidates[index].isContact &&
            candidates[index].index != -10) {
          if (candidates[index].type == 101 && typeIcon != null) {
            int typeX = textX + extraWidth;
            canvas.drawBitmap(typeIcon, typeX, offsetY + 2, paint);
            typeIconRight = typeX + typeIcon.getWidth();
          }
        } else if (contactIcon != null) {
          int contactX = layoutData[step + 2] -
              contactIcon.getWidth() + 2 + textX;

          canvas.drawBitmap(contactIcon, contactX, offsetY + 2, paint);
        }

        // Labels read 1 to 9 for the first nine items and 0 for the tenth. They are half-size,
        // drawn middle pixels left of the text and in the same colour as the text.
        if (showIndexNumbers) {
          paint.setTextSize(middle);
          paint.setTextAlign(Paint.Align.LEFT);

          if (selected) {
            paint.setColor(selectedTextColor);
          } else {
            paint.setColor(textColor);
          }

          String label = index == 9 ? String.valueOf(0) : String.valueOf(index + 1);
          int labelX = baseX + layoutData[step + 4] - middle;
          canvas.drawText(label, labelX, baseline, paint);

          // Without press feedback, the selected item is underlined instead, from its label to the
          // item's end less the text offset, two spacings below the baseline.
          if (!ImeSettings.showPress && selectedIndex == index) {
            int lineY = baseline + (AppState.spacing << 1);
            canvas.drawLine(labelX, lineY,
                offsetX + layoutData[step + 1] - layoutData[step + 4],
                lineY, paint);
          }
        }

        step += 5;
      }
    }
  }

  public abstract byte mapKeyAction(int keyCode);

  /**
   * Stores the service and three collaborators in static fields that all instances share.
   */
  public final static void bindService(ImeService imeService) {
    CandidateView2.imeService = imeService;
    candData = ImeService.settingsManager;
    inputPanel = imeService.keyState;
    imeKeyboard = imeService.keymapController;
  }

  /**
   * Paints the chooser strip into chooserCanvas, in this order: the slot's background sprite over
   * tempRect, then for each cell an optional press highlight and its arrow or key label, and last
   * the slot's foreground sprite. The caller must set tempRect to the bitmap's own bounds first.
   */
  private final void drawChooserKeys(byte[] keymap) {
    Sprite bgSprite = SkinManager.dictCache.getEntry(
        themeInfo.settings.getSlot(chooserSlot).width);

    if (bgSprite != null) {
      bgSprite.draw(chooserCanvas, paint, tempRect, false,
          SkinManager.overlayMode != 0);
    }

    Paint cellPaint = new Paint();

    // Arrow cells are drawn at alpha 204 when the feature flag is set and opaque otherwise; an
    // action sprite sets 204 either way.
    if (ImeSettings.hasFeature) {
      cellPaint.setAlpha(204);
    } else {
      cellPaint.setAlpha(255);
    }

    Sprite cellSprite = SkinManager.dictCache.getEntry(themeInfo.settings.cellSpriteId);
    Sprite textSprite = SkinManager.dictCache.getEntry(themeInfo.settings.textSpriteId);
    Sprite selSprite = SkinManager.dictCache.getEntry(themeInfo.settings.selectedSpriteId);
    Sprite actionSprite = SkinManager.dictCache.getEntry(themeInfo.settings.actionSpriteId);

    if (textSprite != null) {
      paint.setAntiAlias(textSprite.layer == 1);
    }

    paint.setTextAlign(Paint.Align.CENTER);

    // imeMode is the current position in the keymap cycle; the cell at imeMode + 1 is drawn as the
    // active one.
    int imeMode = KeymapCycle.getIndex();
    byte actionKey = KeymapCycle.getPendingKey();
    boolean noActivity = ((ImeApplication)imeService.getApplication()).getCurrentActivity() == null;

    for (int slotIdx = 0; slotIdx < chooserRects.length; slotIdx++) {
      // With press feedback on, the cell at chooserSelection is highlighted, except that cells 0
      // and 3 are highlighted only when the application has no current activity. Cell 3 is also
      // highlighted while AppState.hasPending is set.
      if (ImeSettings.showPress) {
        if (chooserSelection != slotIdx) {
          if (AppState.hasPending) {
            if (slotIdx == 3 && selSprite != null) {
              selSprite.draw(chooserCanvas, paint, chooserRects[slotIdx], true, false);
            }
          }
        } else {
          if ((noActivity || (slotIdx != 0 && slotIdx != 3)) && selSprite != null) {
            selSprite.draw(chooserCanvas, paint, chooserRects[slotIdx], true, false);
          }
        }
      }

      int itemWidth;
      int baseY;

      // The end cells draw their cell sprite and an arrow bitmap centred in the cell.
      if (slotIdx == 0) {
        if (cellSprite != null) {
          cellSprite.draw(chooserCanvas, paint, chooserRects[slotIdx], false,
              SkinManager.overlayMode != 0);
        }

        if (actionSprite != null) {
          cellPaint.setColor(actionSprite.normalColor);
          cellPaint.setAlpha(204);
        }

        chooserCanvas.drawBitmap(leftArrowIcon,
            chooserRects[slotIdx].left + (chooserRects[slotIdx].width() - leftArrowIcon.getWidth()) / 2,
            chooserRects[slotIdx].top + (chooserRects[slotIdx].height() - leftArrowIcon.getHeight()) / 2, cellPaint);
      } else if (slotIdx == chooserRects.length - 1) {
        if (cellSprite != null) {
          cellSprite.draw(chooserCanvas, paint, chooserRects[slotIdx], false,
              SkinManager.overlayMode != 0);
        }

        if (actionSprite != null) {
          cellPaint.setColor(actionSprite.normalColor);
          cellPaint.setAlpha(204);
        }

        chooserCanvas.drawBitmap(rightArrowIcon,
            chooserRects[slotIdx].left + (chooserRects[slotIdx].width() - rightArrowIcon.getWidth()) / 2,
            chooserRects[slotIdx].top + (chooserRects[slotIdx].height() - rightArrowIcon.getHeight()) / 2, cellPaint);
      } else if (slotIdx == 1 || slotIdx == 2) {
        // The active cell, shown only outside chooser mode and with no pending key, draws the
        // selected sprite and its label in the action colour. An arrow is drawn a sixth of its
        // width past the label's right end, at centre + labelWidth / 2.
        if (!inChooser && (slotIdx - 1) == imeMode && actionKey == 0) {
          if (selSprite != null) {
            selSprite.draw(chooserCanvas, paint, chooserRects[slotIdx], false,
                SkinManager.overlayMode != 0);
          }

          if (actionSprite != null) {
            paint.setColor(actionSprite.normalColor);
            short txtHeight = actionSprite.scaledWidth;
            paint.setTextSize(txtHeight);
            // Every cell has the full strip height, so cell 0's centre gives one shared baseline,
            // half the text size below it minus spacing.
            baseY = (txtHeight >> 1) + chooserRects[0].centerY() - AppState.spacing;
            chooserCanvas.drawText(KeymapCycle.getKeyLabel(keymap[slotIdx - 1]),
                chooserRects[slotIdx].centerX(), baseY, paint);
            itemWidth = (int)paint.measureText(KeymapCycle.getKeyLabel(keymap[slotIdx - 1]));

            if (flipArrow) {
              chooserCanvas.drawBitmap(flippedArrowIcon,
                  0 + (itemWidth / 2 + chooserRects[slotIdx].centerX()) +
                      flippedArrowIcon.getWidth() / 6,
                  chooserRects[slotIdx].top + (chooserRects[slotIdx].height() - flippedArrowIcon.getHeight()) / 2,
                  null);
            } else {
              chooserCanvas.drawBitmap(arrowIcon,
                  0 + (itemWidth / 2 + chooserRects[slotIdx].centerX()) +
                      arrowIcon.getWidth() / 6,
                  chooserRects[slotIdx].top + (chooserRects[slotIdx].height() / 2), null);
            }
          }
        } else {
          // Other label cells draw their label in the text colour, or in the action colour while
          // in chooser mode.
          if (cellSprite != null) {
            cellSprite.draw(chooserCanvas, paint, chooserRects[slotIdx], false,
                SkinManager.overlayMode != 0);
          }

          if (textSprite != null) {
            if (!inChooser) {
              short txtHeight = textSprite.scaledWidth;
              paint.setTextSize(txtHeight);
              baseY = (txtHeight >> 1) + chooserRects[0].centerY() - AppState.spacing;
              paint.setColor(textSprite.normalColor);
              chooserCanvas.drawText(KeymapCycle.getKeyLabel(keymap[slotIdx - 1]),
                  chooserRects[slotIdx].centerX(), baseY, paint);
            } else if (actionSprite != null) {
              short txtHeight = actionSprite.scaledWidth;
              paint.setTextSize(txtHeight);
              baseY = (txtHeight >> 1) + chooserRects[0].centerY() - AppState.spacing;
              paint.setColor(actionSprite.normalColor);
              chooserCanvas.drawText(KeymapCycle.getKeyLabel(keymap[slotIdx - 1]),
                  chooserRects[slotIdx].centerX(), baseY, paint);
            }
          }
        }
      }
    }

    // The foreground sprite is drawn last, over the whole strip.
    Sprite frontSprite = SkinManager.dictCache.getEntry(
        themeInfo.settings.getSlot(chooserSlot).height);

    if (frontSprite != null) {
      frontSprite.draw(chooserCanvas, paint, tempRect, false, false);
    }
  }

  /**
   * For slots 1..candCount, this notes whether a special slot exists and refreshes slotEnabled
   * from the slot config. hitTestSlot and getChooserRect rely on those flags from the latest draw.
   * When a trigger applies, the trigger slot's sprites are used. The chooser slot is skipped
   * because drawChooserLayer paints it.
   */
  private final void drawSlotItems(Canvas canvas) {
    hasSpecialItem = false;
    paint.setTextAlign(Paint.Align.CENTER);

    for (int index = 1; index <= candCount; index++) {
      SpriteConfig slotConfig =
          themeInfo.settings.getSlot(index);

      if (slotConfig != null) {
        if (slotConfig.groupCode == 983048) {
          hasSpecialItem = true;
        }

        slotEnabled[index] = slotConfig.isEnabledForMode();

        if (slotConfig.hasTriggers) {
          short triggerIdx = slotConfig.findTrigger();

          // A trigger is used only if it lies in 1..current().height; otherwise the slot's own
          // config stays.
          if (triggerIdx > 0 && triggerIdx <= themeInfo.settings.getCurrent().height) {
            slotConfig =
                themeInfo.settings.getTriggerSlot(triggerIdx);
          }
        }

        if (slotEnabled[index] && index != chooserSlot) {
          boolean isFocused =
              ImeSettings.showPress &&
                  (index == focusIndex || index == extraSlotAlt);

          tempRect.set(slotRects[index]);

          Sprite bgSprite =
              SkinManager.dictCache.getEntry(slotConfig.width);

          if (bgSprite != null) {
            bgSprite.draw(canvas, paint, tempRect, isFocused,
                SkinManager.overlayMode != 0);
          }

          bgSprite =
              SkinManager.dictCache.getEntry(slotConfig.height);

          if (bgSprite != null) {
            SkinBitmap bmp;

            if (isFocused) {
              bmp = SkinManager.dictCache.getImage(bgSprite.pressedImageId);
            } else {
              bmp = SkinManager.dictCache.getImage(bgSprite.imageId);
            }

            if (bmp != null) {
              int[] dims = bmp.getScaledSize();
              // The shift binds looser than the minus, so each shift is half the free space: an
              // 80-wide slot with a 40-wide image shifts it 20, which centres it.
              int xShift = tempRect.width() - dims[0] >> 1;
              int yShift = tempRect.height() - dims[1] >> 1;
              tempRect.left += xShift;
              tempRect.top += yShift;
              tempRect.right = tempRect.left + dims[0];
              tempRect.bottom = tempRect.top + dims[1];
              bgSprite.draw(canvas, paint, tempRect, isFocused, false);
            }
          }
        }
      }
    }
  }

  /**
   * Rebuilds the chooser bitmap only while chooserDirty is set, then copies it to the chooser
   * slot's position.
   */
  private final void drawChooserLayer(Canvas canvas) {
    tempRect.set(slotRects[chooserSlot]);

    if (chooserDirty) {
      chooserCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
      chooserDirty = false;
      byte[] keymap;
      int slotTotal;

      // The cell count is the key count plus two arrow cells.
      if (inChooser) {
        keymap = imeService.candidateView.ch.getChooserKeymap();
        slotTotal = keymap.length + 2;
      } else {
        keymap = KeymapCycle.getKeys();
        slotTotal = KeymapCycle.getKeyCount() + 2;
      }

      chooserRects = new Rect[slotTotal];
      // For a 400-wide slot with 4 cells: slotSize is 100, pad 10 and contentWidth 90, and
      // midWidth is (400 - 180) >> 1 = 110, giving cells 0-90, 90-200, 200-310 and 310-400. Only
      // indices 0 to 3 are filled.
      int slotSize = tempRect.width() / slotTotal;
      int pad = slotSize / 10;
      int contentWidth = slotSize - pad;
      int midWidth = tempRect.width() - (contentWidth << 1) >> 1;
      chooserRects[0] = new Rect(0, 0, contentWidth, tempRect.height());
      chooserRects[1] = new Rect(contentWidth, 0,
          contentWidth + midWidth, tempRect.height());
      chooserRects[2] = new Rect(contentWidth + midWidth, 0,
          contentWidth + midWidth + midWidth, tempRect.height());
      chooserRects[3] = new Rect(contentWidth + midWidth +
          midWidth, 0, tempRect.width(), tempRect.height());
      // tempRect switches to bitmap-local bounds for drawChooserKeys, then goes back to the slot's
      // screen position for the copy.
      tempRect.left = 0;
      tempRect.bottom = slotRects[chooserSlot].height();
      tempRect.top = 0;
      tempRect.right = slotRects[chooserSlot].width();
      drawChooserKeys(keymap);
    }

    tempRect.set(slotRects[chooserSlot]);
    canvas.drawBitmap(chooserBitmap, tempRect.left, tempRect.top, paint);
    inChooser = false;
  }

  /**
   * Anchor modes 1-9 form a 3x3 grid, and here the column picks the left edge, centre or right
   * edge of viewRect. Any other mode gives 0.
   */
  private int getAnchorX(int mode) {
    int baseX = 0;

    switch (mode) {
      case 1:
      case 4:
      case 7:
        baseX = viewRect.left;
        break;

      case 2:
      case 5:
      case 8:
        baseX = viewRect.centerX();
        break;

      case 3:
      case 6:
      case 9:
        baseX = viewRect.right;
        break;
    }

    return baseX;
  }

  /**
   * The row picks the top, centre or bottom of viewRect; any other mode gives 0.
   */
  private int getAnchorY(int mode) {
    int baseY = 0;

    switch (mode) {
      case 1:
      case 2:
      case 3:
        baseY = viewRect.top;
        break;

      case 4:
      case 5:
      case 6:
        baseY = viewRect.centerY();
        break;

      case 7:
      case 8:
      case 9:
        baseY = viewRect.bottom;
        break;
    }

    return baseY;
  }

  /**
   * Copies the selected candidate to AppState.lastCommitted when the index is valid, and always
   * asks for a repaint.
   */
  private final void copySelected() {
    if (candidates != null && selectedIndex >= 0 &&
        selectedIndex < itemCount) {
      AppState.lastCommitted.copy(candidates[selectedIndex]);
    }

    needsRedraw = true;
  }

  /**
   * Writes the five-int group for one candidate at dataOffset, starting at startX. It returns the
   * item's end x, or -1 if the item does not fit and cannot be squeezed. itemCount grows only on
   * success, so a rejected group is ignored and later overwritten.
   */
  protected final int layoutItem(int dataOffset, int startX, CoreString cs,
      int baseSpacing, int billboardWidth) {
    layoutData[dataOffset + 0] = startX;
    int itemWidth;

    if (cs.isAvailable()) {
      String itemText = cs.value;
      itemWidth = (int)paint.measureText(itemText);

      if (!cs.isContact && cs.index != -10) {
        if (cs.type == 101) {
          itemWidth += typeIcon.getWidth();
        }
      } else {
        itemWidth += contactIcon.getWidth();
      }

      layoutData[dataOffset + 3] = 0;

      if (limitLongText && itemText.length() > 8 &&
          cs.canLimit()) {
        itemWidth = (int)paint.measureText(itemText.substring(0, 7)) + ellipsisWidth;
        layoutData[dataOffset + 3] = 3;
      }
    } else {
      layoutData[dataOffset + 3] = 4;
      itemWidth = unavailableIcon.getWidth();
    }

    layoutData[dataOffset + 2] = itemWidth;
    int totalSpacing;
    int slotWidth;

    // With a billboard width, the item span rounds up to the next multiple past the text width.
    // For a width of 70 and a billboard width of 50, the span is 100 with 30 padding and a text
    // offset of 15. A width of exactly 100 gives 150.
    if (billboardWidth > 0) {
      totalSpacing = (itemWidth / billboardWidth + 1) *
          billboardWidth;
      slotWidth = totalSpacing - layoutData[dataOffset + 2];
    } else {
      // Without one, the padding is baseSpacing plus itemPadding. A width of 70 with 10 and 6
      // gives a span of 86 and a text offset of 8.
      slotWidth = baseSpacing + itemPadding;
      totalSpacing = itemWidth + slotWidth;
    }

    int endPos = totalSpacing + startX;
    layoutData[dataOffset + 4] = slotWidth >> 1;
    layoutData[dataOffset + 1] = endPos;

    // On overflow the end is clamped to the content width. Limitable text that is not isEn is
    // rejected. Type 101 becomes mode 5 with room left for its icon. Other items are rejected
    // unless they are the first, which becomes mode 1 and wraps in the remaining width.
    if (endPos > contentRect.width()) {
      endPos = contentRect.width();
      layoutData[dataOffset + 1] = endPos;
      int extraPad;

      if (billboardWidth > 0) {
        extraPad = AppState.spacing << 1;
      } else {
        extraPad = itemPadding;
      }

      if (cs.canLimit() && !cs.isEn()) {
        return -1;
      }

      if (cs.type == 101) {
        layoutData[dataOffset + 2] = endPos - startX - extraPad - typeIcon.getWidth();
        layoutData[dataOffset + 4] = extraPad >> 1;
        layoutData[dataOffset + 3] = 5;
        limitLeft = layoutData[dataOffset + 0];
      } else if (dataOffset != 0) {
        return -1;
      } else {
        layoutData[dataOffset + 2] = endPos - startX - extraPad;
        layoutData[dataOffset + 4] = extraPad >> 1;
        layoutData[dataOffset + 3] = 1;
      }
    }

    itemCount++;
    return endPos;
  }

  /**
   * Insets viewRect by the four margins. If the current config has a positive width, that many
   * pixels on the right become scrollRect, where drawCursor paints, and the content narrows.
   */
  protected void updateRects() {
    int[] borders = themeInfo.settings.getCurrent().margin;
    contentRect.set(viewRect.left + borders[0],
        viewRect.top + borders[1], viewRect.right - borders[2],
        viewRect.bottom - borders[3]);
    hasScrollBar = themeInfo.settings.getCurrent().width > 0;

    if (hasScrollBar) {
      scrollRect.set(contentRect);
      scrollRect.left = scrollRect.right -
          themeInfo.settings.getCurrent().width;

      contentRect.right = scrollRect.left;
    }
  }

  protected abstract void drawContent(Canvas canvas);

  /**
   * Takes the text size from the text sprite and saves it to usage store entry 28. If entry 26 is
   * 0, the preference table entry picked by entry 27 times the density scale overrides it. Then
   * the colours load and viewRect is set at offset 0.
   */
  public void setSkin(KeyboardConfig themeInfo) {
    this.themeInfo = themeInfo;
    short bgId = themeInfo.settings.getCurrent().right;
    mainBackground = SkinManager.dictCache.getEntry(bgId);

    if (themeInfo.settings != null) {
      short textId = themeInfo.settings.getCurrent().bottom;
      Sprite selectedSprite = SkinManager.dictCache.getEntry(textId);

      if (selectedSprite != null) {
        textSize = selectedSprite.scaledWidth;
        AppState.usageStore.setByte(28, textSize);
      }

      if (AppState.usageStore.getByte(26) == 0) {
        textSize = (short)(int)(
            CandWordSizePref.FONTSIZE[AppState.usageStore.getByte(27)] *
                AppState.densityScale);
      }

      loadColors();
    }

    updateViewRect(0);
  }

  /**
   * Runs after setSkin. It resets selection and items, measures the ellipsis and builds a rect for
   * each slot from its anchor. It finds the chooser, extra and special slots by group code, sizes
   * the bitmaps, loads the arrow icons once and marks the chooser for a rebuild.
   */
  public final void beginLayout(boolean limitLong) {
    updateRects();
    Sprite selectedSprite;
    touchTime = 0;
    limitLongText = limitLong;
    resetState(true);

    short textId = themeInfo.settings.getCurrent().bottom;
    selectedSprite = SkinManager.dictCache.getEntry(textId);
    paint.setTextSize(selectedSprite.scaledWidth);
    paint.setColor(selectedSprite.normalColor);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setStyle(Paint.Style.FILL);
    ellipsisWidth = (byte)(int)paint.measureText("...");
    focusIndex = 0;
    chooserSelection = -1;
    slideFrames = 0;
    atTop = true;
    atBottom = true;
    candCount = themeInfo.settings.getCurrent().advance;
    chooserSlot = 0;
    chooserEnabled = false;
    extraIndex = 0;

    if (candCount > 0) {
      slotRects = new Rect[candCount + 1];
      slotEnabled = new boolean[candCount + 1];

      for (int index = 1; index <= candCount; index++) {
        SpriteConfig slotConfig =
            themeInfo.settings.getSlot(index);

        if (slotConfig != null) {
          if (slotConfig.groupCode == 983054) {
            chooserSlot = (short)index;
          } else if (slotConfig.groupCode == 983071) {
            extraIndex = index;
          } else if (slotConfig.groupCode == 983048) {
            specialIndex = index;
          }

          // A slot rect is anchored at a point of viewRect, shifted by sizeRange and sized by
          // positionRange. Mode 9 on right 800 and bottom 100, with a shift of (-60, -50) and a
          // size of (50, 40), gives (740, 50, 790, 90).
          int anchorMode = slotConfig.duration;
          int baseX = getAnchorX(anchorMode);
          int baseY = getAnchorY(anchorMode);
          int offsetX = baseX + slotConfig.sizeRange[0];
          int offsetY = baseY + slotConfig.sizeRange[1];
          int endX = offsetX + slotConfig.positionRange[0];
          int endY = offsetY + slotConfig.positionRange[1];
          slotRects[index] = new Rect(offsetX, offsetY, endX, endY);
        }
      }
    }

    // Zoom level 2 always turns the chooser off; otherwise it needs an action sprite id and a
    // chooser slot.
    if (AppState.zoomLevel == 2) {
      chooserEnabled = false;
    } else {
      chooserEnabled =
          themeInfo.settings.actionSpriteId > 0 & chooserSlot > 0;
    }

    if (chooserEnabled) {
      int oldHeight;
      int oldWidth;

      if (chooserBitmap == null) {
        oldWidth = 0;
        oldHeight = 0;
      } else {
        oldWidth = chooserBitmap.getWidth();
        oldHeight = chooserBitmap.getHeight();
      }

      // The chooser bitmap is replaced only when its size changes to a positive one, and the old
      // one is recycled first.
      if (oldWidth != slotRects[chooserSlot].width() ||
          oldHeight != slotRects[chooserSlot].height()) {
        int newWidth = slotRects[chooserSlot].width();
        int newHeight = slotRects[chooserSlot].height();

        if (newWidth > 0 && newHeight > 0) {
          if (chooserBitmap != null) {
            chooserBitmap.recycle();
            chooserBitmap = null;
          }

          chooserBitmap = Bitmap.createBitmap(newWidth, newHeight,
              Bitmap.Config.ARGB_8888);
          chooserCanvas = new Canvas(chooserBitmap);
        }
      }

      SkinManager.loadSamples();

      if (leftArrowIcon == null) {
        leftArrowIcon = SkinManager.getSampleBitmap(
            (byte)2);
      }

      if (rightArrowIcon == null) {
        rightArrowIcon = SkinManager.getSampleBitmap(
            (byte)3);
      }

      // arrowIcon is loaded only when it is still null, and flippedArrowIcon is created right
      // after it, so both exist from then on.
      if (arrowIcon == null) {
        arrowIcon = SkinManager.getSampleBitmap(
            (byte)4);
        Matrix matrix = new Matrix();
        matrix.setRotate(-180.0F);
        flippedArrowIcon = Bitmap.createBitmap(arrowIcon, 0, 0,
            arrowIcon.getWidth(), arrowIcon.getHeight(),
            matrix, false);
      }

      chooserDirty = true;
    }

    int oldHeight;
    int oldWidth;

    if (candBitmap == null) {
      oldWidth = 0;
      oldHeight = 0;
    } else {
      oldWidth = candBitmap.getWidth();
      oldHeight = candBitmap.getHeight();
    }

    // candBitmap follows the content size and is reallocated only when that size changes.
    if (oldWidth != contentRect.width() ||
        oldHeight != contentRect.height()) {
      int width = contentRect.width();
      int height = contentRect.height();

      if (candBitmap != null) {
        candBitmap.recycle();
        candBitmap = null;
      }

      candBitmap = Bitmap.createBitmap(width, height,
          Bitmap.Config.ARGB_8888);
      candCanvas = new Canvas(candBitmap);
    }

    if (pendingAnimMode != 0) {
      if (AppState.isPortrait) {
        animMode = pendingAnimMode;
      }

      pendingAnimMode = 0;
    }
  }

  public void resetSelection(boolean keepSelection, boolean keepPress) {
    if (!keepSelection) {
      selectedIndex = -1;
    }

    if (!keepPress) {
      pendingAction = 0;
      focusIndex = 0;
    }

    highlighted = false;
  }

  public abstract boolean onTouchEvent(int action, int x, int y);

  public abstract boolean onTouchMove(int x, int y);

  protected abstract void layoutCandidates();

  /**
   * In single-column mode, clips to viewRect and paints the overlay or the background sprite, then
   * the background's pressed layer. Next come the subclass content, the slots and the chooser, and
   * last the candidates by animMode.
   */
  public final void draw(Canvas canvas) {
    int offsetY;

    if (AppState.columnCount < 2) {
      canvas.clipRect(viewRect, Region.Op.REPLACE);

      if (SkinManager.overlayMode > 0) {
        offsetY = 0;

        // In input panel mode 2 the overlay is raised by the panel's cursor value.
        if (inputPanel.mode == 2) {
          offsetY -= inputPanel.cursor;
        }

        canvas.drawBitmap(SkinManager.overlayBitmap, 0.0F, offsetY, null);
      } else if (mainBackground != null) {
        mainBackground.draw(canvas, paint, viewRect, false,
            SkinManager.overlayMode != 0);
      }

      if (mainBackground != null) {
        mainBackground.draw(canvas, paint, viewRect, true, false);
      }
    }

    drawContent(canvas);

    if (drawSlots) {
      drawSlotItems(canvas);

      if (chooserEnabled && slotEnabled[chooserSlot]) {
        drawChooserLayer(canvas);
      }
    }

    // Reads as no theme, or no items while not numeric; either case ends the draw before the
    // candidates.
    if (!AppState.hasTheme || itemCount <= 0 && !AppState.isNumeric) {
      return;
    }

    switch (animMode) {
      // The cache is repainted only when needsRedraw is set; otherwise the last bitmap is reused.
      case 0:
        canvas.clipRect(contentRect, Region.Op.REPLACE);

        if (needsRedraw) {
          needsRedraw = false;
          candBitmap.eraseColor(0);
          drawItems(candCanvas, 0, 0);
        }

        canvas.drawBitmap(candBitmap, contentRect.left, contentRect.top, null);
        break;

      // Reached for the slide modes -1 and 1, because case 2 is still matched by its own label.
      // The offset shrinks on every draw, by width/8 above half the width, width/16 above a
      // quarter and width/32 below. For a width of 320, steps of 40 reach 160, steps of 20 reach
      // 80 and steps of 10 reach 0. The live items move with the offset, the cached old page sits
      // one content width beside them, and the clip is reset afterwards.
      default:
        canvas.clipRect(contentRect, Region.Op.REPLACE);

        if (slideOffset <= contentRect.width() >> 2) {
          slideOffset -= contentRect.width() >> 5;
        } else if (slideOffset <= contentRect.width() >> 1) {
          slideOffset -= contentRect.width() >> 4;
        } else {
          slideOffset -= contentRect.width() >> 3;
        }

        if (slideOffset <= 0) {
          slideOffset = 0;
        }

        int itemsX = contentRect.left;

        if (animMode < 0) {
          itemsX += slideOffset;
        } else {
          itemsX -= slideOffset;
        }

        drawItems(canvas, itemsX, contentRect.top);
        int secondOffset = animMode < 0 ? itemsX - contentRect.width() :
            itemsX + contentRect.width();

        canvas.drawBitmap(candBitmap, secondOffset, contentRect.top, null);
        canvas.clipRect(0.0F, 0.0F, AppState.minWidth, AppState.screenHeight, Region.Op.REPLACE);
        break;

      // The new items are clipped to the left slideOffset pixels. The cached page shows to the
      // right of them, shifted so its lastItemRight edge meets the reveal line. The offset grows
      // by width/8 per draw until it passes typeIconRight.
      case 2:
        if (slideOffset < typeIconRight) {
          canvas.clipRect(contentRect.left, contentRect.top,
              contentRect.left + slideOffset, contentRect.bottom,
              Region.Op.REPLACE);

          drawItems(canvas, contentRect.left, contentRect.top);
          canvas.clipRect(contentRect.left + slideOffset, contentRect.top,
              contentRect.right, contentRect.bottom, Region.Op.REPLACE);

          canvas.drawBitmap(candBitmap,
              contentRect.left + slideOffset - lastItemRight,
              contentRect.top, null);

          slideOffset += contentRect.width() >> 3;
          canvas.clipRect(0.0F, 0.0F, AppState.minWidth,
              AppState.screenHeight, Region.Op.REPLACE);
        } else {
          drawItems(canvas, contentRect.left, contentRect.top);
        }
        break;
    }
  }

  /**
   * Clears selection, focus and the pending select; item count only on a full reset.
   */
  public final void resetState(boolean fullReset) {
    selectedIndex = -1;
    focusIndex = 0;
    selectPending = false;

    if (fullReset) {
      itemCount = 0;
    }

    extraSlotAlt = 0;
  }

  /**
   * In two-column mode the view spans the full screen width at topOffset with the theme's height,
   * and the method returns true. Otherwise it copies the theme bounds and returns false.
   */
  public boolean updateViewRect(int topOffset) {
    boolean shouldSkipDraw = false;
    themeInfo.applyMode();

    if (AppState.columnCount == 2) {
      viewRect.left = 0;
      viewRect.top = topOffset;
      viewRect.right = AppState.screenWidth;
      viewRect.bottom = themeInfo.bounds.height() + topOffset;
      shouldSkipDraw = true;
    } else {
      viewRect.set(themeInfo.bounds);
    }

    return shouldSkipDraw;
  }

  public abstract boolean onTouchUp(int x, int y);

  public void clearChooserSelection() {
    chooserSelection = -1;
  }

  /**
   * The slide starts a full content width away. Its 16 frames are counted by tickAnimation, while
   * draw shrinks the offset separately.
   */
  public final void startSlide(int direction) {
    if (direction < 0) {
      animMode = -1;
    } else {
      animMode = 1;
    }

    slideOffset = contentRect.width();
    slideFrames = 16;
  }

  protected final void drawCursor(Canvas canvas) {
    if (atBottom || itemCount == 0) {
      return;
    }

    paint.setAntiAlias(false);

    if (highlightDrawable != null) {
      highlightDrawable.draw(canvas, paint, scrollRect,
          highlighted && ImeSettings.showPress, SkinManager.overlayMode != 0);
    }

    short textId = themeInfo.settings.getCurrent().bottom;
    Sprite selectedSprite = SkinManager.dictCache.getEntry(textId);

    if (selectedSprite != null) {
      if (highlighted && ImeSettings.showPress) {
        paint.setColor(selectedSprite.pressedColor);
      } else {
        paint.setColor(selectedSprite.normalColor);
      }

      int arrowSize = selectedSprite.scaledWidth >> 1;
      int startX = scrollRect.centerX();
      int startY = scrollRect.centerY() + (arrowSize >> 1);
      int endX = startX + 1;

      for (byte i = 0; i < arrowSize; i++) {
        canvas.drawLine(startX, startY, endX, startY, paint);
        startX--;
        startY--;
        endX++;
      }
    }
  }

  /**
   * The first enabled slot, in index order, that contains the point and has a non-zero group code
   * becomes focused. With no hit, focus is cleared.
   */
  protected final boolean hitTestSlot(int x, int y) {
    for (int index = 1; index <= candCount; index++) {
      if (slotRects[index] != null && slotEnabled[index] &&
          slotRects[index].contains(x, y) &&
          themeInfo.settings.getSlot(index).groupCode != 0) {
        focusIndex = (short)index;
        return true;
      }
    }

    focusIndex = 0;
    return false;
  }

  /**
   * Returns 0 when the key is not handled or the move hits a top or bottom edge. Otherwise it
   * returns 4. Moving before the first item returns 2 unless atTop holds, and moving past the last
   * item returns 3 unless atBottom holds. Keys 19 and 20 return 8 and 9 under the same guards.
   * Each of those four cases selects item 0.
   */
  protected final byte handleKeyEvent(int keyCode) {
    switch (keyCode) {
      case 21:
        if (selectedIndex > 0) {
          selectedIndex--;
          copySelected();
        } else if (atTop) {
          return 0;
        } else {
          selectedIndex = 0;
          copySelected();
          return 2;
        }
        break;

      case 22:
        if (selectedIndex + 1 < itemCount) {
          selectedIndex++;
          copySelected();
        } else if (atBottom) {
          return 0;
        } else {
          selectedIndex = 0;
          copySelected();
          return 3;
        }
        break;

      case 19:
        if (atTop) {
          return 0;
        }

        selectedIndex = 0;
        copySelected();
        return 8;

      case 20:
        if (atBottom) {
          return 0;
        }

        selectedIndex = 0;
        copySelected();
        return 9;

      // Marks a pending select only for a valid selection, yet still reports the key as handled.
      case 23:
        if (selectedIndex >= 0 && selectedIndex < itemCount) {
          selectPending = true;
        }
        break;

      default:
        return 0;
    }

    return 4;
  }

  public int getChooserSelection() {
    return chooserSelection;
  }

  /**
   * Starts the reveal from the last item's right edge for 12 frames. It records the time in the
   * low 24 bits of the millisecond clock, which selectAtX uses.
   */
  public final void startSwipe() {
    animMode = 2;
    fadeFrames = 12;
    slideOffset = lastItemRight;
    touchTime = (int)(System.currentTimeMillis() & 0xFFFFFF);
  }

  /**
   * Always clears the selection and returns false. Within 320 ms of a swipe start, taps at or
   * right of limitLeft select nothing. Otherwise the first item with start < x < end is selected,
   * and a redraw is requested only if the selection changed.
   */
  public boolean selectAtX(int touchX) {
    int previousSelection = selectedIndex;
    selectedIndex = -1;
    focusIndex = 0;
    touchX -= contentRect.left;

    int currentTime = (int)(System.currentTimeMillis() & 0xFFFFFF);

    if (touchX < limitLeft || currentTime - touchTime >= 320L) {
      touchTime = 0;

      int layoutOffset = 0;

      for (int i = 0; i < itemCount; i++) {
        if (layoutData[layoutOffset + 0] < touchX &&
            touchX < layoutData[layoutOffset + 1]) {
          selectedIndex = (short)i;
          break;
        }

        layoutOffset += 5;
      }

      if (previousSelection != selectedIndex) {
        needsRedraw = true;
      }

      return false;
    }

    touchTime = 0;
    return false;
  }

  /**
   * Counts down one counter per call, with hide first, then slide, then fade. When a counter
   * reaches zero, animation stops and the offset resets. The method returns false once no counter
   * is running.
   */
  public final boolean tickAnimation() {
    boolean isAnimating = true;

    if (hideFrames > 0) {
      hideFrames--;

      if (hideFrames == 0) {
        animMode = 0;
        slideOffset = 0;
      }
    } else if (slideFrames > 0) {
      slideFrames--;

      if (slideFrames == 0) {
        animMode = 0;
        slideOffset = 0;
      }
    } else if (fadeFrames > 0) {
      fadeFrames--;

      if (fadeFrames == 0) {
        animMode = 0;
        slideOffset = 0;
      }
    } else {
      isAnimating = false;
    }

    return isAnimating;
  }

  public final boolean setChooserHitRect(int selectionIndex) {
    int top = slotRects[chooserSlot].top;
    int bottom = slotRects[chooserSlot].bottom;
    // Chooser cells are relative to the chooser bitmap, so the chooser slot's left edge is added.
    // The vertical span is the whole chooser slot.
    int left = chooserRects[selectionIndex].left + slotRects[chooserSlot].left;
    int right = chooserRects[selectionIndex].right + slotRects[chooserSlot].left;
    // Publishes the chosen cell's screen rect for other code to read; the result is always true.
    AppState.displayRect = new Rect(left, top, right, bottom);
    return true;
  }

  /**
   * Returns 0 with no layout when there are no candidates or the view has no width. Otherwise it
   * sets the paint to the text size used for measuring and clears atTop and atBottom for the
   * subclass to set. It then lays out through layoutCandidates and returns the number of items
   * that fit.
   */
  public final int refresh() {
    if (candidates == null || candidates.length == 0 ||
        viewRect.width() <= 0) {
      return 0;
    }

    itemCount = 0;
    hoverIndex = -1;
    pressedIndex = -1;
    paint.setTextSize(textSize);
    atTop = false;
    atBottom = false;
    layoutCandidates();
    needsRedraw = true;
    return itemCount;
  }

  /**
   * Shifts x into chooser-bitmap coordinates; the first cell containing the point becomes the
   * selection, and a miss leaves it unchanged.
   */
  protected final void selectChooserAt(int touchX) {
    int y = slotRects[chooserSlot].centerY();
    touchX -= slotRects[chooserSlot].left;

    for (int i = 0; i < chooserRects.length; i++) {
      if (chooserRects[i].contains(touchX, y)) {
        chooserSelection = i;
        return;
      }
    }
  }

  /**
   * Records the current selection with action 15, or no selection with action 18.
   */
  protected final void rememberSelection() {
    if (selectedIndex < 0) {
      pressedIndex = -1;
      pendingAction = 18;
    } else {
      pressedIndex = selectedIndex;
      pendingAction = 15;
    }
  }

  /**
   * Clears the action if the selection is unchanged, and sets 18 if a recorded selection has since
   * been lost.
   */
  protected final void restoreSelection() {
    if (selectedIndex == pressedIndex) {
      pendingAction = 0;
    } else if (pressedIndex >= 0) {
      pressedIndex = -1;
      pendingAction = 18;
    } else {
      pendingAction = 0;
    }
  }

  /**
   * Records the focused slot with action 17, or no focus with action 18.
   */
  public final void rememberFocus() {
    if (focusIndex <= 0) {
      hoverIndex = 0;
      pendingAction = 18;
    } else {
      hoverIndex = focusIndex;
      pendingAction = 17;
    }
  }

  /**
   * Clears the action if focus is unchanged, and sets 18 if a recorded focus has since been lost.
   */
  protected final void restoreFocus() {
    if (focusIndex == hoverIndex) {
      pendingAction = 0;
    } else if (hoverIndex > 0) {
      hoverIndex = 0;
      pendingAction = 18;
    } else {
      pendingAction = 0;
    }
  }

  /**
   * Only a negative index yields null; focus 0 is passed on to getSlot.
   */
  public final SpriteConfig getFocusedItem() {
    return focusIndex < 0 ? null : themeInfo.settings.getSlot(focusIndex);
  }

  public final int getActiveChooserIndex() {
    return chooserEnabled ? chooserSelection : -1;
  }

  /**
   * Publishes the extra slot's rect, sets isSplit from the column count and marks the slot to draw
   * as focused. It returns false when there is no extra slot or its rect is missing.
   */
  public final boolean showExtraPanel() {
    if (extraIndex > 0) {
      if (slotRects[extraIndex] != null) {
        AppState.displayRect = new Rect(slotRects[extraIndex]);
        AppState.isSplit = AppState.columnCount == 2;
        extraSlotAlt = extraIndex;
        focusIndex = 0;
        return true;
      }

      extraSlotAlt = 0;
      focusIndex = 0;
    }

    return false;
  }

  /**
   * With overlay mode above 1 and a decoder background, the colours come from the decoder and are
   * darkened when the feature flag is set. Otherwise they come from the text sprite's pressed and
   * normal colours and the background sprite's pressed colour. A missing sprite gives 0, which
   * makes drawItems use the highlight sprite instead.
   */
  protected final void loadColors() {
    if (SkinManager.overlayMode > 1 && SkinManager.decoder.hasBackground) {
      selectedTextColor = SkinManager.decoder.widthA;
      textColor = SkinManager.decoder.heightA;
      highlightColor = SkinManager.decoder.widthB;

      if (ImeSettings.hasFeature) {
        selectedTextColor = Sprite.darkenColor(selectedTextColor);
        textColor = Sprite.darkenColor(textColor);
        highlightColor = Sprite.darkenColor(highlightColor);
      }
    } else {
      short textId = themeInfo.settings.getCurrent().bottom;
      Sprite selectedSprite = SkinManager.dictCache.getEntry(textId);

      if (selectedSprite == null) {
        textColor = selectedTextColor = 0;
      } else {
        selectedTextColor = selectedSprite.pressedColor;
        textColor = selectedSprite.normalColor;
      }

      short bgId = themeInfo.settings.getCurrent().right;
      selectedSprite = SkinManager.dictCache.getEntry(bgId);

      if (selectedSprite == null) {
        highlightColor = 0;
      } else {
        highlightColor = selectedSprite.pressedColor;
      }
    }

    itemPadding = themeInfo.settings.getCurrent().left;
    highlightDrawable = SkinManager.dictCache.getEntry(
        themeInfo.settings.getCurrent().type);
  }

  /**
   * Returns the chooser slot's rect only while that slot is enabled.
   */
  public final Rect getChooserRect() {
    return slotRects != null && slotRects[chooserSlot] != null &&
        slotEnabled[chooserSlot] ? slotRects[chooserSlot] : null;
  }

  public final Rect getSpecialRect() {
    return hasSpecialItem && slotRects[specialIndex] != null ?
        slotRects[specialIndex] : null;
  }

  /**
   * Moves the second candidate to the first place and puts the composing text second. It then
   * records the new first candidate as last committed and sets bit 0x10 of composingCount. This
   * happens only if the second candidate canDel, or if its width plus padding doubled is under the
   * content width: 250 passes in a 600-wide content.
   */
  public final void deleteFirstItem() {
    int width = (int)paint.measureText(candidates[1].value) + itemPadding;

    if (candidates[1].canDel() ||
        width << 1 < contentRect.width()) {
      candidates[0].copy(candidates[1]);
      candidates[1].copy(AppState.composingText);
      AppState.lastCommitted.copy(candidates[0]);
      AppState.composingCount |= 0x10;
    }
  }

  /**
   * Ends a running reveal at once, clears panel flag 1 and the tap guard, and reports whether
   * anything was cancelled.
   */
  public final boolean cancelSwipe() {
    if (fadeFrames > 0) {
      fadeFrames = 0;
      animMode = 0;
      slideOffset = 0;
      inputPanel.setFlag((byte)1, false);
      touchTime = 0;
      return true;
    }

    return false;
  }
}
