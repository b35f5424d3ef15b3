/*
 * Turns a list of typed key entries into key codes for a native engine reached through
 * AppState.engine, and fills candidate slots from that engine's results. Each key is appended with
 * pushEntry. When part of the input is chosen, appendText adds the text and raises
 * confirmedLength. buildKeyCodes then encodes only the entries past confirmedLength, and
 * fillCandidates or loadCandidateList read the engine's lists for those codes. tryCommit, undoLast
 * and clearAll close or roll back a composition. Raw typed characters are buffered separately in
 * inputChars and pushed to the engine by flushInput. Engine calls are made while holding a lock on
 * AppState.engine.
 */
package com.baidu.input.ime;

import com.baidu.KeyPainter;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import java.util.ArrayList;

public final class CompositionEngine {

	/**
	 * Dictionary bytes shared by every instance; dictLoaded and keyBuffer are set together with it
	 * in loadDictionary.
	 */
	private static byte[] dictData;
	private static boolean dictLoaded;
	/**
	 * The 16-byte search key built by containsWord, one int per byte, so compareKey can compare it
	 * with a dictionary record byte for byte.
	 */
	private static int[] keyBuffer;

	/**
	 * One-byte output argument passed to every PlFind call.
	 */
	private byte[] scratch;
	private char[] inputChars;
	public byte[] keyCodes;
	public byte keyCount;
	/**
	 * Count of characters pushed to the engine since its last flush; flushInput adds to it and
	 * flushIfNeeded clears it.
	 */
	private short flushCount;
	/**
	 * CandidateItem copies in typing order; entries before confirmedLength are already turned into
	 * text.
	 */
	private ArrayList entries;
	/**
	 * Index of the first entry that is neither a lowercase letter nor an apostrophe in mode 33, or
	 * 0 when there is none; buildKeyCodes cuts keyCodes at this index.
	 */
	public int splitIndex;
	private boolean englishMode;
	private int pendingLength;
	/**
	 * inputChars holds characters from bufferStart to bufferEnd; pendingLength is how many from
	 * index 0 still have to reach the engine.
	 */
	private int bufferEnd;
	private int bufferStart;
	/**
	 * Parallel stacks with one element per appendText call: the number of entries it confirmed and
	 * the length of the text it added, which undoLast pops.
	 */
	private ArrayList segmentOffsets;
	private ArrayList segmentLengths;
	/**
	 * Text of the confirmed segments, in order; getComposedText puts it before the cached text and
	 * the unsplit tail.
	 */
	private StringBuilder composedText;
	private ArrayList extraChars;
	/**
	 * Set when the most recent change added a segment, so undoLast removes a whole segment rather
	 * than one entry.
	 */
	private boolean segmentFlag;
	public String cachedText;
	public String selectedText;
	public String[] candidates;
	public int candidateCount;
	public int candidateTotal;
	public byte listType;
	/**
	 * Number of leading entries already covered by composedText.
	 */
	public int confirmedLength;
	public byte maxInputLength;
	public boolean changed;
	private StringBuilder composingText;

	public CompositionEngine() {
		scratch = new byte[1];
		inputChars = new char[63];
		keyCodes = new byte[64];
		keyCount = 0;
		flushCount = 0;
		candidateTotal = 0;

		// The recent-word store is created and loaded once, when the first engine is built, and
		// then shared through AppState.
		if (AppState.recentWords == null) {
			AppState.recentWords = new RecentWords();
			AppState.recentWords.load();
		}
	}

	// The dictionary is a sorted table of 16-byte keys (8 big-endian chars each),
	// searched by binary search.
	private final boolean containsWord(String word) {
		// Without a loaded dictionary every lookup reports no match.
		if (!dictLoaded) {
			return false;
		}

		// Each char becomes a high byte and a low byte; characters past the eighth are ignored and
		// shorter words are padded with zeros, so "ab" gives 0,'a',0,'b' and then twelve zero
		// bytes.
		int k = 0;
		int len = word.length();
		for (int i = 0; i < 8; ++i) {
			if (i < len) {
				char ch = word.charAt(i);
				keyBuffer[k + 0] = (ch >> 8) & 0xFF;
				keyBuffer[k + 1] = ch & 0xFF;
			} else {
				keyBuffer[k + 0] = 0;
				keyBuffer[k + 1] = 0;
			}

			k += 2;
		}

		// lo and hi are byte offsets of whole records; the first and last records are tested first
		// so a key outside the table exits early.
		int lo = 0;
		int hi = dictData.length - 16;
		int mid;
		mid = compareKey(lo);
		if (mid < 0) {
			return false;
		} else if (mid == 0) {
			return true;
		}

		mid = compareKey(hi);
		if (mid > 0) {
			return false;
		} else if (mid == 0) {
			return true;
		}

		while (lo <= hi) {
			// Here + binds before >>, and >> binds before &, so the midpoint is rounded down to a
			// record boundary: lo=0 and hi=48 give 24, masked to 16.
			mid = lo + hi >> 1 & ~0xF;
			int cmp = compareKey(mid);

			if (cmp < 0) {
				hi = mid - 16;
			} else if (cmp > 0) {
				lo = mid + 16;
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns -1 when the record at offset p sorts after the key, 1 when it sorts before, and 0
	 * when all 16 bytes match; containsWord narrows its range from this sign.
	 */
	private final int compareKey(int p) {
		for (int j = 0; j < 16; ++j) {
			int cur = dictData[p + j] & 0xFF;

			// Bytes are compared unsigned, because both sides were masked with 0xFF.
			if (cur > keyBuffer[j]) {
				return -1;
			}

			if (cur < keyBuffer[j]) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Replaces any earlier dictionary; if the read fails, dictLoaded becomes false and
	 * containsWord stops matching.
	 */
	public static final void loadDictionary() {
		if (dictData != null) {
			dictData = null;
		}

		dictData = FileUtil.readFile(
				AppState.dataDir + ResourceStrings.mainLabels[28], false);
		dictLoaded = dictData != null;

		if (dictLoaded) {
			keyBuffer = new int[16];
		}
	}

	/**
	 * Rebuilds the candidate list, searches the engine at the current cursor position with the
	 * current list type, stores the result count in candidateTotal and returns the engine's
	 * display string for the key codes.
	 */
	public final String getCandidateText(int pos) {
		synchronized (AppState.engine) {
			loadCandidateList();
			AppState.selectedIndex = 1;
			candidateTotal = AppState.engine.PlFind(keyCodes,
					AppState.cursorPos, listType, scratch);
			return AppState.engine.PlGetShow(keyCodes, listType);
		}
	}

	/**
	 * Keeps only the characters 'a' to 'z'; "Ni'hao2" gives "ihao".
	 */
	public final String keepLetters(String src) {
		if (src == null) {
			return null;
		}

		char[] chars = src.toCharArray();
		int len = chars.length;
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < len; ++i) {
			if (chars[i] >= 97 && chars[i] <= 122) {
				sb.append(chars[i]);
			}
		}

		String result = sb.toString();
		return result;
	}

	/**
	 * Builds a description of the unconfirmed input: '*' and the selected candidate, if any, then
	 * one item per remaining entry separated by commas. A key entry contributes the lowercase
	 * letters among the five codes of its skin; any other entry contributes its code as a char.
	 * Returns null when no entries remain after the selection.
	 */
	public final String buildComposition(KeyPainter[] skins) {
		if (skins == null) {
			return null;
		}

		String selected = null;

		if (AppState.cursorPos > 0) {
			selected = candidates[AppState.cursorPos - 1];
		}

		StringBuilder sb = new StringBuilder();
		// Entries still to describe; a selected candidate covers as many entries as it has
		// characters.
		int i = entries.size() - confirmedLength;

		if (selected != null) {
			sb.append('*');
			sb.append(selected);
			i -= selected.length();
		}

		if (i > 0) {
			int k = confirmedLength;

			if (selected != null) {
				k += selected.length();
			}

			for (int j = 0; j < i; ++j) {
				CandidateItem entry = (CandidateItem) entries.get(k);
				++k;

				// Entries whose kind is 0 or outside the skins array add nothing, not even a
				// comma.
				if (entry.kind > 0 && entry.kind < skins.length) {
					if (sb.length() > 0) {
						sb.append(',');
					}

					if (entry.selected) {
						for (byte b = 0; b < 5; ++b) {
							int ch = skins[entry.kind].getCodeByType(b);

							if (ch >= 97 && ch <= 122) {
								sb.append((char) ch);
							}
						}
					} else {
						sb.append((char) entry.code);
					}
				}
			}

			String result = sb.toString();
			return result;
		}

		return null;
	}

	public final void resetKeys() {
		keyCodes[0] = 0;
		keyCount = 0;
		splitIndex = 0;
	}

	/**
	 * Rewrites keyCodes from the unconfirmed entries, ending them with a zero byte, and counts
	 * them in keyCount. In mode 33 the first non-letter, non-apostrophe entry after the first sets
	 * splitIndex. The engine is then searched on the keys before it, and its result is kept in
	 * AppState.selectedCandidate.
	 */
	public final void buildKeyCodes(byte mode) {
		resetKeys();

		if (entries == null) {
			return;
		}

		int j = entries.size() - confirmedLength;

		if (j <= 0) {
			return;
		}

		boolean questionMode = false;

		// With mode 34 at zoom level 2, a position of 0, or a position of 39 that is first or
		// follows another 39, makes every entry use its code instead of its position.
		if (mode == 34 && AppState.zoomLevel == 2) {
			int prev = 0;
			for (int i = 0; i < j; ++i) {
				CandidateItem entry = (CandidateItem) entries
						.get(confirmedLength + i);

				if (entry.position == 0) {
					questionMode = true;
					break;
				}

				if (entry.position == 39 && (i == 0 || prev == 39)) {
					questionMode = true;
					break;
				}

				prev = entry.position;
			}
		}

		splitIndex = 0;
		composingText = new StringBuilder();

		int i;
		for (i = 0; i < j; ++i) {
			CandidateItem entry = (CandidateItem) entries
					.get(confirmedLength + i);
			int ch;

			// The order of choice is: a selected entry gives its code; mode 34 gives position or
			// code as decided above; any other mode gives the code and also appends it to
			// composingText.
			if (entry.selected) {
				ch = entry.code;
			} else if (mode == 34) {
				if (questionMode) {
					ch = entry.code;
				} else {
					ch = entry.position;
				}
			} else {
				ch = entry.code;
				composingText.append((char) ch);

				// Testing splitIndex == 0 keeps the first such index, so entries "ab1c" give
				// splitIndex 2; a non-letter at index 0 sets nothing.
				if (splitIndex == 0 && mode == 33 && (ch < 97 || ch > 122)
						&& ch != 39) {
					splitIndex = i;
				}
			}

			keyCodes[i] = (byte) ch;
			++keyCount;
		}

		// After the loop i equals the entry count, so the zero lands just after the last code.
		keyCodes[i] = 0;
		// The split candidate comes from list type 2. Before the search keyCodes still holds every
		// entry; it is cut at splitIndex only afterwards.
		if (splitIndex > 0) {
			if (AppState.selectedCandidate == null) {
				AppState.selectedCandidate = new CoreString();
			}

			AppState.engine.PlGetList(keyCodes, (byte) 2);
			candidateTotal = AppState.engine.PlFind(keyCodes, 0, (byte) 2,
					scratch);

			if (candidateTotal > 0) {
				// candidateTotal is reused here as the result index passed to PlGetStr: 1 when
				// more than one match was found, 0 when exactly one was.
				if (candidateTotal > 1) {
					candidateTotal = 1;
				} else {
					candidateTotal = 0;
				}

				AppState.engine.PlGetStr(AppState.selectedCandidate,
						candidateTotal, (byte) 2, keyCodes);

				if (AppState.selectedCandidate.type != 18) {
					AppState.selectedCandidate.index = -12;
				} else {
					AppState.selectedCandidate.value = null;
				}
			} else {
				AppState.selectedCandidate.value = null;
			}

			keyCodes[splitIndex] = 0;
		}
	}

	/**
	 * Entries beyond maxInputLength are dropped silently.
	 */
	public final void pushEntry(CandidateItem entry) {
		if (entries == null) {
			entries = new ArrayList();
			segmentOffsets = new ArrayList();
			segmentLengths = new ArrayList();
		}

		int len = entries.size();
		if (len >= maxInputLength) {
			return;
		}

		// A second apostrophe in a row is ignored, so the input never holds two consecutive 39
		// codes.
		if (entry.code == 39 && len > 0) {
			CandidateItem last = (CandidateItem) entries.get(len - 1);
			if (last.code == 39) {
				return;
			}
		}

		// The entry is stored as a copy, so the caller's object can change later without touching
		// the stored one.
		CandidateItem item = new CandidateItem();
		item.copyFrom(entry);
		entries.add(item);
		cachedText = null;
		changed = true;
		segmentFlag = false;
	}

	/**
	 * Confirms segmentLen more entries as the text extra. Both stack values are pushed so undoLast
	 * can take back this step exactly; lengths are stored as bytes.
	 */
	public final void appendText(String extra, int segmentLen) {
		if (extra != null) {
			if (composedText == null) {
				composedText = new StringBuilder();
			}

			composedText.append(extra);
		}

		if (entries != null) {
			confirmedLength += segmentLen;
			segmentOffsets.add(Byte.valueOf((byte) segmentLen));
			segmentLengths.add(Byte.valueOf((byte) (extra != null ? extra.length() : 0)));
		}

		cachedText = null;
		changed = true;
	}

	/**
	 * Returns when nothing is pending, or when not forced and fewer than 256 characters are
	 * pending: a count of 100 flushes only when force is true.
	 */
	public final void flushIfNeeded(boolean force) {
		if (!force && flushCount < 256 || flushCount <= 0) {
			return;
		}

		flushCount = 0;

		synchronized (AppState.engine) {
			AppState.engine.PlFlush();
			AppState.engine.PlClean();
		}
	}

	/**
	 * Replaces the raw buffer with input, which must fit in 63 chars, and marks all of it pending
	 * and buffered.
	 */
	public final void setInput(char[] input, boolean english) {
		englishMode = english;

		if (input == null) {
			pendingLength = 0;
		} else {
			pendingLength = input.length;
			System.arraycopy(input, 0, inputChars, 0, pendingLength);
		}

		bufferEnd = pendingLength;
		bufferStart = 0;
	}

	/**
	 * Pushes whatever is pending to the engine, then appends the characters buf[2] to
	 * buf[buf[0]+1]; buf[1] is skipped. Example: bufferStart 0, bufferEnd 3 and buf {2,x,'a','b'}
	 * write 'a' and 'b' at indices 3 and 4, leaving bufferEnd and pendingLength at 5.
	 */
	public final void applyPending(int[] buf) {
		flushInput();
		int p;

		// When bufferStart is above 0, the unsent tail from bufferStart to bufferEnd is moved to
		// the front and bufferStart becomes its length.
		if (bufferStart > 0) {
			p = 0;

			for (int i = bufferStart; i < bufferEnd; ++i) {
				inputChars[p] = inputChars[i];
				++p;
			}

			bufferStart = p;
		} else {
			p = bufferEnd;
			bufferStart = bufferEnd;
		}

		int len = buf[0] + 2;
		if (len > 2) {
			for (int i = 2; i < len; ++i) {
				inputChars[p] = (char) buf[i];
				++p;
			}
		}

		bufferEnd = p;
		pendingLength = p;
	}

	/**
	 * Fills slots with one page of candidates from the source picked by count, starting at offset
	 * page. Slots with no candidate are set to null. slots[0] is copied into
	 * AppState.lastCommitted at the end.
	 */
	public final void fillCandidates(CoreString[] slots, byte count, int page) {
		byte filled = 0;
		int total = slots.length;

		switch (count) {
		case 1:
			CoreString buf = new CoreString();
			int adjustedTotal = candidateTotal;

			// In voice mode, the status item, the composing text and the split candidate are each
			// placed first, in that order. Each one shifts the engine offset: it is consumed by a
			// later page, and shown only on the page where it falls.
			if (AppState.isVoice) {
				--adjustedTotal;

				if (page <= 0) {
					buf.set(AppState.statusText, 99);
					buf.index = -10;
					slots[0] = new CoreString();
					slots[0].copy(buf);
					++filled;
				} else {
					--page;
				}
			}

			if (AppState.composingCount > 0) {
				if (page <= 0) {
					slots[filled] = new CoreString();
					slots[filled].copy(AppState.composingText);
					++filled;
				} else {
					--page;
				}
			}

			// When the split candidate is unavailable on the first page, page drops below zero;
			// skip is clamped to 0 below.
			if (splitIndex > 0) {
				if (page <= 0 && AppState.selectedCandidate.isAvailable()) {
					slots[filled] = new CoreString();
					slots[filled].copy(AppState.selectedCandidate);
					++filled;
				} else {
					--page;
				}
			}

			// skip is the index of the next engine result. The shared buf is refilled for each
			// result, and a fresh CoreString copy goes into the slot.
			int skip = page < 0 ? 0 : page;

			synchronized (AppState.engine) {
				for (byte i = filled; i < total; ++i) {
					CoreString item;

					// adjustedTotal excludes the voice item; once skip reaches it, the remaining
					// slots are cleared.
					if (skip >= adjustedTotal) {
						slots[i] = null;
						continue;
					}

					item = buf;
					AppState.engine.PlGetStr(item, skip, listType, keyCodes);

					// The first unavailable result marks the real end of the list, so
					// candidateTotal is reduced to skip, plus one for the voice item.
					if (!item.isAvailable()) {
						candidateTotal = skip;
						if (AppState.isVoice) {
							++candidateTotal;
						}

						slots[i] = null;
						adjustedTotal = skip;
						continue;
					}

					// Results of up to 8 chars are flagged when found in the loaded dictionary;
					// list type 6 is never checked.
					if (listType != 6 && item.value.length() <= 8) {
						item.isContact = containsWord(item.value);
					}

					item.index = skip;

					// The top candidate of a split input gets the typed text past the engine's
					// matched length sel[1] appended, so it covers the whole input.
					if (skip == 0 && listType == 1 && splitIndex > 0) {
						int[] sel = AppState.engine.PlSelInfo(0);
						int partialLen = sel[1];
						String remaining = composingText.toString().substring(
								partialLen);
						item.value = item.value + remaining;
						item.type = 102;
					}

					slots[i] = new CoreString();
					slots[i].copy(item);
					++skip;
				}
			}

			break;

		case 2:
		case 3:
			String[] labels;

			if (count == 2) {
				labels = AppState.extraItems;
			} else {
				labels = AppState.candidateLabels;
			}

			candidateTotal = labels.length;

			for (byte i = filled; i < total; ++i) {
				if (page >= candidateTotal) {
					slots[i] = null;
				} else {
					CoreString item = new CoreString();
					item.value = labels[page];
					item.type = 99;
					item.index = page;
					slots[i] = item;
					++page;
				}
			}

			break;

		case 4:
			candidateTotal = AppState.inputBuffer.length;

			for (byte i = filled; i < total; ++i) {
				if (page >= candidateTotal) {
					slots[i] = null;
				} else {
					CoreString item = new CoreString();
					item.value = String.valueOf(AppState.inputBuffer[page]);
					item.type = 99;
					item.index = page;
					slots[i] = item;
					++page;
				}
			}

			break;

		case 6:
			AppState.recentWords.fillSuggestions(slots, page);
			break;

		default:
			candidateTotal = 0;

			for (byte i = filled; i < total; ++i) {
				slots[i] = null;
			}

			break;
		}

		// Copies whatever landed in the first slot, which may be null.
		AppState.lastCommitted.copy(slots[0]);
	}

	public final void setCandidates(String[] cands) {
		if (cands == null) {
			candidates = null;
			candidateCount = 0;
		} else {
			candidates = cands;
			candidateCount = candidates.length;
		}
	}

	/**
	 * Checks whether the committed text closes the composition. Returns false when entries remain
	 * past it and any of them is a selected entry. When buildResult is set, the full text is
	 * written to AppState.lastCommitted.value first.
	 */
	public final boolean tryCommit(String committed, boolean buildResult) {
		if (entries == null) {
			return false;
		}

		int total = entries.size();
		int committedLen = confirmedLength;

		if (committed != null) {
			committedLen += committed.length();
		}

		// The committed text covers more entries than exist.
		if (total < committedLen) {
			return false;
		}

		// Every entry is covered, so the result is simply getComposedText.
		if (total == committedLen) {
			if (buildResult) {
				AppState.lastCommitted.value = getComposedText();
			}

			return true;
		}

		StringBuilder sb = null;
		if (buildResult) {
			sb = new StringBuilder();

			if (composedText != null) {
				sb.append(composedText);
			}

			if (committed != null) {
				sb.append(committed);
			}
		}

		int skip = committed != null ? committed.length() : 0;

		// Only the entries past the committed text are checked; a selected entry there cannot be
		// committed as raw text.
		for (int i = confirmedLength + skip; i < total; ++i) {
			CandidateItem item = (CandidateItem) entries.get(i);
			if (item.selected) {
				return false;
			}
		}

		if (buildResult) {
			// The leftover typed text from skip onward is sent to the engine's English input and
			// added to the result.
			if (composingText != null) {
				String remaining = composingText.toString().substring(skip);
				AppState.engine.PlEnPull(remaining, 0);
				sb.append(remaining);
			}

			AppState.lastCommitted.value = sb.toString();
		}

		return true;
	}

	/**
	 * Appends data[0] values taken from data[2] onward. Setting segmentFlag makes the next
	 * undoLast remove a segment.
	 */
	public final void addExtraChars(int[] data) {
		if (extraChars == null) {
			extraChars = new ArrayList();
		}

		int count = data[0];

		for (int i = 0; i < count; ++i) {
			extraChars.add(Short.valueOf((short) data[i + 2]));
		}

		segmentFlag = true;
	}

	public final boolean hasCandidates() {
		return candidates != null && candidateCount > 0;
	}

	public final boolean isAtEnd(int pos) {
		return entries == null || pos >= entries.size();
	}

	public final void removeLastChar() {
		if (pendingLength > 0) {
			--pendingLength;
		} else {
			pendingLength = 0;
		}
	}

	public final void flushInput() {
		if (pendingLength <= 0) {
			return;
		}

		synchronized (AppState.engine) {
			flushCount += pendingLength;

			if (englishMode) {
				AppState.engine.PlEnPull(new String(inputChars, 0,
						pendingLength), 0);
			} else {
				AppState.engine.PlPyPull(inputChars, pendingLength);
			}
		}

		pendingLength = 0;
	}

	public final void clearInput() {
		pendingLength = 0;
	}

	/**
	 * Switches to list type 6 for the candidate under the cursor: index 0 uses the recent-word
	 * count, and any other index searches the engine at cursorPos - 1.
	 */
	public final void switchToNextList() {
		if (candidates == null || AppState.cursorPos < 0
				|| AppState.cursorPos >= candidates.length) {
			return;
		}

		listType = 6;

		if (AppState.cursorPos == 0) {
			candidateTotal = AppState.recentWords.size();
			AppState.selectedIndex = 6;
		} else {
			synchronized (AppState.engine) {
				candidateTotal = AppState.engine.PlFind(keyCodes,
						AppState.cursorPos - 1, (byte) 6, scratch);
				AppState.selectedIndex = 1;
			}
		}
	}

	/**
	 * Copies the engine's list for the current type into candidates; AppState.menuFlags marks the
	 * items of type 1. With no items, both are set to null and candidateCount keeps its old value.
	 */
	public final void loadCandidateList() {
		int count;

		synchronized (AppState.engine) {
			count = AppState.engine.PlGetList(keyCodes, listType);
		}

		if (count > 0) {
			CoreString item = new CoreString();

			// For list type 6, the tip text sits at index 0 and the engine items are shifted up by
			// one, so count grows by one.
			if (listType == 6) {
				candidates = new String[++count];
				AppState.menuFlags = new boolean[count];
				candidates[0] = ResourceStrings.tipText;
				AppState.menuFlags[0] = false;

				synchronized (AppState.engine) {
					for (int i = 0; i < count - 1; ++i) {
						AppState.engine.PlGetListStr(item, i, listType);
						candidates[i + 1] = item.value;
						AppState.menuFlags[i + 1] = item.type == 1;
					}
				}
			} else {
				candidates = new String[count];
				AppState.menuFlags = new boolean[count];

				synchronized (AppState.engine) {
					for (int i = 0; i < count; ++i) {
						AppState.engine.PlGetListStr(item, i, listType);
						candidates[i] = item.value;
						AppState.menuFlags[i] = item.type == 1;
					}
				}
			}

			candidateCount = count;
		} else {
			candidates = null;
			AppState.menuFlags = null;
		}
	}

	/**
	 * Goes back to list type 2 and searches from the start of the current key codes.
	 */
	public final void resetToInitial() {
		selectedText = null;
		AppState.selectedIndex = 1;
		listType = 2;

		synchronized (AppState.engine) {
			AppState.engine.PlGetList(keyCodes, (byte) 2);
			candidateTotal = AppState.engine.PlFind(keyCodes, 0, (byte) 2,
					scratch);
		}
	}

	public final void clearAll() {
		splitIndex = 0;
		composingText = null;
		composedText = null;
		entries = null;
		cachedText = null;
		confirmedLength = 0;
		extraChars = null;
		segmentOffsets = null;
		changed = true;
		segmentFlag = false;
	}

	public final int getEntryCount() {
		return entries != null ? entries.size() : 0;
	}

	/**
	 * The first entry not yet confirmed, or null when there is none.
	 */
	public final CandidateItem getCurrentEntry() {
		return entries != null && entries.size() > confirmedLength ? (CandidateItem) entries
				.get(confirmedLength) : null;
	}

	public final char[] getExtraChars() {
		if (extraChars == null) {
			return null;
		}

		int len = extraChars.size();
		char[] result = new char[len];

		for (int i = 0; i < len; ++i) {
			result[i] = (char) ((Short) extraChars.get(i)).shortValue();
		}

		return result;
	}

	/**
	 * The full composed text: the confirmed segments, the cached text, then the composing text
	 * past splitIndex when a split exists.
	 */
	public final String getComposedText() {
		StringBuilder sb = new StringBuilder();

		if (composedText != null) {
			sb.append(composedText);
		}

		if (cachedText != null) {
			sb.append(cachedText);
		}

		if (splitIndex > 0) {
			sb.append(composingText.toString().substring(splitIndex));
		}

		return sb.toString();
	}

	/**
	 * Undoes one step. Returns false when there was nothing to undo, or when the only entry was
	 * removed, which also clears all state.
	 */
	public final boolean undoLast() {
		if (entries == null) {
			return false;
		}

		int total = entries.size();

		if (total == 0) {
			return false;
		}

		// Pops the newest segment: confirmedLength drops by its entry count, and its text is
		// removed from the end of composedText. Dropping to zero or below discards all text and
		// extra chars.
		if (segmentFlag) {
			int last = segmentOffsets.size() - 1;
			byte segLen = (Byte) segmentOffsets.get(last);
			confirmedLength -= segLen;
			segmentOffsets.remove(last);
			byte strLen = (Byte) segmentLengths.get(last);
			segmentLengths.remove(last);

			if (confirmedLength <= 0) {
				composedText = null;
				extraChars = null;
				segmentFlag = false;
			} else {
				// extraChars loses an element at the same index as each removed text char.
				int lastChar = composedText.length() - 1;

				for (byte i = 0; i < strLen; ++i) {
					if (extraChars != null) {
						extraChars.remove(lastChar);
					}

					composedText.deleteCharAt(lastChar);
					--lastChar;
				}
			}

			changed = true;
			return true;
		}

		// With more than one entry, the step removes either the last confirmed character or the
		// last raw entry.
		if (total > 1) {
			// When everything is confirmed, the confirmed count drops by one and the char at that
			// index of composedText is deleted.
			if (confirmedLength >= total) {
				--confirmedLength;
				composedText.deleteCharAt(confirmedLength);
			} else {
				--total;
				entries.remove(total);

				// Removing a raw entry that leaves no unconfirmed entries also takes back the last
				// segment, through the segment branch with segmentFlag forced on.
				if (total <= confirmedLength) {
					segmentFlag = true;
					undoLast();
					segmentFlag = false;
				}
			}

			changed = true;
			return true;
		}

		// A single remaining entry resets everything, and false is returned even though something
		// was undone.
		clearAll();
		return false;
	}

	public final boolean isComposedEmpty() {
		return composedText == null || composedText.length() == 0;
	}

	public final String getComposedSnapshot() {
		return composedText == null ? null : composedText.toString();
	}
}
