/*
 * Shows one of three things inside a non-touchable popup window: a key hint string over skin
 * sprites, a row of selectable one-character cells, or a white text tip on a nine-patch background
 * with an arrow. init must run first, because it reads the skin config and precomputes the hint
 * and bar geometry. After that, setHintStr, setBarChars or setTip pick the mode through barMode
 * and showingTip and size the popup, and updateWin shows, moves and repaints it. lockonCell moves
 * the bar selection and schedules a repaint through run, and getChosenStr reads the selected cell.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.ImeSkinConfig;
import com.baidu.SkinManager;
import com.baidu.Sprite;
import com.baidu.SpriteConfig;
import com.baidu.input.ime.keymap.KeyMapController;
import com.baidu.input.pub.AppState;

/**
 * The class to show the key hint, the candidate bar and tips in a popup.
 */
public final class HintView extends View implements Runnable {
  private Paint paint = new Paint();
  private ImeSkinConfig config;
  
  /**
   * True when the skin has one fixed hint slot. Then loadHintConfig keeps the layout computed in
   * init instead of choosing slots by key state.
   */
  private boolean hasHintConfig;
  /**
   * Hint background slot: its width field is the sprite id drawn behind the text, and its height
   * field is the sprite id that gives the text size and color.
   */
  private SpriteConfig hintCfg = null;
  private SpriteConfig hintSubCfg = null;
  private Rect hintRect;
  private int[] hintPadding;
  private int hintWidth, hintPopH, hintPosY;
  /**
   * Horizontal shift of the sub-sprite's center from the hint's configured x.
   */
  private int hintOffsetX;  
  private int hintX, hintY;
  /**
   * updateWin uses popW and popH as the window size and the repaint area. setHintStr sets posX and
   * posY, and setBarChars sets posY.
   */
  public int posX, posY, popW, popH;
  private int hintColor, hintTextSize;
  private String hintStr; 

  private Rect barRect;
  /**
   * One rectangle per cell, laid left to right at cellWidth steps inside barRect's padding.
   * setBarChars rebuilds it together with barChars, so both always have cellCount entries.
   */
  private Rect[] barCellRects;
  private int cellCount, cellWidth, cellHeight;
  private int[] barPadding;
  private int barTextY, barPopH, barPosY;
  private int barTextSize, barColor;
  private int barSelColor;
  /**
   * -1 means no cell is selected; getChosenStr range-checks it against cellCount.
   */
  private int selectedIndex;
  
  private String tipStr;
  private NinePatch tipBackground;
  private Bitmap tipArrow;
  private int tipTextHeight;
  private int tipHeight;
  
  private String[] barChars;
  /** The popup window hosting this view. */
  private PopupWindow popup;
  private boolean barMode; // showing the candidate bar instead of the hint
  private boolean showingTip;

  public HintView(Context context) {
    super(context);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
  }
  
  /**
   * Creates the popup only once, with no animation, no background and no touch input. Outside
   * touches are switched off on every call, so they stay on only after setTip, which switches them
   * on right after this call.
   */
  private final void ensurePopup() {
    if(popup == null) {
      popup = new PopupWindow(this);
      popup.setAnimationStyle(0);
      popup.setBackgroundDrawable(null);
      popup.setTouchable(false);
    }
    popup.setOutsideTouchable(false);
  }
  
  /**
   * Clearing the tip bitmaps makes the next setTip decode them again.
   */
  public final void dismiss() {
    if(popup != null && popup.isShowing()) {
      popup.dismiss();
    }
    showingTip = false;
    tipBackground = null;
    tipArrow = null;
  }
  
  @Override
  public final void draw(Canvas canvas) {
    if(barMode) {
      if(cellCount > 0) {
        drawBar(canvas);
      }
    } else {
      if(showingTip) {
        drawTip(canvas);
      } else {
        drawHint(canvas);        
      }
    }
  }
  
  private final void drawHint(Canvas canvas) {
    // Without text, or without a text-size sprite, nothing is drawn, not even the background.
    if(hintStr == null || hintTextSize == 0) {
      return;
    }
    
    Rect rect = new Rect();
    if(hintCfg != null) {
      Sprite sprite = SkinManager.dictCache.getEntry(hintCfg.width);
      if(sprite != null) {
        rect.set(hintRect);
        // The background stretches to popW, which setHintStr widens to fit long text.
        rect.right = popW;
        sprite.draw(canvas, paint, rect, false, false);
      }
    }
    
    if(hintSubCfg != null) {
      Sprite sprite = SkinManager.dictCache.getEntry(hintSubCfg.width);
      if(sprite != null) {
        // Centers the sub-sprite on the popup, shifted by hintOffsetX. Example: popW 120,
        // hintOffsetX 4, width 20 gives left 60+4-10=54 and right 74.
        rect.left = (popW >> 1) + hintOffsetX - (hintSubCfg.positionRange[0] >> 1);
        rect.right = rect.left + hintSubCfg.positionRange[0];
        rect.top = hintY;
        rect.bottom = hintY + hintSubCfg.positionRange[1];
        sprite.draw(canvas, paint, rect, false, false);
      }      
    }

    rect.set(hintRect);
    rect.top += hintPadding[1];
    rect.bottom -= hintPadding[3];
    paint.setColor(hintColor);
    // Baseline is the padded rect's center plus half the text size, less spacing. Example: top 10,
    // bottom 50, size 20, spacing 2 gives 30+10-2=38.
    int cy = rect.centerY() + (hintTextSize >> 1) - AppState.spacing;
    canvas.drawText(hintStr, popW >> 1, cy, paint);
  }
  
  /**
   * Uses the text size and color that setTip left in paint. tipArrow is set and cleared together
   * with tipBackground, so it is present whenever the background is. Example: tipHeight 36 and
   * tipTextHeight 16 put the baseline at 26.
   */
  private final void drawTip(Canvas canvas) {
    Rect rect = new Rect();
    if(tipBackground != null) {
      rect.set(0, 0, popW, tipHeight);
      tipBackground.draw(canvas, rect);      
      int cx = popW >> 1;
      int cy = (tipHeight + tipTextHeight) >> 1;
      
      canvas.drawText(tipStr, cx, cy, paint);
      int leftx = cx - (tipArrow.getWidth() >> 1);
      // Bottom-aligned in the popup: popH is tipHeight plus arrow height minus 4, so the arrow
      // overlaps the background's bottom by 4 pixels.
      int topy = popH - tipArrow.getHeight();
      canvas.drawBitmap(tipArrow, leftx, topy, null);      
    }
  }
  
  /**
   * positionRange holds a slot's width and height, and sizeRange its x and bottom y. The popup is
   * made to enclose both the background and the sub-sprite: offset is the higher top, and height
   * runs from it to the lower bottom. Example: background bottom 100, height 40 (top 60); sub
   * bottom 110, height 20 (top 90). That gives offset 60, hintPopH 50, hintPosY 110, hintRect
   * 0..40 and hintY 30.
   */
  private final void computeHintLayout() {
    Sprite sprite = SkinManager.dictCache.getEntry(hintCfg.height);
    if(sprite == null) {
      // A zero size stops drawHint and the width calculation in setHintStr.
      hintTextSize = 0;
    } else {
      hintTextSize = sprite.scaledWidth;
      hintColor = sprite.normalColor;
    }
    
    hintRect = new Rect();
    hintPadding = hintCfg.frameFlags;
    hintRect.right = hintCfg.positionRange[0];
    int bgh = hintCfg.positionRange[1];
    hintWidth = hintCfg.positionRange[0];
    hintX = hintCfg.sizeRange[0];
    int cfgY = hintCfg.sizeRange[1];
    int bgy = cfgY - bgh;
    int subY, subTop, subH;
    if(hintSubCfg != null) {
      hintOffsetX = hintSubCfg.sizeRange[0] - hintX;
      subH = hintSubCfg.positionRange[1];
      subY = hintSubCfg.sizeRange[1];
      subTop = subY - subH;
    } else {
      // With no sub-sprite, its top and bottom collapse onto the background's bottom, so only the
      // background sets offset and height.
      subH = 0;
      subY = cfgY;
      subTop = cfgY;
    }
    
    int offset;
    if(subTop < bgy) {
      offset = subTop;
    } else {
      offset = bgy;
    }
    if(subY > cfgY) {
      hintPopH = subY - offset;
      hintPosY = subY;
    } else {
      hintPopH = cfgY - offset;
      hintPosY = cfgY;
    }
    hintRect.top = bgy - offset;
    hintRect.bottom = hintRect.top + bgh;
    // hintY changes only when the sub-sprite has height; otherwise it keeps its previous value.
    if(subH > 0) {
      hintY = subTop - offset;
    }
  }
  
  /**
   * With no fixed hint slot, chooses the hint and sub slots by the current key's state and
   * recomputes the layout on each call. Any state outside 0..4 leaves both slots null.
   */
  private final void loadHintConfig() {
    if(hasHintConfig) {
      return;
    }
    
    hintSubCfg = null;
    hintCfg = null;
    switch(KeyMapController.currentKey.state) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
      if(config.skin.hintIds != null) {
        hintCfg = config.skin.getSlot(config.skin.hintIds[KeyMapController.currentKey.state]);
        // Only hintIds is null-checked, but hintSubIds is indexed by the same state, so it must
        // hold an entry for every state 0..4.
        hintSubCfg = config.skin.getSlot(config.skin.hintSubIds[KeyMapController.currentKey.state]);
        if(hintCfg != null) {
          computeHintLayout();
        }
      }
      break;
    default:
      break;
    }
  }
  
  private final void drawBar(Canvas canvas) {
    if(barTextSize == 0) {
      return;
    }

    Rect rect = new Rect();
    
    SpriteConfig scfg = config.skin.getSlot(config.skin.barId);
    if(scfg != null) {
      Sprite sprite = SkinManager.dictCache.getEntry(scfg.width);
      if(sprite != null) {
        rect.set(barRect);
        sprite.draw(canvas, paint, rect, false, false);
      }
    }
    
    scfg = config.skin.getSlot(config.skin.barSubId);
    if(scfg != null) {
      Sprite sprite = SkinManager.dictCache.getEntry(scfg.width);
      if(sprite != null) {
        // Centered on the display, not on barRect, which can be pinned to a screen edge.
        rect.left = AppState.displayRect.centerX() - (scfg.positionRange[0] >> 1);
        rect.right = rect.left + scfg.positionRange[0];
        rect.top = barTextY;
        rect.bottom = barTextY + scfg.positionRange[1];
        sprite.draw(canvas, paint, rect, false, false);
      }
    }
    
    paint.setTextSize(barTextSize);
    // Every cell shares one top and bottom, so the first cell's center gives the baseline for all
    // of them.
    int cy = barCellRects[0].centerY() + (barTextSize >> 1) - AppState.spacing;
    Sprite cellSprite = SkinManager.dictCache.getEntry(config.skin.cellSpriteId);
    for(int i = 0; i < cellCount; i++) {
      if(cellSprite != null) {
        rect.set(barCellRects[i]);
        rect.left += AppState.spacing;
        rect.right -= AppState.spacing;
        // The selected cell draws its sprite in the pressed state and its text in barSelColor.
        cellSprite.draw(canvas, paint, rect, i == selectedIndex, false);
      }
      
      if(i == selectedIndex) {
        paint.setColor(barSelColor);
      } else {
        paint.setColor(barColor);
      }
      canvas.drawText(barChars[i], barCellRects[i].centerX(), cy, paint);
    }
  }

  public final String getChosenStr() {
    return selectedIndex >= 0 && selectedIndex < cellCount ? barChars[selectedIndex] : null;
  }
    
  /**
   * Must run before any setter. With no bar slot it returns before computing any bar geometry.
   * frameFlags act as left, top, right and bottom padding.
   */
  public final void init() {
    config = AppState.imeSkinConfig;
    if(config.skin.getSlot(config.skin.hintId) != null) {
      hasHintConfig = true;
      hintCfg = config.skin.getSlot(config.skin.hintId);
      hintSubCfg = config.skin.getSlot(config.skin.hintSubId);
      computeHintLayout();
    } else {
      hasHintConfig = false;
    }
    
    SpriteConfig scfg = config.skin.getSlot(config.skin.barId);
    if(scfg == null) {
      return;
    }
    
    Sprite bar = SkinManager.dictCache.getEntry(scfg.height);
    if(bar == null) {
      barTextSize = 0;
    } else {
      barTextSize = bar.scaledWidth;
      barColor = bar.normalColor;
      barSelColor = bar.pressedColor;
    }

    // Ten cells span the full width. For example, screenWidth 800 gives 80.
    cellWidth = AppState.screenWidth / 10;
    barPadding = scfg.frameFlags;
    
    barRect = new Rect();
    int bgh = scfg.positionRange[1];
    cellHeight = bgh - barPadding[1] - barPadding[3];
    int cfgY = scfg.sizeRange[1];
    int bgy = cfgY - bgh;
    int subY, subTop, subH;
    
    scfg = config.skin.getSlot(config.skin.barSubId);
    if(scfg != null) {
      subH = scfg.positionRange[1];
      subY = scfg.sizeRange[1];
      subTop = subY - subH;
    } else {
      subH = 0;
      subY = cfgY;
      subTop = cfgY;
    }

    // Same enclosing-box calculation as computeHintLayout, using the bar slot and the bar sub
    // slot.
    int offset;
    if(subTop < bgy) {
      offset = subTop;
    } else {
      offset = bgy;
    }
    if(subY > cfgY) {
      barPopH = subY - offset;
      barPosY = subY;
    } else {
      barPopH = cfgY - offset;
      barPosY = cfgY;
    }
    
    barRect.top = bgy - offset;
    barRect.bottom = barRect.top + bgh;
    if(subH > 0) {
      barTextY = subTop - offset;
    }
  }
  
  /**
   * Selects the cell whose center is nearest x. x left of the first cell picks 0, and x right of
   * the last cell picks the last cell. Between them, only distances under AppState.minWidth count,
   * so chosen can stay -1. Example: centers 40, 120 and 200 with x=130 give distances 90, 10 and
   * 70, so cell 1 is chosen.
   */
  public final void lockonCell(int x) {
    int chosen = -1;
    int dist = AppState.minWidth;
    if(cellCount > 0) {
      if(x < barCellRects[0].left) {
        chosen = 0;
      } else if(x > barCellRects[cellCount - 1].right) {
        chosen = cellCount - 1;
      } else { 
        for(int i = 0; i < cellCount; i++) {
          int dx = Math.abs(x - barCellRects[i].centerX());
          if(dx < dist) {
            dist = dx;
            chosen = i;
          }
        }
      }
    } 

    if(chosen != selectedIndex) {
      selectedIndex = chosen;
      // Removing the pending callback first merges quick moves into a single repaint 175 ms after
      // the last change.
      removeCallbacks(this);
      postDelayed(this, 175);
    }
  }
  
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
      dismiss();
    }    
    return false;
  }
  
  /**
   * Leaves the popup and showingTip as they are. drawTip then draws nothing until setTip decodes
   * the bitmaps again.
   */
  public void releaseTip() {
    tipBackground = null;
    tipArrow = null;
  }
  
  /**
   * Fills the candidate bar.
   * @param chars - the characters to show; for a number bar chars[0..14] hold three
   *   groups of five characters and chars[15..18] hold the counts used for the layout
   * @param isNumberBar - whether chars is laid out as a number bar
   */
  public final void setBarChars(char[] chars, boolean isNumberBar) {
    ensurePopup();
    if(chars != null) {
      showingTip = false;
    }
    // Null chars switches back to hint drawing but leaves showingTip unchanged.
    if(chars == null) {
      barMode = false;
    } else {
      barMode = true;

      if(isNumberBar) {
        cellCount = chars[15] + chars[17];
      } else {
        cellCount = chars.length;
      }
      
      // Cells plus left and right padding, capped at minWidth. Example: 5 cells of 80 with padding
      // 10 and 10 gives 420.
      int width = cellCount * cellWidth + (barPadding[0] + barPadding[2]);
      if(width > AppState.minWidth) {
        width = AppState.minWidth;
      }
      
      posY = barPosY;
      popH = barPopH;
      int cx = AppState.displayRect.centerX();
      int offsetx = width >> 1;
            
      int listIndex = 0, exprIndex1 = 0, exprIndex2 = 0, aeIndex1 = 0;
      barChars = new String[cellCount];
      // The bar is centered on the display unless an edge would pass the padding margin, in which
      // case it is pinned to that side. The side also orders the number groups: left gives list,
      // expr2, ae, expr1; right gives expr1, ae, expr2, list; centered gives ae, list, expr2,
      // expr1.
      if(cx - offsetx < 0 - barPadding[0]) {
        cx = 0 - barPadding[0];
        if(isNumberBar) {
          listIndex = 0;
          exprIndex2 = listIndex + chars[16];
          aeIndex1 = exprIndex2 + chars[18];
          exprIndex1 = aeIndex1 + chars[17];
        }
      } else if(cx + offsetx > AppState.minWidth + barPadding[2]) {
        cx = AppState.minWidth + barPadding[2] - width;
        if(isNumberBar) {
          exprIndex1 = 0;
          aeIndex1 = exprIndex1 + chars[17];
          exprIndex2 = aeIndex1 + chars[17];
          listIndex = exprIndex2 + chars[18];
        }
      } else {
        cx -= offsetx;
        if(isNumberBar) {
          aeIndex1 = 0;
          listIndex = aeIndex1 + chars[17];
          exprIndex2 = listIndex + chars[16];
          exprIndex1 = exprIndex2 + chars[18];
        }
      }

      barRect.left = cx;
      barRect.right = cx + width;
      // The display center is restored for the initial lockonCell.
      cx = AppState.displayRect.centerX();
      
      barCellRects = new Rect[cellCount];
      int left = barRect.left + barPadding[0];
      int top = barRect.top + barPadding[1];
      int right = left + cellWidth;
      int bottom = top + cellHeight;
      
      for(int i = 0; i < cellCount; i++) {
        barCellRects[i] = new Rect(left, top, right, bottom);
        left += cellWidth;
        right += cellWidth;
      }
      
      // Runs before the fill loop advances the index counters, so listIndex and exprIndex2 still
      // point at the first cell of their group.
      selectedIndex = -1;
      if(isNumberBar) {
        if(chars[16] > 0) {
          selectedIndex = listIndex;
        } else if(chars[18] > 0) {
          selectedIndex = exprIndex2;
        } else {
          lockonCell(cx);
        }
      } else {
        lockonCell(cx);
      }
      
      if(isNumberBar) {
        // Each group holds five slots, and zero chars are skipped. Every non-zero char in
        // chars[5..9] fills two cells, one in the ae group and one in the expr1 group.
        for(int j = 0; j < 5; j++){
          if(chars[j] != 0){
            barChars[listIndex] = String.valueOf(chars[j]);
            listIndex++;
          }
          if(chars[j + 5] != 0){
            barChars[aeIndex1] = String.valueOf(chars[j + 5]);
            aeIndex1++;
            // the same letter shifted by 0x20 (lower to upper case)
            barChars[exprIndex1] = String.valueOf((char)(chars[j + 5] - 0x20));
            exprIndex1++;
          }
          if(chars[j + 10] != 0){
            barChars[exprIndex2] = String.valueOf(chars[j + 10]);
            exprIndex2++;
          }         
        }
      } else {
        for(int j = 0; j < barChars.length;j++){
          char c = chars[j];
          barChars[j] = String.valueOf(c);
        }    
      }  
    }
  }

  /**
   * Switches to hint mode. popW becomes the larger of the measured text plus horizontal padding
   * and the configured hint width. Example: text 50 with padding 8 and 8 gives 66, which is below
   * a width of 80, so popW is 80. A null str leaves popW and popH unchanged but still resets posX
   * and posY.
   */
  public final void setHintStr(String str) {
    ensurePopup();
    if(str != null) {
      showingTip = false;
    }
    hintStr = str;
    barMode = false;
    
    // config is null until init, so per-state slots are loaded only after it.
    if(config != null) {
      loadHintConfig();
    }
    if(str != null && hintTextSize > 0) {
      paint.setTextSize(hintTextSize);
      int width = (int)paint.measureText(str);
      if(width + hintPadding[0] + hintPadding[2] > hintWidth) {
        popW = width + hintPadding[0] + hintPadding[2];
      } else {
        popW = hintWidth;
      }
    }
    if(str != null) {
      popH = hintPopH;
    }
    posX = hintX;
    posY = hintPosY;
  }
  
  /**
   * Text is 16 pixels scaled by pixelScale, with one margin on each side. Example: scale 1.5 and
   * margin 6 give text 24 and tipHeight 36. The bitmaps are decoded once and kept until dismiss or
   * releaseTip.
   */
  public final void setTip(String str) {
    ensurePopup();
    popup.setOutsideTouchable(true);
    showingTip = true;
    barMode = false;
    tipStr = str;
    tipTextHeight = (int)(16 * AppState.pixelScale);
    paint.setTextSize(tipTextHeight);
    paint.setColor(0xffffffff);
    paint.setAntiAlias(true);
    int textWidth = (int)paint.measureText(str);
    tipHeight = tipTextHeight + 2 * AppState.margin;
    
    if(tipBackground == null) {
      Bitmap raw = BitmapFactory.decodeResource(getContext().getResources(), 2130837506);
      tipBackground = new NinePatch(raw, raw.getNinePatchChunk(), null);
      tipArrow = BitmapFactory.decodeResource(getContext().getResources(), 2130837610);
    }
    popW = textWidth + 2 * AppState.margin;
    popH = tipHeight + tipArrow.getHeight() - 4;
  }
  
  /**
   * The popup must already exist, which any setter's ensurePopup guarantees. With BOTTOM|LEFT
   * gravity, x and y are offsets from the target window's bottom-left corner.
   */
  public final void updateWin(View target, int x, int y) {
    if(!popup.isShowing()) {
      popup.showAtLocation(target, Gravity.BOTTOM | Gravity.LEFT, x, y);
    }
    popup.update(x, y, popW, popH);
    postInvalidate(0, 0, popW, popH);
  }

  @Override
  public final void run() {
    postInvalidate();
  }
}
