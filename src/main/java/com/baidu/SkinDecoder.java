/*
 * Loads skin settings. For edition 1 it decodes a single private bitmap; otherwise it reads a
 * config file under dataDir that ConfigParser parses. While parsing, onSectionKey flags each known
 * section and onKeyValues fills fields by section and key id. The same key ids fill different
 * fields in different sections. After parsing, load may read the skin image and build a nine-patch
 * chunk. reset runs at the start of each load.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import java.io.FileInputStream;

public final class SkinDecoder extends ConfigParser {
  public boolean hasSkinImage = false;
  public boolean hasBackground = false;
  public boolean hasForeground = false;
  public boolean hasOverlay = false;
  public boolean hasShadow = false;
  /**
   * Set by key 27 of the skin image section; only then is the image file read.
   */
  private boolean loaded2 = false;
  public byte skinType;
  /**
   * When no image file is loaded, a nonzero value keeps the skin image as type 10.
   */
  public int frameCount;

  public int widthA;
  public int heightA;
  public int widthB;
  public int heightB;

  public int leftPad;
  public int topPad;
  public int rightPad;
  public int bottomPad;

  public int layoutCount;
  public int layoutX;
  public int layoutY;

  public int iconId;
  public Bitmap skinBitmap;
  public byte[] skinBytes;

  /**
   * Set only by key 26; the nine-patch step reads it.
   */
  private Rect bounds;

  /**
   * frameCount, iconId, skinBytes and bounds are not cleared here and keep earlier values until
   * parsing sets them.
   */
  public final void reset() {
    hasSkinImage = false;
    hasBackground = false;
    hasForeground = false;
    hasOverlay = false;
    hasShadow = false;
    loaded2 = false;

    widthA = 0;
    heightA = 0;
    widthB = 0;
    heightB = 0;

    leftPad = 0;
    topPad = 0;
    rightPad = 0;
    bottomPad = 0;

    layoutCount = 0;
    layoutX = 0;
    layoutY = 0;

    skinType = 0;
    skinBitmap = null;
  }

  @Override
  protected final void onSectionKey(int sectionId) {
    // Unknown section ids are ignored.
    switch (sectionId) {
      case 4407630:
        hasBackground = true;
        break;
      case 4999507:
        hasForeground = true;
        break;
      case 4804176:
        hasOverlay = true;
        break;
      case 4999502:
        hasShadow = true;
        break;
      case 5259598:
        hasSkinImage = true;
        break;
    }
  }

  @Override
  protected final void onKeyValues(int secId, int keyId, int value) {
    // Values are hex except skinType, which is decimal, and the rect, which is a list.
    switch (secId) {
      case 5259598:
        switch (keyId) {
          case 95:
            frameCount = parseHex(value);
            break;
          case 27:
            loaded2 = true;
            skinType = (byte)parseDecimal(value);
            break;
          case 26:
            // Stored as x, y, width, height: 10,20,30,40 gives right 40 and bottom 60.
            int[] rect = parseIntList(value, 4);
            bounds = new Rect();
            bounds.left = rect[0];
            bounds.top = rect[1];
            bounds.right = rect[0] + rect[2];
            bounds.bottom = rect[1] + rect[3];
            break;
        }
        break;
      case 4407630:
        switch (keyId) {
          case 95:
            widthA = parseHex(value);
            break;
          case 97:
            widthB = parseHex(value);
            break;
          case 96:
            heightA = parseHex(value);
            break;
          case 98:
            heightB = parseHex(value);
            break;
        }
        break;
      case 4999507:
        switch (keyId) {
          case 95:
            leftPad = parseHex(value);
            break;
          case 97:
            rightPad = parseHex(value);
            break;
          case 96:
            topPad = parseHex(value);
            break;
          case 98:
            bottomPad = parseHex(value);
            break;
        }
        break;
      case 4804176:
        switch (keyId) {
          case 95:
            layoutCount = parseHex(value);
            break;
          case 97:
            layoutX = parseHex(value);
            break;
          case 99:
            layoutY = parseHex(value);
            break;
        }
        break;
      case 4999502:
        switch (keyId) {
          case 97:
            iconId = parseHex(value);
            break;
        }
        break;
    }
  }

  public final void load(int edition) {
    reset();
    try {

      StringBuilder prefix = new StringBuilder();
      // Edition 1 returns here without reading the config file.
      if (edition == 1) {
        hasSkinImage = true;
        skinBitmap = BitmapFactory.decodeStream(appContext
            .openFileInput(ResourceStrings.mainLabels[29]));
        if (skinBitmap != null)
          skinType = (byte) (DeviceInfo.isSmallScreen(skinBitmap
              .getWidth(), skinBitmap.getHeight()) ? 3 : 4);
        return;
      }

      // Config and image share this prefix and differ only in file name.
      prefix.append(AppState.dataDir);
      prefix.append(ResourceStrings.mainLabels[31]);
      data = FileUtil.readFile(prefix.toString()
          + ResourceStrings.mainLabels[33], false);
      parse(data, true);

      if (hasSkinImage) {
        if (loaded2) {
          FileInputStream is = new FileInputStream(prefix.toString()
              + ResourceStrings.mainLabels[32]);
          if (is == null)
            loaded2 = false;
          else
            skinBitmap = BitmapFactory.decodeStream(is);
          // Needs bounds from key 26 and a decoded bitmap; if either is missing, the exception
          // goes to the catch below.
          if (skinType == 9) {
            NinePatchLoader.buildChunk(bounds.left, bounds.right,
                bounds.top, bounds.bottom, skinBitmap.getWidth(), skinBitmap
                    .getHeight());
            skinBytes = NinePatchLoader.chunkData;
          }
        }
        // Without a loaded image, the skin image is kept only when frameCount is nonzero.
        if (!loaded2) {
          if (frameCount == 0)
            hasSkinImage = false;
          else
            skinType = 10;
        }
      }
    } catch (Exception e) {
      // Fields parsed before the failure stay as they were.
      hasSkinImage = false;
      skinBitmap = null;
    }
  }

}
