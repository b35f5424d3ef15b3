/*
 * Holds one slot: the share counts of up to eight entries in bytes, how many are used in length, a
 * flag and an int value.
 */
package com.baidu.input.ime.keymap;

import java.util.Arrays;

class Slot {
   byte[] bytes;
   byte length;
   byte flag;
   int value;

   final SlotTable owner;


   Slot(SlotTable p) {
      owner = p;
      bytes = new byte[8];
   }

   void reset() {
      Arrays.fill(bytes, (byte)0);
      length = 0;
      flag = 0;
      value = 0;
   }


   void copyFrom(Slot slot) {
      length = slot.length;
      flag = slot.flag;
      value = slot.value;
      // All eight bytes are copied, whatever length is.
      System.arraycopy(slot.bytes, 0, bytes, 0, 8);
   }

}
