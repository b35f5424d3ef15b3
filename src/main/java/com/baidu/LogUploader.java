/*
 * Builds a multipart upload body from device details, input records, a debug log and up to five
 * temp and log files, and clears what was sent once the server accepts it. sendUdp runs first
 * inside buildPostData and saves in-memory caches and logs to disk, so the files read afterwards
 * are current. buildPostData records in the has* flags which files it saw, and dispatchResult
 * reads those same flags to choose what to delete. dispatchResult therefore has to run after
 * buildPostData on the same instance. All file parts are compressed and passed through
 * AppState.engine.encodeBuffer. Success also resets record logs and zeroes ranges of the usage
 * store.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.ime.ImeRecordCache;
import com.baidu.input.ime.WordCache;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.StringCache;
import com.baidu.input.pub.UsageStore;
import com.baidu.padinput.ImeService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The five has* flags are the only state shared between building the body and handling the reply.
 */
public final class LogUploader extends NetworkTask {
	private Context		context;
	/**
	 * All five file names are relative to AppState.dataDir, which every path here is built from.
	 */
	private final String	tmpFileName		= "Uz.bin.tmp";
	private final String	logFileName		= "Uz.bin.log";
	private final String	logFileName2		= "Uz.bin.log2";
	private final String	ueTmpFileName	= "Ue.bin.tmp";
	private final String	ueLogFileName	= "Ue.bin.log";
	/**
	 * Each flag means the file existed when the body was built, so dispatchResult deletes only
	 * those files and not ones created later.
	 */
	private boolean			hasUzLog			= false;
	private boolean			hasUzLog2		= false;
	private boolean			hasUeLog			= false;
	private boolean			hasUzTmp			= false;
	private boolean			hasUeTmp			= false;

	public LogUploader(Context context) {
		// The task targets tabLabels[10] and is marked multipart, which matches the
		// boundary-delimited body buildPostData produces.
		super(null);
		this.context = context;
		this.url = ResourceStrings.tabLabels[10];
		this.taskType = 0;
		this.multipart = true;
	}

	private final byte[] readFile(String fileName) {
		return FileUtil.readFile(AppState.dataDir + fileName, false);
	}

	/**
	 * Little-endian, low byte first: s = 1 gives {0x01, 0x00} and s = 0x0102 gives {0x02, 0x01}.
	 */
	private final byte[] shortToBytes(short s) {
		byte[] ret = new byte[2];
		ret[0] = (byte) s;
		ret[1] = (byte) (s >> 8);
		return ret;
	}

	private final byte[] collectDeviceInfo() {
		// The store is created here if absent because the check below reads flag 1801 from it.
		if (AppState.usageStore == null) {
			AppState.usageStore = new UsageStore();
		}
		AppState.usageStore.save(false);
		DeviceInfo deviceInfo = new DeviceInfo();
		String deviceId = DeviceInfo.getDeviceId(this.context);
		deviceInfo.init(this.context, deviceId);
		// Each tag is stored under its own numeric key; the pad tag is only added when flag 1801
		// is set.
		deviceInfo.put(33792, deviceInfo.appTag(this.context));
		deviceInfo.put(33793, deviceInfo.osTag());
		deviceInfo.put(33794, deviceInfo.modelTag());
		deviceInfo.put(33795, deviceInfo.screenTag());
		if (AppState.usageStore.isFlagSet(1801)) {
			deviceInfo.put(33797, deviceInfo.padTag());
		}
		deviceInfo.put(33798, deviceInfo.channelTag());
		return deviceInfo.toBytes();
	}

	private final byte[] readTmpFile(boolean uz) {
		// true selects the Uz temp file and false the Ue temp file.
		String fileName = uz ? tmpFileName : ueTmpFileName;
		return FileUtil.readFile(AppState.dataDir + fileName, false);
	}

	@Override
	protected final void dispatchResult(byte[] response) {
		// A null reply leaves every file and counter alone, so the same data is offered again on
		// the next upload.
		if (response == null) {
			return;
		}
		String ret = new String(response);
		boolean success = false;
		if (ret != null) {
			ret = ret.toLowerCase();
			// The match ignores case and only checks the prefix: "TRUE\n" counts as success, "ok"
			// does not.
			if (ret.startsWith("true")) {
				success = true;
			}
		}
		if (success) {
			if (this.hasUeTmp) {
				FileUtil.deleteFile(AppState.dataDir + this.ueTmpFileName);
			}
			if (this.hasUeLog) {
				FileUtil.deleteFile(AppState.dataDir + this.ueLogFileName);
			}
			if (this.hasUzTmp) {
				FileUtil.deleteFile(AppState.dataDir + this.tmpFileName);
			}
			if (this.hasUzLog) {
				FileUtil.deleteFile(AppState.dataDir + this.logFileName);
			}
			if (this.hasUzLog2) {
				FileUtil.deleteFile(AppState.dataDir + this.logFileName2);
			}
		}
		// What was sent is cleared only once the server took it.
		if (!success) {
			return;
		}
		// These flags match the ones that gated reading in buildPostData: 1800 for the IME record
		// cache and 1799 for the debug log named by mainLabels[38].
		if (AppState.usageStore.isFlagSet(1800)) {
			ImeRecordCache.getInstance().clearFile();
		}
		if (AppState.usageStore.isFlagSet(1801)) {
			WordCache.getInstance().deleteCache();
		}
		if (AppState.usageStore.isFlagSet(1799)) {
			FileUtil.deleteFile(AppState.dataDir + ResourceStrings.mainLabels[38]);
		}
		if (AppState.recordLog != null) {
			AppState.recordLog.reset();
		}
		if (AppState.otherRecordLog != null) {
			AppState.otherRecordLog.reset();
		}
		// Zeroes four byte ranges of the usage store: 0x710 to 0x7c7 (184 bytes), 0x6f0 to 0x6ff
		// (16 bytes), and 0x130 to 0x677 split over two loops (32 plus 1320 bytes).
		for (int i = 0x710; i < 0x7c8; i++) {
			AppState.usageStore.setByte(i, 0);
		}
		for (int i = 0x6f0; i < 0x700; i++) {
			AppState.usageStore.setByte(i, 0);
		}
		for (int i = 0x130; i < 0x150; i++) {
			AppState.usageStore.setByte(i, 0);
		}
		for (int i = 0x150; i < 0x678; i++) {
			AppState.usageStore.setByte(i, 0);
		}
		// Stores the time in whole seconds at offset 0x22; for example 5000 ms becomes 5.
		AppState.usageStore.writeLong((short) 0x22, System.currentTimeMillis() / 1000);
	}

	@Override
	protected final byte[] buildPostData() {
		// This must come first so caches and logs are saved to disk before their files are checked
		// and read.
		sendUdp();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		byte[] contentData = null;
		int i = 0;
		// Temp files are only picked up when networkType is 3. Log files are picked up for any
		// keyboard type once flag 1803 is set.
		if (AppState.usageStore.isFlagSet(1803)) {
			if (AppState.networkType == 3) {
				String tmpFilePath = AppState.dataDir + this.tmpFileName;
				File tmpFile = new File(tmpFilePath);
				if (tmpFile.exists()) {
					this.hasUzTmp = true;
				}
				tmpFilePath = AppState.dataDir + this.ueTmpFileName;
				tmpFile = new File(tmpFilePath);
				if (tmpFile.exists()) {
					this.hasUeTmp = true;
				}
			}
			String logFilePath = AppState.dataDir + this.logFileName;
			File logFile = new File(logFilePath);
			if (logFile.exists()) {
				this.hasUzLog = true;
			}
			logFilePath = AppState.dataDir + this.logFileName2;
			logFile = new File(logFilePath);
			if (logFile.exists()) {
				this.hasUzLog2 = true;
			}
			logFilePath = AppState.dataDir + this.ueLogFileName;
			logFile = new File(logFilePath);
			if (logFile.exists()) {
				this.hasUeLog = true;
			}
		} else {
			// With flag 1803 clear, no temp or log file is sent and dispatchResult deletes none of
			// them.
			this.hasUzTmp = false;
			this.hasUeTmp = false;
			this.hasUzLog = false;
			this.hasUzLog2 = false;
			this.hasUeLog = false;
		}
		StringBuilder sb = new StringBuilder();
		byte[] d = collectDeviceInfo();
		if (d != null) {
			// Device info is encoded but, unlike the file parts, not compressed.
			d = AppState.engine.encodeBuffer(d);
			sb.append("--").append("6261696475696D65").append("\r\n");
			sb.append("Content-Disposition: form-data;name=\"").append("an3").append("\";filename=\"ck\"").append("\r\n");
			sb.append("Content-Type: application/octet-stream").append("\r\n");
			sb.append("\r\n");
			try {
				bOut.write(sb.toString().getBytes());
				bOut.write(d);
				sb.delete(0, sb.length());
				sb.append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n");
				bOut.write(sb.toString().getBytes());
				sb.delete(0, sb.length());
			} catch (Exception e) {
				// Emptying the builder on failure keeps a half-written header from being prefixed
				// to the next part.
				sb.delete(0, sb.length());
			}
		}
		// d is reused here to hold the debug log bytes.
		d = null;
		byte[] e = null;
		try {
			if (AppState.usageStore.isFlagSet(1800)) {
				e = ImeRecordCache.getInstance().readAll();
			}
			if (AppState.usageStore.isFlagSet(1799)) {
				String logFilePath = AppState.dataDir + ResourceStrings.mainLabels[38];
				File logFile = new File(logFilePath);
				if (logFile.exists() && logFile.length() > 0) {
					try {
						FileInputStream fin = new FileInputStream(logFile);
						byte[] fileData = new byte[fin.available()];
						// the buffer is kept even if reading it fails
						d = fileData;
						fin.read(fileData);
						fin.close();
					} catch (Exception ex) {
					}
				}
			}
			// Sizing: the IME and debug entries each take 2 tag bytes, their data and a 4-byte
			// gap; the content entry has no gap. For example, 10 bytes of records and 5 of log
			// give 16 + 11 = 27.
			i = 0;
			int hasImeData = 0;
			int hasDebugData = 0;
			int hasContentData = 0;
			int length;
			if (e != null) {
				length = e.length;
				i += 2 + length;
				i += 4;
				hasImeData = 1;
			}
			if (d != null) {
				length = d.length;
				i += 2 + length;
				i += 4;
				hasDebugData = 1;
			}
			if (contentData != null) {
				length = contentData.length;
				i += 2 + length;
				hasContentData = 1;
			}
			// The an10 part is written only if at least one entry is present.
			if (hasImeData != 0 || hasDebugData != 0 || hasContentData != 0) {
				sb.append("--").append("6261696475696D65").append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"").append("an10").append("\";filename=\"ck\"").append("\r\n");
				sb.append("Content-Type: application/octet-stream").append("\r\n");
				sb.append("\r\n");
				bOut.write(sb.toString().getBytes());
				sb.delete(0, sb.length());
				// each entry: 2-byte type tag, then its data, followed by a 4-byte gap
				byte[] packed = new byte[i];
				i = 0;
				short s;
				if (hasImeData != 0) {
					s = 0;
					System.arraycopy(shortToBytes(s), 0, packed, 0, 2);
					i += 2;
					System.arraycopy(e, 0, packed, i, e.length);
					i += e.length + 4;
				}
				if (hasDebugData != 0) {
					s = 1;
					System.arraycopy(shortToBytes(s), 0, packed, i, 2);
					i += 2;
					System.arraycopy(d, 0, packed, i, d.length);
					i += d.length;
					i += 4;
				}
				if (hasContentData != 0) {
					s = 2;
					System.arraycopy(shortToBytes(s), 0, packed, i, 2);
					i += 2;
					System.arraycopy(contentData, 0, packed, i, contentData.length);
				}
				// This packed block is compressed but not passed through encodeBuffer, unlike the
				// other parts.
				bOut.write(Compressor.compress(packed));
				packed = null;
				sb.append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n");
				bOut.write(sb.toString().getBytes());
				sb.delete(0, sb.length());
			}
		} catch (Exception ex) {
		}
		// A failure anywhere in the block above is swallowed, and the file parts below are still
		// appended. If a read returns null the part is skipped, but the flag stays set, so the
		// file is still deleted on success.
		if (this.hasUzTmp) {
			byte[] data = readTmpFile(true);
			if (data != null) {
				data = Compressor.compress(data);
				data = AppState.engine.encodeBuffer(data);
				sb.append("--").append("6261696475696D65").append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"").append("an4").append("\";filename=\"ck\"").append("\r\n");
				sb.append("Content-Type: application/octet-stream").append("\r\n");
				sb.append("\r\n");
				try {
					bOut.write(sb.toString().getBytes());
					bOut.write(data);
					sb.delete(0, sb.length());
					sb.append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n");
					bOut.write(sb.toString().getBytes());
					sb.delete(0, sb.length());
				} catch (Exception ex) {
					sb.delete(0, sb.length());
				}
			}
		}
		// Same handling as the Uz temp file, sent under an6.
		if (this.hasUeTmp) {
			byte[] data = readTmpFile(false);
			if (data != null) {
				data = Compressor.compress(data);
				data = AppState.engine.encodeBuffer(data);
				sb.append("--").append("6261696475696D65").append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"").append("an6").append("\";filename=\"ck\"").append("\r\n");
				sb.append("Content-Type: application/octet-stream").append("\r\n");
				sb.append("\r\n");
				try {
					bOut.write(sb.toString().getBytes());
					bOut.write(data);
					sb.delete(0, sb.length());
					sb.append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n");
					bOut.write(sb.toString().getBytes());
					sb.delete(0, sb.length());
				} catch (Exception ex) {
					sb.delete(0, sb.length());
				}
			}
		}
		// Log files follow the temp-file pattern: an5 for the first Uz log, an8 for the second and
		// an7 for the Ue log.
		if (this.hasUzLog) {
			byte[] data = readFile(this.logFileName);
			if (data != null) {
				data = Compressor.compress(data);
				data = AppState.engine.encodeBuffer(data);
				sb.append("--").append("6261696475696D65").append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"").append("an5").append("\";filename=\"ck\"").append("\r\n");
				sb.append("Content-Type: application/octet-stream").append("\r\n");
				sb.append("\r\n");
				try {
					bOut.write(sb.toString().getBytes());
					bOut.write(data);
					sb.delete(0, sb.length());
					sb.append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n");
					bOut.write(sb.toString().getBytes());
					sb.delete(0, sb.length());
				} catch (Exception ex) {
					sb.delete(0, sb.length());
				}
			}
		}
		if (this.hasUzLog2) {
			byte[] data = readFile(this.logFileName2);
			if (data != null) {
				data = Compressor.compress(data);
				data = AppState.engine.encodeBuffer(data);
				sb.append("--").append("6261696475696D65").append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"").append("an8").append("\";filename=\"ck\"").append("\r\n");
				sb.append("Content-Type: application/octet-stream").append("\r\n");
				sb.append("\r\n");
				try {
					bOut.write(sb.toString().getBytes());
					bOut.write(data);
					sb.delete(0, sb.length());
					sb.append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n");
					bOut.write(sb.toString().getBytes());
					sb.delete(0, sb.length());
				} catch (Exception ex) {
					sb.delete(0, sb.length());
				}
			}
		}
		if (this.hasUeLog) {
			byte[] data = readFile(this.ueLogFileName);
			if (data != null) {
				data = Compressor.compress(data);
				data = AppState.engine.encodeBuffer(data);
				sb.append("--").append("6261696475696D65").append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"").append("an7").append("\";filename=\"ck\"").append("\r\n");
				sb.append("Content-Type: application/octet-stream").append("\r\n");
				sb.append("\r\n");
				try {
					bOut.write(sb.toString().getBytes());
					bOut.write(data);
					sb.delete(0, sb.length());
					sb.append("\r\n").append("--").append("6261696475696D65").append("--").append("\r\n");
					bOut.write(sb.toString().getBytes());
					sb.delete(0, sb.length());
				} catch (Exception ex) {
					sb.delete(0, sb.length());
				}
			}
		}
		return bOut.toByteArray();
	}

	/**
	 * Each cache or log is saved with save(true) only when its flag is set or its owner exists, so
	 * nothing is saved for a missing component.
	 */
	public final void sendUdp() {
		if (ImeService.settingsManager != null) {
			ImeService.settingsManager.flushIfNeeded(true);
		}
		if (AppState.usageStore.isFlagSet(1796)) {
			ImeRecordCache.getInstance().save(true);
		}
		if (AppState.usageStore.isFlagSet(1797)) {
			WordCache.getInstance().save(true);
		}
		// Recent words are saved only when settingsManager exists, not through a usage flag.
		if (ImeService.settingsManager != null) {
			AppState.recentWords.save(true);
		}
		if (AppState.usageStore.isFlagSet(1795) && ImeService.hotkeyManager != null) {
			ImeService.hotkeyManager.save(true);
		}
		// Flag 1797 gates both the word cache and this string cache.
		if (AppState.usageStore.isFlagSet(1797)) {
			StringCache.getInstance(this.context).saveIfDue(true);
		}
		if (AppState.recordLog != null) {
			AppState.recordLog.save(true);
		}
		if (AppState.otherRecordLog != null) {
			AppState.otherRecordLog.save(true);
		}
	}
}
