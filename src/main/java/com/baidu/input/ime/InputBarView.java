/*
 * Draws the service's composed text in a full-width strip whose height is the skin text size plus
 * two spacings. init reads the colors, text size and background sprite from the bar skin, then
 * requests layout; onMeasure reports the bounds set there. On each draw, the background is either
 * a sprite or a filled rectangle with a border. The text goes on top, trimmed with ".." marks when
 * it is wider than the strip.
 */
package com.baidu.input.ime;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.baidu.BarSkinConfig;
import com.baidu.SkinManager;
import com.baidu.Sprite;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;

/**
 * The class to show InputBar
 */
public final class InputBarView extends View {
  private CompositionEngine service;
  
  private Paint paint;
  private Rect bounds;
  private BarSkinConfig barConfig;
  private Sprite bgDrawable;
  private byte ellipsisWidth;
  /**
   * A non-zero bgColor selects the filled rectangle over the sprite, and a textColor of 0 turns
   * text drawing off.
   */
  private int bgColor, textColor, textSize, borderColor;

  public InputBarView(ImeService context) {
    super(context);
    service = ImeService.settingsManager;
    
    paint = new Paint();
    bounds = new Rect();
  }

  /**
   * Text that fits, measured with spacing on both sides, shrinks the background to its own width
   * and is drawn at x=spacing. Example: text 200 wide with spacing 4 gives a rect 208 wide. Wider
   * text keeps the full bounds and is trimmed.
   */
  private final void drawBarText(Canvas canvas, String text) {
    int length = text.length();
    Rect rect = new Rect(bounds);
    
    int width = (int)(paint.measureText(text) + (AppState.spacing << 1));
    boolean flagA = false;
    if(width > bounds.right) {
      width = AppState.screenWidth;
      flagA = false;
    } else {
      rect.right = width;
      flagA = true;
    }
    
    if(bgColor == 0) {
      if(bgDrawable != null) {
        bgDrawable.draw(canvas, paint, rect, false, false);
      }
    } else {
      paint.setColor(bgColor);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(rect, paint);
      // Pulls the right and bottom edges in by one pixel before the border stroke is drawn.
      rect.right--;
      rect.bottom--;
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(borderColor);
      canvas.drawRect(rect, paint);
    }

    if(textColor != 0) {
      // Taken before the insets change rect.
      int baseline = rect.centerY() + (textSize >> 1) - AppState.spacing;
      rect.left += AppState.spacing;
      rect.right -= AppState.spacing;
      paint.setAntiAlias(true);
      paint.setColor(textColor);
      paint.setTextAlign(Paint.Align.LEFT);
      
      if(flagA) {
        canvas.drawText(text, AppState.spacing, baseline, paint);
      } else {
        boolean cha = false, chb = false;
        StringBuilder strBuild = new StringBuilder();
        if(service.confirmedLength == 0) {
          // nothing confirmed yet: show as much of the tail of the text as fits
          canvas.drawText("..", rect.left, baseline, paint);
          rect.left += ellipsisWidth;
          int widthA = rect.width();
          
          // Walks from the last character, adding up widths, and stops at the first one that would
          // overflow, keeping the longest suffix that fits.
          for(int i = length - 1, byteCount = 0; i >= 0; i--) {
            char c = text.charAt(i);
            byteCount += paint.measureText(String.valueOf(c));
            if(byteCount > widthA) {
              break;
            } else {
              strBuild.insert(0, c);
            }
          }
        } else {
          strBuild.append(text);
          // trim the head and/or the tail while either part is wider than half the bar
          int widthA = rect.width() >> 1;
          int widthB = (int)paint.measureText(service.getComposedSnapshot());
          cha = widthB > widthA;
          int widthC = (int)paint.measureText(service.cachedText);
          chb = widthC > widthA;
          
          if(cha) {
            // the content has to be truncated in the head
            canvas.drawText("..", rect.left, baseline, paint);
            rect.left += ellipsisWidth;
          }
          
          if(chb) {
            // the content has to be truncated in the tail
            rect.right -= ellipsisWidth;
            canvas.drawText("..", rect.right, baseline, paint);
          }
          
          int widthD = rect.width() >> 1;
          // Each pass drops one head character while the head is still too wide and one tail
          // character while the tail is; each flag clears once its part fits half. Example: widthD
          // 100, widthB 150, widthC 90 drops head characters until widthB is at most 100, then
          // stops.
          while(((widthB + widthC) >> 1) > widthD) {
            if(cha) {
              char c = strBuild.charAt(0);
              strBuild.deleteCharAt(0);
              widthB -= paint.measureText(String.valueOf(c));
              if(widthB <= widthD) {
                cha = false;
              }
            }
            
            if(chb) {
              int i = strBuild.length() - 1;
              char c = strBuild.charAt(i);
              strBuild.deleteCharAt(i);
              widthC -= paint.measureText(String.valueOf(c));
              if(widthC <= widthD) {
                chb = false;
              }
            }
            
            if(!cha && !chb) {
              break;
            }
          }
        }
        
        String ssText = strBuild.toString();
        canvas.drawText(ssText, rect.left, baseline, paint);
      }
    }
  }
  
  @Override
  public final void draw(Canvas canvas) {
    // Cleared on every draw; init sets it back to true.
    service.changed = false;
    String text = service.getComposedText();
    if(text != null && text.length() != 0) {
      drawBarText(canvas, text);
    }
  }
  
  /**
   * Does nothing without a bar skin. In overlay mode, with an overlay present, the colors come
   * from the decoder fields, are darkened when ImeSettings.hasFeature is set, and the background
   * sprite is dropped. Without a text sprite, textColor is 0 and bounds keep their old size.
   */
  public final void init() {
    barConfig = AppState.barSkinConfig;
    if(barConfig != null) {
      Sprite barTxt = SkinManager.dictCache.getEntry(barConfig.textId);
      if(barTxt != null) {
        textSize = barTxt.scaledWidth;
        bounds.set(0, 0, AppState.screenWidth, barTxt.scaledWidth + (AppState.spacing << 1));
        // set colors according to the skin
        if(SkinManager.overlayMode > 1 && SkinManager.decoder.hasOverlay) {
          textColor = SkinManager.decoder.layoutCount;
          bgColor = SkinManager.decoder.layoutX;
          borderColor = SkinManager.decoder.layoutY;
          if(ImeSettings.hasFeature) {
            textColor = Sprite.darkenColor(textColor);
            bgColor = Sprite.darkenColor(bgColor);
            borderColor = Sprite.darkenColor(borderColor);
          }
        } else {
          textColor = barTxt.normalColor;
        }
        
        paint.setTextSize(textSize);
        // width of the ellipsis plus one pixel
        ellipsisWidth = (byte)(paint.measureText("..") + 1);
      } else {
        textColor = 0;
      }
      
      if(SkinManager.overlayMode > 1 && SkinManager.decoder.hasOverlay) {
        bgDrawable = null;
      } else {
        bgDrawable = SkinManager.dictCache.getEntry(barConfig.backgroundId);
        if(bgDrawable != null) {
          bgColor = bgDrawable.normalColor;
          borderColor = bgDrawable.borderColor;
        } else {
          // With both colors at 0, drawBarText takes the sprite branch, and since the sprite is
          // null it draws no background.
          bgColor = borderColor = 0;
        }
      }
      
      service.changed = true;
      // Asks for a new measure so onMeasure reports the new bounds.
      requestLayout();
    }
  }
  
  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the measure specs, so the size stays zero until init finds a text sprite.
    setMeasuredDimension(bounds.width(), bounds.height());
  }
}
