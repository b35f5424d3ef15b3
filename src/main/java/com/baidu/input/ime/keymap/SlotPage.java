/*
 * Block of 256 slots, all built up front and tied to one table.
 */
package com.baidu.input.ime.keymap;

class SlotPage {
   final SlotTable owner;
   Slot[] slots;


   SlotPage(SlotTable p) {
      owner = p;
      slots = new Slot[256];
      for (int i = 0; i < slots.length; i++)
         slots[i] = new Slot(p);
   }
}
