/*
 * Drives voice input for the input method: it configures the native audio front-end engine, starts
 * network recognizer threads and a recorder thread that are given a RecognizeHandler bound to this
 * object, and turns recognition results into committed or composing text. Results arrive on two
 * levels: handleResult gathers numbered candidate pieces of one segment until all are present and
 * merges them into one segment result, while storeSegment stores a finished segment directly.
 * After either, flushSegments commits the next contiguous run of segments in order, and
 * refreshMissing finalizes once nothing is missing and the recorder has finished. Much of this
 * state sits in static collections shared by every instance, and clearData resets it between
 * sessions.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import cn.zalravan.libtmfe.test.JNI;

import com.baidu.input.ime.KeyHandler;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.padinput.ImeService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaiduVoiceRecognizer {
	public static final int SPD_MSG = 1;
	public static final int EPD_MSG = 2;
	
	public static final int RES_MSG = 3;
	public static final int VOLUME_NOTIFY_MSG = 4;
	public static final int RECORDER_STOP_MSG = 5;
	public static final int VOICE_QUIT_MSG = 6;
	
	public static final int HTML_MSG = 7;
	public static final int CONNECT_FAILED_MSG = 8; 
	public static final int NOSPEACH_MSG = 9;
	public static final int SETTING_EXIT_MSG = 10;
	
	public static final int RES_MSG_TXT = 11;
	public static final int RECORD_READY = 13;
	public static final int RECORD_ONGOING = 14;
	public static final int RECORD_INIT_FAIL = 15;
	
	public static final boolean SHOW_ERR_MSG = true;
	
	/**
	 * product number
	 */
	public static final String PRODUCT_8K = "518";
	public static final String PRODUCT_16K = "518";
	
	/**
	 * Set by the constructor; the static preference helpers read it, so they depend on an instance
	 * having been built first.
	 */
	static Context appContext;
	
	/**
	 * Rebuilt by updateUID before each recognition and on stop: 8 device bytes followed by 4 time
	 * bytes.
	 */
	public static String uid;
	static List resultStrings = new ArrayList() ;
    static List pendingSegments = new ArrayList();
    /**
     * Ordered keys of the current utterance's segments; a result's position is found by matching
     * its errorMessage against this list.
     */
    static List segmentKeys = new ArrayList();
    /**
     * Segment position to finished RecognizeResult; keys are boxed ints, so combineCandidates and
     * flushSegments can look them up with a loop index.
     */
    static HashMap segmentResults = new HashMap();
    /**
     * Zero-based piece index to partial result for the segment being assembled in handleResult.
     */
    static HashMap pendingResults = new HashMap();
    private boolean multiSegmentMode = false;
    
	// 音频前端引擎
	private JNI engine = new JNI();
	/**
	 * Total number of pieces in the current segment, known only once the piece with a negative
	 * index arrives; -1 means unknown.
	 */
	private int pendingCount = -1;
	
	private int segmentCount = -1;
	/**
	 * True while the current segment still lacks pieces, which blocks finalization in
	 * hasPendingSegments.
	 */
	private boolean awaitingFirst = false;
	private boolean missingSegments;
	/**
	 * Number of leading segments already committed, so flushSegments never sends the same text
	 * twice.
	 */
	private int emittedCount;
	
	/**
	 * 重试次数
	 */
	private int maxRetries = 3;

	// 语音引擎对应的product_id
	private String productId;
	
	AudioRecordThread recognizer = null;
	HttpRequestThread sender = null;
	RecognizeThreadManager connection = null;
	
	KeyHandler imeContext;
	
	VoiceRecognizeView voiceView; 
	private Handler msg;
	/**
	 * 录音线程
	 */
	Thread recognizeThread;

	public static final byte RECORD_END = 1;
	public static final byte POST_END = 2;
	public static final byte ALL_END = 3;
	public static final byte GET_END = 4;
	
	public BaiduVoiceRecognizer(Context context, KeyHandler handler) {
		this.emittedCount = 0;
		appContext = context;
		this.imeContext = handler;
		this.voiceView = this.imeContext.voiceController.view;
		this.checkInputType();
		// Created after checkInputType and before initEngine; the handler is what the recorder and
		// network threads receive.
		this.msg = new RecognizeHandler(this);
		initEngine();
	}

	/*
	 * 获取初始化所需要的参数,预加载mfe,设置mfe参数
	 */
	private void initEngine() {
		// 加载音频前端相关参数
		engine.mfeSetParam(10, 1);

		engine.mfeSetParam(5, 60);

		engine.mfeSetParam(2, 2000);

		engine.mfeSetParam(3, 15);

		engine.mfeSetParam(9, 100);
		
		boolean hasHighCpu = false;
		String freq = getCurCpuFreq();
		try{
			// Values in this sysfs file are in kHz, so the threshold is 600 MHz; a non-numeric
			// reading such as "N/A" lands in the catch and falls back to screen density.
			if(Integer.valueOf(freq) >= 600000) {
				hasHighCpu = true;
			}
		}
		catch(NumberFormatException e){
			if(AppState.densityScale >= 1.5){
				hasHighCpu = true;
			}
		}
			
		// 键盘类型为3且CPU最高频率不低于600000时选择16K语音包
		if ((AppState.networkType == 3) && (hasHighCpu)) {
			// 16 kHz sampling is chosen only when both conditions hold; the recorder reads the
			// static sampleRate set here, so it has to be set before startRecorder.
			engine.mfeInit(16000, 4);
			productId = PRODUCT_16K;
			AudioRecordThread.sampleRate = 16000;
		} else {
			engine.mfeInit(8000, 0);
			productId = PRODUCT_8K;
			AudioRecordThread.sampleRate = 8000;
		}
		// Applies the voice value stored by saveCharactor; a new choice only takes effect the next
		// time the engine is initialized.
		engine.mfePutCvn((byte)getCharactor());// 音色
		engine.mfeOpen();
	}
	
	
	/**
	 * The connection threads are started before the recorder so they already exist when the first
	 * audio is produced.
	 */
	private void startRecognition(String product,int retries) {
		startConnection(product,retries);
		startRecorder();
	}
	
	private void startConnection(String product,int retries){
		// Locked because the same static list may be accessed from the worker threads.
		synchronized (resultStrings) {
			resultStrings.clear();
		}
		connection = new RecognizeThreadManager(retries,msg,appContext,product);
		connection.startThreads();
	}
	
	private void startRecorder() {
		
		recognizer = new AudioRecordThread(appContext, msg, engine,productId, 240);
		recognizer.setRecording(true);
		recognizeThread = new Thread(recognizer);
		recognizeThread.start();
	}
	
	private void stopConnection() {
		if(connection != null){
			connection.stopThreads();
		}
	}

	private void stopRecorder(){
		if(recognizer != null){
			recognizer.setRecording(false);
		}
	}
	
	private void stopSender() {
		if(sender != null){
			sender.setRunning(false);
		}
	}
	
	private void beginRecognition() {
		updateUID();
		startRecognition(productId, maxRetries);
	}
	
	
	
	private boolean hasPendingSegments() {
		return awaitingFirst || missingSegments;
	 }
	
	
	private boolean isRecorderDone() {
		// Detect state 2 or higher counts as finished; with no recorder at all there is nothing to
		// wait for.
		return recognizer == null || recognizer.getDetectState() >= 2;
	 }

	private void commitOrShowResult() {
		if (!multiSegmentMode) {
			voiceView.setState((byte) 5, 0);
			imeContext.service.updateCandidateVisibility(true);
			AppState.usageStore.incrementInt(1968);
			// Replaces a trailing full-width comma with a full-width full stop so a finished
			// utterance ends as a sentence; skipped when punctuation is disabled for this field.
			if(this.punctuationEnabled && imeContext.inputConnection != null){
				CharSequence lastString = imeContext.inputConnection.getTextBeforeCursor(1, 0);
				if(lastString != null && lastString.equals("，")){
					imeContext.inputConnection.deleteSurroundingText(1, 0);
					imeContext.inputConnection.commitText("。", 1);
				}
			}
		} else {
			// Only the first combined candidate is shown as composing text, then the segment
			// bookkeeping is cleared for the next utterance.
			ArrayList comb = combineCandidates(segmentResults);
			if (comb != null && comb.get(0) != null)
				showComposing(comb);
			resetSegments();
		}
	 }

	/**
	 * Merges the pieces of one segment into a candidate list and empties the pending map for the
	 * next segment.
	 */
	private ArrayList collectCandidates() {
		ArrayList comb = combineCandidates(pendingResults);
		clearPending();
		return comb;
	}

	private void clearPending() {
		pendingResults.clear();
		pendingCount = -1;
	}

	private void resetSegments() {
		segmentResults.clear();
		segmentCount = -1;
		missingSegments = false;
		emittedCount = 0;
	}

	/**
	 * Commits, in order, every segment from emittedCount onward until the first gap. Example:
	 * results at 0, 1 and 3 with emittedCount 0 give a map size of 3, so 0 and 1 are appended, 2
	 * is missing and the loop breaks with emittedCount 2; when 2 arrives the size becomes 4 and 2
	 * and 3 are committed.
	 */
	private void flushSegments() {
		StringBuilder str = new StringBuilder();
		String station = null;
		int j = emittedCount;
		for (; j < segmentResults.size(); j++) {
			RecognizeResult hr = (RecognizeResult) segmentResults.get(j);
			if (hr != null && hr.segments != null) {
				String seg = (String) hr.segments.get(0);
				station = hr.serialNumber;
				// Fields that take URIs, addresses, passwords or search terms get the full-width
				// comma and question mark removed.
				if (!this.punctuationEnabled) {
					seg = seg.replace("，", "");
					seg = seg.replace("？", "");
				}
				str.append(seg);
			} else {
				break;
			}
		}
		emittedCount = j;
		// The serial number of the last segment appended is sent with the text; with nothing to
		// append, an empty string and null are committed.
		commitResult(toTraditional(str.toString()), station);
	 }
	private void commitResult(String current,String sid){
		imeContext.inputConnection.commitText(current, 1);
		// The event string has the form {v:serial,text} and is only sent when the hotkey manager
		// exists and the usage flag is set.
		if (ImeService.hotkeyManager != null && 
		      AppState.usageStore.isFlagSet(1795)) {
			ImeService.hotkeyManager.sendEvent("{v:" + sid + 
			        "," + current + "}");
		}
	}

	private void showComposing(ArrayList comb) {
		imeContext.inputConnection.setComposingText((CharSequence) comb.get(0), 1);
		voiceView.setState((byte) 5, 0);
		imeContext.service.updateCandidateVisibility(true);

	}

	/**
	 * Builds up to 20 distinct sentence strings by taking one candidate from each piece and
	 * varying which piece uses a lower-ranked candidate; indexes past a piece's list are clamped
	 * to its last entry. Example with A=[a0,a1,a2], B=[b0,b1]: the rounds give a0b0, a1b0, a0b1,
	 * a1b1, a2b1, after which the strings repeat and are skipped.
	 */
	private ArrayList combineCandidates(HashMap map) {
		int len = map.size();
		// 组合词结果
		ArrayList result = new ArrayList();
		int round = 0, depth = 0, cross = 0;
		boolean left_right_in = true;
		// left_right_in marks the round where every piece uses the candidate at depth; the rounds
		// after it move the depth+1 candidate across the pieces one position (cross) at a time.
		for (; round < 20; ++round) {
			StringBuilder comword = new StringBuilder();
			boolean failed = false;
			for (int j = 0; j < len; ++j) {
				try {
					if (((RecognizeResult) map.get(j)).segments == null)
						continue;
					int candlen = ((RecognizeResult) map.get(j)).segments
							.size();
					String curword = null;
					// 左右交叉排列
					if ((left_right_in == false) && (cross == j) && (round != 0)) {
						if ((depth + 1) > (candlen - 1)) {
							if (depth > (candlen - 1)) {
								curword = (String) ((RecognizeResult) map
										.get(j)).segments.get(candlen - 1);
							} else {
								curword = (String) ((RecognizeResult) map.get(j)).segments
										.get(depth);
							}
						} else {
							curword = (String) ((RecognizeResult) map.get(j)).segments
									.get(depth + 1);
						}
					} else {
						if (depth > (candlen - 1)) {
							curword = (String) ((RecognizeResult) map.get(j)).segments
									.get(candlen - 1);
						} else {
							curword = (String) ((RecognizeResult) map.get(j)).segments
									.get(depth);
						}
					}
					comword.append(curword);
				} catch (Exception e) {
					failed = true;
					break;
				}
			}
			// A failed round still adds the partial string built so far, but the position is not
			// advanced, so the next round builds it again.
			if (!result.contains(comword.toString()))
				result.add(comword.toString());
			// 出错时不推进排列位置
			if (failed)
				continue;
			if (left_right_in == true) {
				left_right_in = false;
			} else {
				// After cross has visited the last piece, the base depth goes down one rank and
				// the next round starts from a uniform row again.
				if (cross == (len - 1)) {
					depth++;
					cross = 0;
					left_right_in = true;
				} else {
					cross++;
				}
			}
		}
		return result;
	}
	
	/**
	 * Stores an already complete segment result at its key's position, then commits what is now
	 * contiguous and checks for completion.
	 */
	void storeSegment(RecognizeResult hr) {
		int segmentIndex = segmentKeys.indexOf(hr.errorMessage);
		HashMap umap = segmentResults;
		umap.put(segmentIndex, hr);
		flushSegments();
		refreshMissing();
	}

	final void refreshMissing() {
		// Any position in 0 to segmentCount-1 without a result marks the utterance as incomplete.
		segmentCount = segmentKeys.size();
		missingSegments = false;
		for (int j = 0; j < segmentCount; ++j)
			if (!segmentResults.containsKey(j))
				missingSegments = true;
		if (!hasPendingSegments() && isRecorderDone())
			commitOrShowResult();
	}

	/**
	 * Only runs once the total piece count is known; until then awaitingFirst stays true.
	 */
	private void updateMissingResults() {
		int j = 0;
		if (pendingCount > 0) {
			awaitingFirst = false;
			for (; j < pendingCount; ++j)
				if (!pendingResults.containsKey(j))
					awaitingFirst = true;
		}
	}
	
	/**
	 * Piece indexes are one-based, and a negative index marks the last piece with its absolute
	 * value as the total count. Example: pieces 1, 2 and -3 are stored at 0, 1 and 2, pendingCount
	 * becomes 3, and once all three are present their candidates are merged into one result stored
	 * at the segment's position.
	 */
	final void handleResult(RecognizeResult hr) {
		if (awaitingFirst == false) awaitingFirst = true;
		
		int segmentIndex = segmentKeys.indexOf(hr.errorMessage);
		int index = hr.index;
		HashMap umap = pendingResults;
		umap.put(Math.abs(index) - 1, hr);
		
		if (index < 0)
			pendingCount = Math.abs(index);

		updateMissingResults();
		
		if (awaitingFirst == false) {
			ArrayList comb = collectCandidates();
			RecognizeResult fhr = new RecognizeResult();
			// Index -1 marks the merged result as a complete, final segment.
			fhr.index = -1;
			fhr.errorMessage = hr.errorMessage;
			fhr.segments = comb;
			HashMap imap = segmentResults;
			imap.put(segmentIndex, fhr);
			
			flushSegments();
			refreshMissing();
		}
	}
	
	
	private boolean punctuationEnabled = true;
	
	private void checkInputType(){		
		// The masks keep only the variation bits of the input type and the action bits of the IME
		// options, matching the platform's variation and action masks.
		int variation = ((ImeService) appContext).inputType & 0xff0;
		int action = ((ImeService) appContext).imeOptions & 0xff;
		//不需要标点符号的输入内容
		if(variation == InputType.TYPE_TEXT_VARIATION_URI
				|| variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
				|| variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				|| variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
				|| variation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME
				|| variation == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
				|| variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				|| action == EditorInfo.IME_ACTION_SEARCH
				|| action == EditorInfo.IME_ACTION_GO){
			punctuationEnabled = false;
		}
	}
	
	/**
	 * translate normal characters to traditional characters
	 */
	private String toTraditional(String input) {
		if (ImeSettings.big5) {
			char[] temp = input.toCharArray();
			int j = temp.length;
			if (j > 0) {
				StringBuilder conbuild = new StringBuilder();
				for (int i = 0; i < j; i++) {
					// ASCII characters are kept as they are; every other character is looked up
					// one at a time through the engine's PlFindFT.
					if (temp[i] > 0 && temp[i] < 128) {
						conbuild.append(temp[i]);
					} else {
						conbuild.append(AppState.engine.PlFindFT(String.valueOf(temp[i])));
					}
				}
				input = conbuild.toString();
			}
			return input;
		} else {
			return input;
		}

	}
	
	/** 停止录入语音 */
	public void stop_record(){
		if(this.recognizer != null) {
			// In detect state 1 the recorder is only asked to stop, so it can finish its current
			// audio.
			if(this.recognizer.getDetectState() == 1){
				this.recognizer.setStopRequested(true);

			}
			// In detect state 0 with no segment keys at all, the view is switched to state 0 with
			// code -19 instead.
			if(this.recognizer.getDetectState() == 0 && segmentKeys.size() == 0){
				voiceView.setState((byte) 0, -19);
			}
		}
	}

	/** 启动语音识别 */
	public void start() {
		resultStrings.clear();
		beginRecognition();
	}

	/** 停止语音识别 */
	public void stopRecognize() {
		// The network threads, recorder and sender are stopped before the bookkeeping is cleared
		// and a new uid is made.
		stopConnection();
		stopRecorder();
		stopSender();

		voiceView.processing = false;
		updateUID();
		clearData();
	}
	/** 清除数据 */
	public void clearData() {
		clearPending();
		resetSegments();
		awaitingFirst = false;
		resultStrings.clear();
		segmentKeys.clear();
	}
	
	public void showProgress() {
		if (!awaitingFirst && missingSegments) {
		}
	}
	
	/** 重试语音识别 */
	public void retry(boolean showmsg) {
		// State is cleared before restarting so pieces from the failed attempt are not merged into
		// the new one.
		clearData();
		if (showmsg) {
			voiceView.setState((byte) 7, 2131165260);
			try {
				// Blocks the calling thread for one second while the view shows state 7, before
				// the engine is stopped and recognition restarts.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			int ret = engine.mfeStop();
			if (ret != 0) {
			}
		}
		beginRecognition();
	}

	/** 关闭引擎 */
	public void destroy() {
		// The engine is closed before it is exited, in the reverse order of mfeOpen after mfeInit.
		int ret = engine.mfeClose();
		if (ret != 0) {
		}
		ret = engine.mfeExit();
		if (ret != 0) {
		}
	}
	
	public static void updateUID() {
		String device = new String(getBytes(DeviceInfo.infoParts[2], 8));
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		// Example: for seconds 123456789 the time part is the last four bytes, 6789; a device
		// string shorter than 8 bytes is padded in front with zero bytes.
		uid = device + new String(getBytes(time, 4));

	}
	
	/**
	 * Copies the last l bytes of the string's default-charset encoding, right-aligned, and fills
	 * the leading positions with zeros. Example: "abc" with 5 gives {0,0,'a','b','c'}, and
	 * "abcdef" with 4 gives "cdef".
	 */
	public static byte[] getBytes(String getString,int l) {
		byte[] secs = new byte[l];
		byte[] ins = getString.getBytes();
		int m = ins.length - 1;
		for (int j = secs.length - 1; j >= 0; --j) {
			int fill = ins.length - (secs.length - j);
			if (fill >= 0) {
				secs[j] = ins[fill];
			} else {
				secs[j] = 0;
			}
		}
		return secs;
	}
	
	/**
	 * get max cpu freq
	 */
	public static String getCurCpuFreq(){
		String freq;
		FileReader fr = null;
		try {
			// Reads only the first line of cpu0's maximum scaling frequency and trims it.
			fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			BufferedReader br = new BufferedReader(fr);
			String text = br.readLine();
			freq = text.trim();
		} catch (FileNotFoundException e) {
			// A missing file or read error yields "N/A", which initEngine treats as non-numeric.
			freq = "N/A";
		} catch (IOException e) {
			freq = "N/A";
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}
		
		return freq;
	}
	
	
	/**
	 * 音色选择保存
	 */
	public static void saveCharactor(String charactor){
		// Uses the default preference file name, package name plus "_preferences"; commit writes
		// synchronously.
		SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		if(settings != null) {
			settings.edit().putString("VOICE", charactor).commit();
		}
	}
	
	public static int getCharactor(){
		SharedPreferences settings = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		if(settings != null) {
			// Defaults to "0" when nothing was saved, and an empty value also returns 0.
			String charactor = settings.getString("VOICE", "0");
			if(charactor != null && !charactor.equals("")){
				return Integer.valueOf(charactor);
			}
			else {
				return 0;
			}
		}
		return 0;
	}
}
