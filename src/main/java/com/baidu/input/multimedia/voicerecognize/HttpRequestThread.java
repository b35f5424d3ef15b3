/*
 * Polls a fixed URL taken from ResourceStrings.tabLabels[29] on its own thread and forwards parsed
 * results to a Handler. run() wakes every 200 ms while running is true. It requests only when more
 * than 2500 ms have passed since lastActivityTime, which callers refresh through its setter.
 * Responses are checked and parsed with VoiceEchoThread's static helpers. A valid result is posted
 * as message 11, and message 3 with arg1 4 follows when the loop stops, both only while userId
 * still matches BaiduVoiceRecognizer.uid.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.input.pub.ResourceStrings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestThread implements Runnable {
	private Handler handler;
	private volatile long lastActivityTime;
	private volatile boolean running;
	private String userId = BaiduVoiceRecognizer.uid;

	public HttpRequestThread(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Returns null when the text fails VoiceEchoThread.isValidResult.
	 */
	private RecognizeResult parseResult(String response) {
		if (VoiceEchoThread.isValidResult(response)) {
			return VoiceEchoThread.parseResult(response);
		}
		
		return null;
	}

	/**
	 * I/O failures are dropped, so a failed poll posts nothing and the next pass tries again.
	 */
	private void requestResult() {
		RecognizeResult result = null;
		try {
			result = fetchResponse();
		} catch (IOException exception) {
		}
		
		if ((result != null) && (userId.equals(BaiduVoiceRecognizer.uid))) {
			Message localMessage = this.handler.obtainMessage(11,
					result);
			this.handler.sendMessage(localMessage);
		}
	}

	/**
	 * Reads the whole body line by line, joining lines with no separator, then parses it. The
	 * reader and connection are closed in finally even when reading throws.
	 */
	private RecognizeResult fetchResponse() throws IOException {
		URL localURL = new URL(ResourceStrings.tabLabels[29]);

		HttpURLConnection httpConnection = (HttpURLConnection) localURL.openConnection();
		BufferedReader localBufferedReader = null;
		try {
		httpConnection.setConnectTimeout(45000);
		httpConnection.setReadTimeout(45000);
		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(true);    	// - has message body.
		httpConnection.setUseCaches(false);
		httpConnection.setRequestMethod("GET");
		httpConnection.connect();
		DataOutputStream localDataOutputStream = new DataOutputStream(
				httpConnection.getOutputStream());

		if (httpConnection.getResponseCode() != 200) {
		}

		localBufferedReader = new BufferedReader(
				new InputStreamReader(httpConnection.getInputStream()));

		StringBuilder sb = new StringBuilder();
		while (true) {
			String str = localBufferedReader.readLine();
			if (str == null) {
				break;
			}
			
			sb.append(str);
		}

		return parseResult(sb.toString());
		} finally {
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException ignored) {
				}
			}
			httpConnection.disconnect();
		}
	}

	public void setLastActivityTime(long lastActivityTime2) {
		this.lastActivityTime = lastActivityTime2;
	}

	public void setRunning(boolean running2) {
		this.running = running2;
	}

	@Override
	public void run() {
		while (true) {
			if (!this.running) {
				break;
			}

			boolean flag = false;
			// Example: if lastActivityTime was set 3000 ms ago, every 200 ms pass requests again
			// until the time is refreshed.
			if (System.currentTimeMillis() - this.lastActivityTime > 2500L) {
				flag = true;
				requestResult();
			}

			Log.w("lzk", "HTTPGetThread::" + flag);
			try {
				Thread.sleep(200L);
			} catch (InterruptedException localInterruptedException) {
			}

		}

		if (this.userId.equals(BaiduVoiceRecognizer.uid)) {
			Message localMessage = this.handler.obtainMessage(3,
					Byte.valueOf((byte) 4));
			localMessage.arg1 = 4;
			this.handler.sendMessage(localMessage);
		}
	}

}
