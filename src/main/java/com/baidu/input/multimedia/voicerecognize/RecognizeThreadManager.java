/*
 * Starts and tracks a fixed number of VoiceEchoThread workers and relays their results, errors and
 * completion to a Handler as messages 11, 8 and 3. Workers call reportResult, reportError and
 * onThreadFinished. The synchronized methods guard the threads array, which startThreads replaces
 * and onThreadFinished empties slot by slot. Messages are sent only while the userId captured at
 * construction equals BaiduVoiceRecognizer.uid, so a manager from an earlier session stays silent.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

public class RecognizeThreadManager {
	private int threadCount = 1;
	private Handler handler = null;
	private Context context = null;
	private long startTimeMillis;
	private long lastCallbackTime;
	private VoiceEchoThread[] threads = null;
	private boolean errorReported = false;
	private String appKey;
	protected String deviceId;
	private String userId;

	/**
	 * Delegates to the three-argument constructor, then rejects a count below 1.
	 */
	public RecognizeThreadManager(int pnum, Handler phandler,
			Context pcontext, String appKey) {
		this(phandler, pcontext, appKey);

		if (pnum < 1) {
			throw new IllegalArgumentException("thread nums must be over 0!");
		}
		this.threadCount = pnum;
	}

	public RecognizeThreadManager(Handler phandler, Context pcontext,
			String appKey) {
		if (pcontext == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		this.userId = BaiduVoiceRecognizer.uid;
		this.handler = phandler;
		this.context = pcontext;
		this.appKey = appKey;

		// The device id is read from the telephony service once, at construction.
		this.deviceId = ((TelephonyManager) this.context
				.getSystemService("phone")).getDeviceId();
	}

	public synchronized void startThreads() {
		this.startTimeMillis = System.currentTimeMillis();

		VoiceEchoThread.retryEnabled = true;

		this.threads = new VoiceEchoThread[this.threadCount];
		for (int i = 0; i < this.threadCount; i++) {
			this.threads[i] = new VoiceEchoThread(this, this.context);
			this.threads[i].start();
		}
	}

	public void reportResult(RecognizeResult result) {
		this.lastCallbackTime = System.currentTimeMillis();
		if (this.userId.equals(BaiduVoiceRecognizer.uid)) {
			Message localMessage = this.handler.obtainMessage(11,
					result);
			this.handler.sendMessage(localMessage);
		}
	}

	/**
	 * Clears the slot holding this thread, then posts message 3 with arg1 2 once every slot is
	 * null. counter starts at 1 and is ANDed with 1 for each empty slot, so a single live thread
	 * makes it 0.
	 */
	public synchronized void onThreadFinished(VoiceEchoThread thread) {
		if (this.threads == null) {
			return;
		}

		for (int i = 0; i < this.threadCount; i++) {
			if ((this.threads[i] == null) || (this.threads[i] != thread))
				continue;
			this.threads[i] = null;
		}

		int counter = 1;
		for (int j = 0; j < this.threadCount; j++) {
			counter = counter & (this.threads[j] == null ? 1 : 0);
		}
		if ((counter != 0) && (this.userId.equals(BaiduVoiceRecognizer.uid))) {
			Message localMessage = this.handler.obtainMessage(3,
					Byte.valueOf((byte) 2));
			localMessage.arg1 = 2;
			this.handler.sendMessage(localMessage);
		}
	}

	/**
	 * Only the first error after stopThreads is reported; errorReported stays set until
	 * stopThreads clears it.
	 */
	public synchronized void reportError(VoiceEchoThread thread, int errorCode) {
		if ((!this.errorReported) && (this.userId.equals(BaiduVoiceRecognizer.uid))) {
			Message localMessage = this.handler.obtainMessage(8);
			localMessage.arg1 = errorCode;
			this.handler.sendMessage(localMessage);
			this.errorReported = true;
		}
	}

	/**
	 * Marks each active worker inactive, moving status 1 to 3 first. Slots stay filled here and
	 * are emptied only in onThreadFinished.
	 */
	public synchronized void stopThreads() {
		if ((this.threads != null) && (this.threads.length > 0)) {
			for (int i = 0; i < this.threads.length; i++) {
				VoiceEchoThread thread = this.threads[i];
				if ((thread != null) && (thread.isActive())) {
					if (thread.getStatus() == 1) {
						thread.setStatus(3);
					}
					thread.setActive(false);
				}
			}
		}
		this.errorReported = false;
	}

	public String getDeviceId2() {
		return this.deviceId;
	}

	public String getAppKey() {
		return this.appKey;
	}

}
