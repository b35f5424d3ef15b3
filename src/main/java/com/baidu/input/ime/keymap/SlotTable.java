/*
 * Packs entries into slots of a fixed share capacity from 2 to 8, kept in up to 32 pages of 256
 * slots. allocate turns an entry size into shares of unitSize and places it in the last slot,
 * opening new slots through appendSlot as they fill. head mirrors that last slot: its bytes hold
 * the sizes passed in, its flag forces the next slot, and in modes 1 and 2 its value is the share
 * size all its entries use. Tables come from create, which sets capacity, unitSize and mode;
 * entries are read back by index through getSlot and copySlot.
 */
package com.baidu.input.ime.keymap;

import java.util.Arrays;

/**
 * <p>Description:  arranged slots for use</p>
 *
 */

public class SlotTable {
	byte mode;
	int capacity;
	int unitSize;
	
	Slot head;
	/**
	 * Goes up once per placed entry; each new slot takes it as its value.
	 */
	int cursor;
	int count;
	
	SlotPage[] pages;

	SlotTable() {
		head = new Slot(this);
		head.reset();
		pages = new SlotPage[32];
	}

	/**
	 * Accepts capacities from 2 to 8.
	 * @return table if OK, otherwise null
	 */
	public static SlotTable create(byte max, int unit, byte type) {
		SlotTable ret = null;
		// Out-of-range capacities give null. Mode follows parity and type: create(4, u, 0) gives
		// mode 1, create(4, u, 2) mode 0, create(3, u, 1) mode 2, create(3, u, 0) mode 0.
		if (max >= 2 && max <= 8) {
			ret = new SlotTable();
			if (ret != null) {
				ret.capacity = max;
				ret.unitSize = unit;
				ret.mode = 0;
				// Makes the first allocate open slot 0.
				ret.head.flag = 1;

				// odd capacity
				if ((max & 1) != 0) {
					if (type == 1) {
						ret.mode = 2;
					}
				} else {
					if (type == 2) {
						ret.mode = 0;
					} else {
						ret.mode = 1;
					}
				}
			}
		}

		return ret;
	}

	public int getCount() { return count; }

	public int copySlot(int id, byte[] out) {
		int len, ret;
		ret = 0;
		// out must hold at least 8 bytes; it is zeroed even when id is out of range, and then 0 is
		// returned.
		Arrays.fill(out, 0, 8, (byte)0);
		
		Slot slot = getSlot(id);
		if (slot != null) {
			for (len = 0; len < slot.length && len <= 8; len++) {
				out[len] = (byte)slot.bytes[len];
				ret++;
			}
			ret = slot.length;
		}
		return ret;
	}

	int sumSizes(Slot slot) {
		int ret = 0;
		for (int i = 0; i < slot.length; i++)
			ret += slot.bytes[i];
		return ret;
	}

	public Slot getSlot(int id) {
		Slot slot = null;
		// Ids at or past count give null; id 300 lies on page 1 at index 44.
		if (id < count) {
			int u = id / 256;
			int v = id % 256;
			SlotPage page = pages[u];
			if (page != null)
				slot = page.slots[v];
		}
		return slot;
	}

	Slot appendSlot(int newAttr) {
		Slot ret;

		// The page is created when count reaches a page boundary, e.g. count 256 opens page 1.
		int u = count / 256;
		if (pages[u] == null)
			pages[u] = new SlotPage(this);

		count++;
		// head starts empty for the new slot; value 1 is the smallest uniform share size.
		head.reset();
		ret = getSlot(count - 1);
		ret.value = newAttr;
		head.value = 1;

		return ret;
	}

	/**
	 * Places an entry of size {@code id} into the table.
	 *
	 * @param id int
	 */
	public void allocate(int id) {
		int needSet = 1, shares;
		Slot slot = null;

		// Rounds up: unitSize 10 and size 25 give 3 shares; an entry never takes more than
		// capacity shares.
		shares = (id + unitSize - 1) / unitSize;
		while (needSet == 1) {
			needSet = 0;
			// A set head.flag means the last slot is full, so a fresh one is opened.
			if (head.flag > 0)
				slot = appendSlot(cursor);
			else
				slot = getSlot(count - 1);
			// Undone below when the entry is retried in a new slot, so cursor grows once per
			// entry.
			cursor++;

			// if full capacity share
			if (shares > capacity) {
				shares = capacity;
			}

			if (mode == 0) {
				int sum = sumSizes(slot);
				int emptyCnt = capacity - sum;
				if (emptyCnt >= shares) {
					slot.bytes[slot.length] = (byte) shares;
					slot.length++;
					head.bytes[head.length] = (byte)id;
					head.length++;
					// Filling the slot exactly makes the next allocate open a new one.
					if (emptyCnt == shares)
						head.flag = 1;
				} else if (emptyCnt < shares) {
					// dispatching
					int i, j, v, lv, m;
					// Spare room goes one share at a time to the entry with the largest size per
					// share, by integer division, the first winning ties. Capacity 4 holding a
					// size-3 entry in 3 shares, with a size-2 entry incoming, gives its 1 spare
					// share to that entry; the loop then reruns in a new slot.
					for (i = 0; i < emptyCnt; i++) {
						v = lv = j = 0;
						for (j = 0, m = 0; j < slot.length; j++) {
							v = head.bytes[j] / slot.bytes[j];

							if (v > m) {
								m = v;
								lv = j;
							}
						}
						slot.bytes[lv]++;
					}
					head.flag = 1;
					needSet = 1;
					cursor--;
				}
			} else
				break;
		}

      if (mode == 1
          || mode == 2) {

         // Modes 1 and 2 share one path: every entry of a slot uses one size that divides
         // capacity, so a larger entry first rounds up, e.g. 3 to 4 when capacity is 8.
         if (shares > head.value) {
            while (capacity % shares != 0)
               shares++; //向上寻找最近的可用值

            while (true) {
               // If the slot still has room for one more entry at the new size, every entry is
               // widened to it.
               if ((capacity / shares) > slot.length) {
                  Arrays.fill(slot.bytes, 0, slot.length, (byte) shares);
                  head.value = shares;
                  break;
               }else {

                  // Otherwise the first times entries stay at cRule, the smallest divisor not
                  // below head.value that leaves no room past them, and the rest move with their
                  // sizes to a new slot, which the loop rechecks. Capacity 4 with three size-1
                  // entries and a size-2 one: two stay at 2, one moves and widens to 2, and the
                  // new entry fills that slot.
                  int cRule = head.value;
                  while (capacity % cRule != 0
                         || (capacity / cRule) > slot.length)
                     cRule++;

                  int times = capacity / cRule;
                  Slot backup = new Slot(this);
                  backup.copyFrom(slot);
                  Slot head_bx = new Slot(this);
                  head_bx.copyFrom(head);

                  // appendSlot resets head, so the copies carry the old sizes and share size
                  // across.
                  Slot bSlot = appendSlot(backup.value + times);
                  // fill slot
                  slot.length = (byte) times;
                  slot.flag = 1;
                  Arrays.fill(slot.bytes, 0, slot.length, (byte) cRule);
                  // fill bSlot
                  int blen = backup.length - slot.length;
                  bSlot.length = (byte) blen;
                  head.length = (byte) blen;
                  // Restored because appendSlot set head.value back to 1.
                  head.value = head_bx.value;
                  for (int i = 0; i < blen; i++) {
                     bSlot.bytes[i] = backup.bytes[i + times];
                     head.bytes[i] = head_bx.bytes[i + times];
                  }
                  slot = bSlot;
               }
            }
         }

         int sum = sumSizes(slot);
         int emptyCnt = capacity - sum;
         // A smaller entry takes the slot's uniform size.
         if (shares < head.value)
            shares = head.value;
         slot.bytes[slot.length] = (byte) shares;
         slot.length++;

         head.bytes[head.length] = (byte) id;
         head.length++;
         if (emptyCnt == shares)
            head.flag = 1;
      }
	}
}
