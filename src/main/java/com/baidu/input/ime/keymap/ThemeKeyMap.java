/*
 * Keyboard map that, on attach, reloads a dirty letter map and, on first use, picks a highlight
 * pixelColor once from the color applyMode(3) leaves.
 */
package com.baidu.input.ime.keymap;

import com.baidu.Sprite;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

public final class ThemeKeyMap extends KeyMapController {

   public ThemeKeyMap(byte type) {
      super(type);
   }


  @Override
  protected final void onAttached() {
    if (letterMapEnabled) {
       if (AppState.keymapDirty) {
          AppState.keymapDirty = false;

          resetKeyMap();
          letterMapEnabled = true;
       }
       if (letterHotFlags == null) {
          keyMapLoaded = true;
          letterHotFlags = new byte[27];
          pixelColor = 0;
          // A color left at 0 takes 0xffe5df8a; otherwise brightness is (2R + 5G + B) >> 3, so
          // grey 128 gives 128 and takes 0xffe5df8a, while white gives 255 and takes 0xff3c6baf.
          applyMode((byte)3);

          // pick the highlight color from the brightness of the key color
          if (pixelColor == 0)
             pixelColor = 0xffe5df8a;
          else if ((((pixelColor >> 16 & 0xff) << 1) + (pixelColor >> 8 & 0xff) * 5 + (pixelColor & 0xff) >> 3) < 170)
             pixelColor = 0xffe5df8a;
          else
             pixelColor = 0xff3c6baf;

          if (ImeSettings.hasFeature)
             pixelColor = Sprite.darkenColor(pixelColor);
       }
       // Hot letters are reset on every attach once the map is loaded.
       if (keyMapLoaded)
          resetHotLetters();
    }
  }
}
