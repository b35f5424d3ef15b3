package com.baidu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;

import java.io.UnsupportedEncodingException;

/**
 * A key for keyboard
 */
public final class KeyPainter extends AsciiParser {

  public int mainIconId; // id of main key background icon
  public int subKeyIds[]; // ids of sub key background icon, null
  // means no sub keys
  public int[] subKeyOffsets;

  public int defaultCode; // default soft key code to be sent
  public int primaryCode;
  public int upCode; // soft key code to be sent in up mode
  public int downCode; // soft key code to be sent in down mode
  public int leftCode; // soft key code to be sent in left mode
  public int kind;
  public int longPressCode; // long press state code
  public int hintCode;

  private String primaryText;
  private String defaultText;
  private String upText;
  private String downText;
  private String altText;

  public int primaryCode2;

  private boolean hitRectSet;
  private short[] keyMatchPairs = null;
  public Rect bounds = new Rect();
  public Rect hitRect = new Rect();

  public String label;
  public boolean dirty = false; // a key code has been assigned while parsing

  public int state;
  public boolean hasRepeatKey = false;

  // compute key rect of a sub key icon. sub is sprite of sub key, sidx is
  // index of the offset pair used for this sub key
  private final void computeSubRect(Rect mrect, boolean press, Sprite sub,
      int sidx) {
    // With no sub keys mrect is left exactly as the caller passed it.
    if (subKeyIds == null)
      return;
    // The pressed image can differ in size from the normal one, so the rect is sized from
    // whichever will be drawn.
    int id = press?sub.pressedImageId:sub.imageId;
    SkinBitmap img = SkinManager.dictCache.getImage(id);
    if (img == null)
      mrect.set(0, 0, 0, 0);
    else {
      int[] si = img.getScaledSize();
      // Centres the icon on the key: a key centred at x 100 with a 30 px wide icon gives left 85.
      mrect.left = bounds.centerX() - (si[0] >> 1);
      mrect.top = bounds.centerY() - (si[1] >> 1);
      // Offsets are stored flat as x,y pairs, so pair 2 reads offsets[4] and offsets[5]. Index 0
      // or anything above keyCount means no shift.
      if (sidx > 0 && sidx <= SkinManager.keyCount) {
        mrect.left += SkinManager.scaledOffsets[sidx << 1];
        mrect.top += SkinManager.scaledOffsets[(sidx << 1) + 1];
      }
      mrect.right = mrect.left + si[0];
      mrect.bottom = mrect.top + si[1];
    }
  }

  // parses pairs of numbers separated by '_' and '|'
  private final void parseKeyDesc(byte text[], int textLength) {
    // Each '_' ends one pair, so the array holds two shorts per '_'.
    byte count = 0;
    for (int i = 0; i < textLength; i++) {
      if (text[i] == '_')
        count++;
    }
    keyMatchPairs = new short[count << 1];
    int k = 0;
    short num = 0;
    for (int i = 0; i < textLength; i++) {
      byte ch = text[i];
      // Digits build a decimal number and every other byte is skipped. For example "3_65|4_66"
      // gives {3, 65, 4, 66}.
      if (ch >= '0' && text[i] <= '9')
        num = (short) (num * 10 + (ch & 0x0f));
      else if (ch == '_') {
        keyMatchPairs[k++] = num;
        num = 0;
      } else if (ch == '|') {
        keyMatchPairs[k++] = num;
        num = 0;
      }
    }
    // A trailing number with no '|' after it is stored here. A trailing 0 needs no store because
    // the slot is already 0.
    if (num > 0)
      keyMatchPairs[k] = num;
  }

  /**
   * Actions 0 and 5 give primaryCode2, and any unlisted action gives defaultCode.
   */
  public final int getCodeByType(byte action) {
    int res = primaryCode2;
    switch (action) {
      case 6:
        res = kind;
        break;
      case 7:
        res = longPressCode;
        break;
      case 4:
        res = leftCode;
        break;
      case 1:
        res = upCode;
        break;
      case 3:
        res = downCode;
        break;
      case 5:
      case 0:
        res = primaryCode2;
        break;
      default:
        res = defaultCode;
        break;
    }
    return res;
  }

  /**
   * Text is set only for codes that were decoded as 65536 or 131072, so other actions give null.
   */
  public final String getTextByType(int action) {
    String res;
    switch (action) {
      case 1:
        res = upText;
        break;
      case 4:
        res = altText;
        break;
      case 3:
        res = downText;
        break;
      case 0:
        res = primaryText;
        break;
      default:
        res = defaultText;
        break;
    }
    return res;
  }

  /**
   * The pairs are (AppState.keyEnabled index, code). This returns the code of the first pair whose
   * state is set, or 0 if none is. Call it only after field 45 was parsed, since keyMatchPairs is
   * null until then.
   */
  public final short getMatchedCode() {
    int l = keyMatchPairs.length;
    if (l == 2)
      return AppState.keyEnabled[keyMatchPairs[0]] ? keyMatchPairs[1] : 0;
    for (int i = 0; i < l; i += 2)
      if (AppState.keyEnabled[keyMatchPairs[i]])
        return keyMatchPairs[i + 1];
    return 0;
  }

  public final void parseField(int fieldId, byte p[], int plength) {
    switch (fieldId) {
      case 19:
        upCode = decodeChar(p, plength);
        // 65536 and 131072 mark text keys. Adding the action number keeps each direction distinct,
        // matching getCodeByType: up 65537, default 65538, down 65539, left 65540, primary +0.
        if ((upCode == 65536) || (upCode == 131072))
          try {
            upCode += 1;
            upText = new String(p, 0, plength, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
        dirty = true;
        break;
      case 18:
        leftCode = decodeChar(p, plength);
        if ((leftCode == 65536) || (leftCode == 131072))
          try {
            leftCode += 4;
            altText = new String(p, 0, plength, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
        dirty = true;
        break;
      case 20:
        downCode = decodeChar(p, plength);
        if ((downCode == 65536) || (downCode == 131072))
          try {
            downCode += 3;
            downText = new String(p, 0, plength, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
        dirty = true;
        break;
      case 16:
        defaultCode = decodeChar(p, plength);
        if ((defaultCode == 65536) || (defaultCode == 131072))
          try {
            defaultCode += 2;
            defaultText = new String(p, 0, plength, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
        // Unlike the other code fields, the default code does not set dirty.
        break;
      case 17:
      case '\104':
        primaryCode2 = decodeChar(p, plength);
        if ((primaryCode2 == 65536) || (primaryCode2 == 131072))
          try {
            primaryCode2 += 0;
            primaryText = new String(p, 0, plength, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
        dirty = true;
        break;
      case 21:
        hintCode = decodeChar(p, plength);
        break;
      case 36:
        label = new String(p, 0, plength);
        // A label also overwrites kind, so a kind field (22) parsed later replaces it and the
        // field order matters.
        kind = 983162;
        break;
      case 42:
        subKeyIds = parseIntList(p, plength, 5);
        break;
      case 75:
        subKeyOffsets = parseIntList(p, plength, 5);
        break;
      case 41:
        mainIconId = parseDecimal(p, plength);
        break;
      case 45:
        parseKeyDesc(p, plength);
        hasRepeatKey = keyMatchPairs!=null;
        break;
      case 22:
      case '\105':
        kind = decodeChar(p, plength);
        break;
      case 25: {
        int []r = parseIntList(p, plength, 4);
        bounds.left = r[0];
        bounds.top = r[1];
        bounds.right = r[0] + r[2];
        bounds.bottom = r[1] + r[3];
        // Values are x,y,w,h, so "10,20,30,40" gives (10,20)-(40,60). The hit rect follows the
        // bounds unless field 50 was already parsed.
        if (!hitRectSet)
          hitRect.set(bounds);
        break;
      }
      case '\103':
        longPressCode = decodeChar(p, plength);
        break;
      case 50:{
        hitRectSet = true;
        int []r = parseIntList(p, plength, 4);
        hitRect.left = r[0];
        hitRect.top = r[1];
        hitRect.right = r[0] + r[2];
        hitRect.bottom = r[1] + r[3];
        break;
      }
      default:
        break;
    }
  }

  public final void drawSubKeys(Canvas canvas, Paint paint, Rect dst,
      int dx, byte kType, int scolor) {
    // A quarter of the key height. Sub icons shifted vertically by more than this are drawn as
    // sprites, not as plain bitmaps.
    int maxHeight = bounds.height() >> 2;
    if (subKeyIds == null)
      return;
    // The list ends at the first zero id or after 5 entries. subKeyOffsets must be non-null here,
    // which reset() ensures.
    for (int i = 0; ((i < 5) && (subKeyIds[i] != 0)); i++)
    {
      Sprite sp = SkinManager.dictCache.getEntry(subKeyIds[i]);
      if (sp == null)
        continue;
      computeSubRect(dst, false, sp, subKeyOffsets[i]);
      if (dst.width() <= 0)
        continue;
      dst.left += dx;
      dst.right += dx;
      // Only kType 3 draws the raw image with scolor set on the paint.
      boolean drawFont = kType == 3;
      if (drawFont) {
        drawFont = !(subKeyOffsets != null && subKeyOffsets[i] > 0
            && subKeyOffsets[i] <= SkinManager.keyCount
            && Math.abs(SkinManager.scaledOffsets[(subKeyOffsets[i] << 1) + 1]) > maxHeight);
      }
      if (drawFont) {
        if (sp.image == null)
          sp.loadImage();
        if (sp.image != null) {
          paint.setColor(scolor);
          canvas.drawBitmap(sp.image, dst.left, dst.top, paint);
        }
      } else {
        paint.setAlpha(0xff);
        sp.draw(canvas, paint, dst, false, false);
      }
    }
  }

  /**
   * Paint the key to canvas
   * 
   * @param canvas The canvas to paint onto
   * @param paint paint object
   * @param pressed indicates whether the key is pressed
   * @param dx the horizontal offset of the key, for slide effect
   * @param dst working rect object for drawing, in order to optimize
   *          performance, this rect is reserved specially
   * @param mainKeyOnly draw only main key icon, no sub key icon
   */
  public final void drawKey(Canvas canvas, Paint paint, boolean pressed,
      int dx, Rect dst, boolean mainKeyOnly) {
    Sprite s = SkinManager.dictCache.getEntry(mainIconId);
    if (s != null) {
      dst.set(bounds);
      dst.left += dx;
      dst.right += dx;
      paint.setAlpha(0xff);
      // The last argument is true whenever SkinManager.overlayMode is nonzero.
      s.draw(canvas, paint, dst, pressed,
          SkinManager.overlayMode != 0);
    }

    if (mainKeyOnly || subKeyIds == null)
      return;
    for (int i = 0; ((i < 5) && (subKeyIds[i] != 0)); i++)
    {
      Sprite sp = SkinManager.dictCache.getEntry(subKeyIds[i]);
      if (sp == null)
        continue;
      computeSubRect(dst, pressed, sp, subKeyOffsets[i]);
      if (dst.width() <= 0)
        continue;
      dst.left += dx;
      dst.right += dx;
      paint.setAlpha(0xff);
      sp.draw(canvas, paint, dst, pressed, false);
    }
  }

  public final void reset(boolean skin) {
    // Zero offsets let the draw loops index subKeyOffsets, and 0 means no shift.
    if (subKeyIds != null && subKeyOffsets == null)
      subKeyOffsets = new int[5];
    state = 0;
  }

  /**
   * Result layout: slots 0-4 hold digits, 5-9 hold lowercase letters (only when shift is pressed)
   * and 10-14 hold other codes. Slot 15 is the total count; 16, 17 and 18 count digits, letters
   * and others. Code 0, codes with bits in 0xf0000 and duplicates are skipped.
   */
  public final char[] buildCharSet(boolean isShiftPressed) {
    char[] result = new char[20];
    for (byte i = 0; i < 5; i++) {
      int kc = getCodeByType(i);
      if (kc == 0 || (kc & 0xf0000) != 0)
        continue;
      if (kc >= '0' && kc <= '9') { // number
        for (int j = 0; j < 5; j++) {
          if (result[j] == 0) {
            result[j] = (char) kc;
            ++result[15];
            ++result[16];
            break;
          } else if (result[j] == kc) {
            break;
          }
        }
      } else if (kc < 'a' || kc > 'z') { // other
        for (int j = 10; j < 15; j++) {
          if (result[j] == 0) {
            result[j] = (char) kc;
            ++result[15];
            ++result[18];
            break;
          } else if (result[j] == kc) {
            break;
          }
        }
      } else if (isShiftPressed) {
        for (int j = 5; j < 10; j++) {
          if (result[j] == 0) {
            result[j] = (char) kc;
            ++result[17];
            ++result[15];
            break;
          } else if (result[j] == kc) {
            break;
          }
        }
      }
    }
    return result;
  }
}
