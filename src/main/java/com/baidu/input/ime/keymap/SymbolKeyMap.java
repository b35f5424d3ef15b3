/*
 * Keyboard map for symbol layouts that registers itself in groups 16 and 32 only when valueC is 0,
 * and maps swipes over symbol keys to candidate columns.
 */
package com.baidu.input.ime.keymap;

import com.baidu.input.ime.ImeSettings;

public final class SymbolKeyMap extends KeyMapController {

   public SymbolKeyMap(byte type) {
      super(type);
   }


   @Override
   protected final void onAttached() {
      switch (imeConfig.group) {
		case 16:
			if (keyboardLayout.valueC == 0 && imeConfig.subMode == 1)
				registerKeyMap();
			else
				imeConfig.flag = ImeSettings.autoUp;
			break;
		case 32:
			if (keyboardLayout.valueC == 0)
				registerKeyMap();
			break;
		}
      setCandidates((String[])null);

      if (candidateStyle.mode == 0)
      	capsEnabled = true;
   }


   @Override
   protected final void onSwipeMove(int cx, int cy) {
      if (!keyOutput.selected) {
         int fireCode = keyOutput.code;
         // Codes with 0x80000 in the upper bits select column low byte minus 65, so 0x80043
         // selects column 2; a failed selection drops the output.
         if ((fireCode & 0xFF0000) == 0x80000)
            if (!candidateList.selectAtX((fireCode & 0xff) - 65))
               keyOutput.clear();
      }
   }
}
