/*
 * Keeps a fixed 2505-byte event log, both in memory and in a file chosen by the constructor type:
 * a 2-byte big-endian count, then up to 500 five-byte records. load must run first; until then
 * append and save do nothing. save writes only after 32 pending appends unless it is forced.
 */
package com.baidu.input.multimedia;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

public final class RecordLog {
	private int dirtCount; // dirty log count
	private int lastRe;
	/*
	 * 前2字节为记录数，之后每条记录5字节
	 */
	private byte[] content;
	private String filePath;

	public RecordLog(byte type) {
		if (type == 1) {
			filePath = AppState.dataDir
					+ ResourceStrings.mainLabels[41];
		} else {
			filePath = AppState.dataDir
					+ ResourceStrings.mainLabels[42];
		}
	}

	public final void load() {
		if (content == null) {
			content = FileUtil.readFile(filePath, false);
			if (content == null || content.length != 2505) {//logFile length
				content = new byte[2505];
				lastRe = 0;
			}
			lastRe = (content[0] << 8) | (content[1] & 0xff);
			dirtCount = 0;
		}
	}

	public final void append(int i) {
		if (content == null)
			return;
		++dirtCount;
		++lastRe;
		// Past 500, the count stays at 500 and the record is dropped, though dirtCount still
		// grows.
		if (lastRe > 500) {//log length
			lastRe = 500;
			return;
		}
		// Record n sits at n*5, so record 1 starts at byte 5 and record 500 ends at byte 2504; for
		// example, lastRe 3 writes bytes 15 to 19 as the code followed by the Unix seconds, low
		// byte first.
		int at = lastRe * 5;//每条信息写入4Byte的时间和1Byte的状态
		long time = System.currentTimeMillis() / 1000;//getCurrentTime in seconds
		content[at++] = (byte) i;
		content[at++] = (byte) (time & 0xff);
		time >>= 8;
		content[at++] = (byte) (time & 0xff);
		time >>= 8;
		content[at++] = (byte) (time & 0xff);
		time >>= 8;
		content[at] = (byte) (time & 0xff);
	}

	public final void save(boolean flag) {
		if (content == null)
			return;
		if (flag || dirtCount >= 32) {
			if (dirtCount > 0) {
				dirtCount = 0;
				content[1] = (byte) (lastRe & 0xff);
				content[0] = (byte) ((lastRe >> 8) & 0xff);
				FileUtil.writeFile(filePath, content);
			}
		}
	}

	public final void reset() {
		dirtCount = 0;
		lastRe = 0;
		content[0] = 0;
		content[1] = 0;
	}

	public final byte[] getRecords() {
		if (lastRe == 0 || content == null)
			return null;
		byte[] records = new byte[lastRe * 5];
		System.arraycopy(content, 5, records, 0, lastRe * 5);
		return records;
	}
}
