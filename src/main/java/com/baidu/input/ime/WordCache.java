/*
 * Keeps a user word-frequency table in one fixed 8192-byte buffer, loaded from a data file and
 * written back by save. Each record holds a length byte, a type byte, big-endian chars and a
 * two-byte count. A zero length byte marks free space. addWord either raises a word's count or
 * appends a new record; getBuilders reads every record into text grouped by type. A single
 * instance is created lazily by getInstance.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

public final class WordCache {

	private static WordCache instance;
	private String cacheFileName;
	private byte[] buffer;
	private int pendingCount;
	private char[] charBuffer;

	private WordCache() {
		cacheFileName = AppState.dataDir + ResourceStrings.mainLabels[37];
		buffer = FileUtil.readFile(cacheFileName, false);
		// A file of any other size is discarded, and the table starts empty.
		if (buffer != null && buffer.length != 8192) {
			buffer = null;
		}

		if (buffer == null) {
			buffer = new byte[8192];
		}

		charBuffer = new char[16];
		pendingCount = 0;
	}

	public static final WordCache getInstance() {
		if (instance == null) {
			instance = new WordCache();
		}

		return instance;
	}

	// Each record: length byte, type byte, big-endian UTF-16 chars, 2-byte frequency.
	// A zero length byte marks the end of the used area.
	public final void addWord(String word, byte type) {
		if (buffer == null) {
			return;
		}

		// Only types 1 to 14 and words of at most 16 chars are stored.
		if (type <= 0 || type > 14) {
			return;
		}

		int len = word.length();
		if (len > 16) {
			return;
		}

		word.getChars(0, len, charBuffer, 0);

		// The scan goes record by record until it finds either a matching record or the first free
		// byte.
		for (int i = 0; i < 8192;) {
			if (buffer[i] == 0) {
				// The record needs 2 header bytes, 2 per char and 2 count bytes; a 2-char word at
				// offset 8186 needs 8194, so it is not stored.
				if (i + 1 + 1 + (len << 1) + 1 + 1 > 8192) {
					break;
				}

				buffer[i] = (byte) len;
				++i;
				buffer[i] = type;
				++i;

				for (int j = 0; j < len; ++j) {
					char ch = charBuffer[j];
					buffer[i] = (byte) (ch >> 8);
					++i;
					buffer[i] = (byte) (ch);
					++i;
				}

				buffer[i] = 0;
				++i;
				buffer[i] = 1;
				++i;
				// pendingCount grows by the word's length on every add or hit, so save writes the
				// file only after about 512 chars of changes.
				pendingCount += len;
				break;
			}

			byte curLen = buffer[i];
			++i;
			byte curType = buffer[i];
			++i;
			boolean found;

			// A record with a different length or type is skipped whole: its chars plus the two
			// count bytes.
			if (curLen != len || curType != type) {
				i += curLen << 1;
				i += 1 + 1;
				continue;
			}

			if (curLen == 1) {
				char ch = (char) (((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF));
				i += 2;
				if (ch != charBuffer[0]) {
					found = false;
				} else {
					found = true;
				}
			} else {
				int p = i;
				found = true;
				i += curLen << 1;

				for (int j = 0; j < curLen; ++j) {
					char ch = (char) (((buffer[p] & 0xFF) << 8) | (buffer[p + 1] & 0xFF));
					p += 2;

					if (ch != charBuffer[j]) {
						found = false;
						break;
					}
				}
			}

			if (found) {
				int freq = ((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF);

				// The count stops at 32000.
				if (freq < 32000) {
					++freq;
				}

				buffer[i] = (byte) (freq >> 8);
				++i;
				buffer[i] = (byte) (freq);
				++i;
				pendingCount += len;
				return;
			}
			
			// After a same-length record with different chars, i is already past its chars, so
			// only the count bytes are left to skip.
			i += 1 + 1;
		}
	}

	public final void save(boolean force) {
		// Writes only when forced or once 512 changes are pending, and never when nothing is
		// pending.
		if (!force && pendingCount < 512 || pendingCount <= 0) {
			return;
		}

		pendingCount = 0;
		FileUtil.writeFile(cacheFileName, buffer);
	}

	public final void deleteCache() {
		FileUtil.deleteFile(cacheFileName);
	}

	/**
	 * Returns text per type, with one "word<TAB>count" line per record; the array has 17 slots,
	 * indexed by the record's type byte, and types with no records stay null.
	 */
	public final StringBuilder[] getBuilders() {
		StringBuilder[] builders = new StringBuilder[17];

		if (buffer == null) {
			return builders;
		}

		int i = 0;
		while (i < 8192) {
			if (buffer[i] == 0) {
				break;
			}

			byte len = buffer[i];
			++i;
			byte type = buffer[i];
			++i;

			if (builders[type] == null) {
				builders[type] = new StringBuilder();
			}

			for (int j = 0; j < len; ++j) {
				char ch = (char) (((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF));
				i += 2;
				builders[type].append(ch);
			}

			builders[type].append('\t');
			int freq = ((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF);
			i += 2;
			builders[type].append(freq);
			builders[type].append('\n');
		}

		return builders;
	}
}
