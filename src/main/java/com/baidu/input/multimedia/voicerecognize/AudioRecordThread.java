/*
 * Records microphone PCM on its own thread, passes each read to a native engine that detects
 * speech, and packs the engine's encoded output into AudioChunk objects. Those chunks are appended
 * to the shared BaiduVoiceRecognizer.resultStrings list. run() opens an AudioRecord and loops
 * while recording is true. On each pass the detect state decides whether to extend the current
 * segment, close it, or end capture, and queueAudioData batches bytes in audioBuffer until it
 * fills. Handler messages go out only while this thread's userId still equals
 * BaiduVoiceRecognizer.uid. The static counters and sessionId are shared by all instances and
 * reset in the constructor.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.zalravan.libtmfe.test.JNI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Random;

public class AudioRecordThread implements Runnable {

	/**
	 * Id of the current segment, made of userId plus a random tag; it is replaced after each
	 * segment closes.
	 */
	public static String sessionId;
	/**
	 * Running totals over all samples since construction: sampleCount is how many were processed,
	 * peakAmplitude is the largest absolute value, peakIndex is its position and loudSampleCount
	 * counts those above 900.
	 */
	public static int sampleCount;
	public static int peakAmplitude;
	public static int peakIndex;
	public static int loudSampleCount;

	/**
	 * Staging area for one chunk of engine output, sized in run() to twice the sample read size,
	 * so 4096 or 1536 bytes.
	 */
	private byte[] audioBuffer;
	private int bufferSize;

	public static int sampleRate = 16000;
	public static long lastSendTime = 0;
	private Handler handler = null;
	private JNI engine;
	private int detectState;
	public volatile int status = 0;
	/**
	 * 是否继续录音
	 */
	private volatile boolean recording = false;

	long startTime = 0;
	long lastTime = 0;
	private int previousState = 0;

	private File recordFile = null;

	private File tempFile = null;
	FileOutputStream recordStream = null;

	/**
	 * Random part of the session id, also registered in segmentKeys whenever a chunk is queued.
	 */
	private String randomTag;

	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	/**
	 * Sequence number of the chunk being filled; set back to 1 after a segment closes.
	 */
	int packetIndex = 1;
	AudioChunk currentChunk = new AudioChunk();
	int chunkCount = 0;

	private String modelType;
	private String userId = BaiduVoiceRecognizer.uid;
	private boolean stopRequested = false;

	/**
	 * Buffers encoded audio; a negative sequence closes the current segment.
	 */
	private void queueAudioData(int sequence, int state,
			byte[] buffer, int length, String label) {
		// Sequence 1 starts a new segment, so filling begins from an empty chunk.
		if (sequence == 1) {
			this.currentChunk = null;
			this.currentChunk = new AudioChunk();
		}
		int i;
		// Closing a segment: whatever audioBuffer holds is queued under the current sequence, then
		// this call's bytes go out as a separate final chunk with a negative sequence. Example:
		// while chunk 2 is filling, the flush is queued as 2 and the final chunk as -3.
		if (sequence < 0) {
			// The whole buffer is copied, and only the first length bytes belong to this chunk.
			this.currentChunk.data = new byte[this.audioBuffer.length];
			for (i = 0; i < this.audioBuffer.length; i++) {
				this.currentChunk.data[i] = this.audioBuffer[i];
			}
			enqueueChunk();
			
			this.packetIndex++;
			
			this.currentChunk = null;
			this.currentChunk = new AudioChunk();
			this.currentChunk.sequence = (-this.packetIndex);
			this.currentChunk.state = state;
			this.currentChunk.label = label;
			this.currentChunk.length = length;
			// The final chunk's length field says how many of the copied bytes are its own data.
			System.arraycopy(buffer, 0, this.audioBuffer, 0, length);
			this.currentChunk.data = new byte[this.audioBuffer.length];
			i = 0;
			for (; i < this.audioBuffer.length; i++) {
				this.currentChunk.data[i] = this.audioBuffer[i];
			}
			enqueueChunk();
			this.packetIndex = 1;
		} else {
			// Appending would overflow audioBuffer, so the filled chunk is queued and a new one
			// with the next sequence starts at offset 0. Example: with a 1536-byte buffer holding
			// 1200 bytes, a 400-byte append first queues those 1200.
			if (this.currentChunk.length + length > this.audioBuffer.length) {
				this.currentChunk.data = new byte[this.audioBuffer.length];
				for (i = 0; i < this.audioBuffer.length; i++) {
					this.currentChunk.data[i] = this.audioBuffer[i];
				}
				enqueueChunk();
				this.currentChunk = null;
				this.currentChunk = new AudioChunk();
				this.packetIndex++;
			}

			this.currentChunk.sequence = this.packetIndex;
			this.currentChunk.state = state;
			this.currentChunk.label = label;
			// Bytes go after what this chunk already holds, and length records the fill level.
			System.arraycopy(buffer, 0, this.audioBuffer, this.currentChunk.length, length);
			this.currentChunk.length += length;
		}
	}

	/**
	 * Updates the static level statistics for count samples. When samples were read and the view
	 * is not recording, it also posts message 14 to the handler.
	 */
	private void processSamples(short[] chunk, int count) {
		for (int i = 0; i < count; i++) {
			int amplitude = Math.abs(chunk[i]);
			// Because the test is >=, a tie moves peakIndex to the later sample.
			if (amplitude >= peakAmplitude) {
				peakAmplitude = amplitude;
				// Adding the previous sampleCount makes peakIndex a position across all reads, not
				// within this batch.
				peakIndex = sampleCount + i;
			}
			
			if (amplitude > 900) {
				loudSampleCount += 1;
			}
		}

		sampleCount += count;
		if ((count != 0) && (!VoiceRecognizeView.recording)
				&& this.userId.equals(BaiduVoiceRecognizer.uid)) {
			Message localMessage = this.handler.obtainMessage(14, new Object());
			localMessage.arg1 = 0;
			this.handler.sendMessage(localMessage);
		}
	}

	/**
	 * Draws a random non-negative int and passes its decimal text through
	 * BaiduVoiceRecognizer.getBytes with argument 4. The result is stored as randomTag, and the
	 * returned id is userId followed by that tag.
	 */
	private String generateSessionId() {
		String rndString = String.valueOf(new Random().nextInt(2147483647));

		byte[] arrayOfByte = BaiduVoiceRecognizer.getBytes(rndString, 4);
		this.randomTag = new String(arrayOfByte);
		
		return userId + randomTag;
	}

	/**
	 * The append happens under the list's lock so other threads reading resultStrings see whole
	 * entries. The tag is added to segmentKeys only if absent.
	 */
	private void enqueueChunk() {
		synchronized (BaiduVoiceRecognizer.resultStrings) {
			BaiduVoiceRecognizer.resultStrings.add(this.currentChunk);
			if (!BaiduVoiceRecognizer.segmentKeys.contains(this.randomTag)) {
				BaiduVoiceRecognizer.segmentKeys.add(this.randomTag);
			}
		}
	}

	/**
	 * Rates tried in this order by createRecorder.
	 */
	private static int[] SAMPLE_RATES = { 8000, 11025, 16000, 22050, 44100 };

	/**
	 * Records the start times and resets the shared static statistics and sessionId, so creating
	 * another instance also clears what earlier ones collected.
	 */
	public AudioRecordThread(Context context, Handler phandler, JNI pmodel,
			String modelType, int num) {
		this.modelType = modelType;
		this.handler = phandler;
		this.engine = pmodel;

		Calendar calendar = Calendar.getInstance();
		this.startTime = calendar.getTimeInMillis();
		this.lastTime = calendar.getTimeInMillis();

		sessionId = generateSessionId();
		sampleCount = 0;
		peakAmplitude = 0;
		peakIndex = 0;
		loudSampleCount = 0;
	}

	/**
	 * Fallback search that tries every rate, encoding and channel layout in turn, with twice the
	 * minimum buffer size. It returns the first AudioRecord that reaches STATE_INITIALIZED, or
	 * null if none does. Exceptions from unsupported combinations are swallowed so the search goes
	 * on.
	 */
	public AudioRecord createRecorder() {
		AudioRecord record = null;
		int[] mSampleRates = SAMPLE_RATES;
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_DEFAULT,
					AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.CHANNEL_CONFIGURATION_DEFAULT }) {
					try {
						int bufferSize = AudioRecord.getMinBufferSize(rate,
								channelConfig, audioFormat) << 1;

						if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
							continue;

						record = new AudioRecord(MediaRecorder.AudioSource.MIC,
								rate, channelConfig, audioFormat, bufferSize);

						if (record.getState() == AudioRecord.STATE_INITIALIZED)
							return record;
						// A record that failed to initialize still holds native resources, so it
						// is released before the next attempt.
						record.release();
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}

	public void setStopRequested(boolean flag) {
		this.stopRequested = flag;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public int getDetectState() {
		return detectState;
	}

	public int getChannelConfig() {
		return channelConfig;
	}

	public int getAudioFormat() {
		return AudioFormat.ENCODING_PCM_16BIT;
	}

	/**
	 * Capture loop. The engine must start first and is stopped on every exit path the loop
	 * reaches; the recorder is released afterwards.
	 */
	@Override
	public void run() {
		int temBufferSize;
		JNI engine = this.engine;
		this.previousState = 0;
		// A non-zero start result aborts before the microphone is opened.
		int ret = engine.mfeStart();
		if (ret != 0) {
			engine.mfeStop();
			return;
		}

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); // -19
		int minSize = AudioRecord.getMinBufferSize(getSampleRate(), getChannelConfig(),
				getAudioFormat());

		// Model "518" reads 2048 samples per pass and others read 768. bufferSize doubles this
		// because each 16-bit sample takes two bytes.
		if (this.modelType.equals("518")) {
			temBufferSize = 2048;
		} else {
			temBufferSize = 768;
		}

		// The recorder's internal buffer is kept at 40960 bytes or more, well above the size of
		// one read.
		if (minSize < 40960) {
			minSize = 40960;
		}
		short[] tmpBuffer = new short[temBufferSize];
		this.bufferSize = (temBufferSize << 1);
		byte[] tmpByteBuffer = new byte[this.bufferSize];
		this.audioBuffer = new byte[this.bufferSize];

		AudioRecord audio = null;
		int SDKVersion = Integer.parseInt(Build.VERSION.SDK);
		if (SDKVersion >= 7) {
			audio = new AudioRecord(MediaRecorder.AudioSource.MIC,
					getSampleRate(),
					getChannelConfig(),
					getAudioFormat(),
					minSize);
		}
		// A recorder that comes out uninitialized is released and construction is tried once more.
		if ((SDKVersion < 7) || (audio.getState() == AudioRecord.STATE_UNINITIALIZED)) {
			if (audio != null) {
				audio.release();
			}
			audio = new AudioRecord(MediaRecorder.AudioSource.MIC,
					getSampleRate(),
					getChannelConfig(),
					getAudioFormat(),
					minSize);
		}

		// If the recorder is still uninitialized, createRecorder is tried. If that finds nothing,
		// message 15 is posted, the engine is stopped and the thread ends without recording.
		if (audio.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audio.release();
			audio = createRecorder();
			if (audio == null) {
				Message localmessage = this.handler.obtainMessage(15,
						null);
				this.handler.sendMessage(localmessage);
				recording = false;
				engine.mfeStop();
				return;
			}
		}

		int readCounter;
		audio.startRecording();
		Message localMsg;
		if (this.userId.equals(BaiduVoiceRecognizer.uid)) {
			Message tmpMessage = this.handler.obtainMessage(13, null);
			this.handler.sendMessage(tmpMessage);
		}

		// segIdx counts the calls to queueAudioData within the current segment. segmentKeys is
		// cleared so it lists only tags from this run.
		int segIdx = 1;
		BaiduVoiceRecognizer.segmentKeys.clear();

		while (recording) {
			readCounter = audio.read(tmpBuffer, 0, temBufferSize);

			// Read errors release the recorder and stop the engine before throwing, which ends
			// this thread.
			if (readCounter == AudioRecord.ERROR_INVALID_OPERATION) {
				audio.release();
				engine.mfeStop();
				throw new IllegalStateException(
						"read() returned AudioRecord.ERROR_INVALID_OPERATION");
			}
			if (readCounter == AudioRecord.ERROR_BAD_VALUE) {
				audio.release();
				engine.mfeStop();
				throw new IllegalStateException(
						"read() returned AudioRecord.ERROR_BAD_VALUE");
			}
			if (readCounter == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new IllegalStateException(
						"read() returned AudioRecord.ERROR_INVALID_OPERATION");
			}

			// A pending stop turns this into a last pass with zero samples, so the engine is still
			// called once before the loop exits.
			if (stopRequested) {
				recording = false;
				readCounter = 0;
			}

			processSamples(tmpBuffer, readCounter);

			engine.mfeSendData(tmpBuffer, readCounter);
			this.detectState = engine.mfeDetect();

			// ret is the number of encoded bytes put in tmpByteBuffer. A negative value skips
			// queuing, but a detect state above 1 or below 0 still ends recording.
			ret = engine.mfeGetCallbackData(tmpByteBuffer,
					tmpByteBuffer.length);
			
			if (ret < 0) {
				this.previousState = this.detectState;
				if ((this.detectState > 1) || (this.detectState < 0)) {
					setRecording(false);
				}
				continue;
			}

			// State 1 extends a segment and state 0 closes one. Any other state reports itself and
			// ends capture.
			switch (detectState) {
			case 1:
				if (previousState == 0) {
				}

				if (ret > 0) {
					queueAudioData(segIdx, detectState, tmpByteBuffer, ret, sessionId);
					segIdx++;
				}
				break;
			case 0:
				// Speech has just ended: the negative index closes the segment, then the counter
				// and sessionId are renewed for the next one. Example: with segIdx at 4, this call
				// queues with -4 and resets segIdx to 1.
				if (previousState == 1) {
					if (ret > 0) {
						queueAudioData(-segIdx, detectState, tmpByteBuffer, ret, sessionId);
						segIdx = 1;
						sessionId = generateSessionId();
					}
				} else if (ret > 0) {
					queueAudioData(-segIdx, detectState, tmpByteBuffer, ret, sessionId);
					segIdx++;
				}
				break;
			// Other states are posted as message 5 with the state in arg1, and any returned data
			// is queued as a closing chunk. The check after the switch then stops the loop.
			default:
				if (this.userId.equals(BaiduVoiceRecognizer.uid)) {
					localMsg = this.handler.obtainMessage(5,
							"");
					localMsg.arg1 = detectState;
					this.handler.sendMessage(localMsg);
				}
				if (ret > 0) {
					queueAudioData(-segIdx, detectState, tmpByteBuffer, ret, sessionId);
				}
				VoiceEchoThread.isRunning = true;
				stopRequested = true;
			}

			this.previousState = this.detectState;
			if ((this.detectState > 1) || (this.detectState < 0)) {
				setRecording(false);
			}
		}

		// After the loop the engine is stopped before the recorder. Message 3 with arg1 1 is
		// posted last.
		ret = engine.mfeStop();

		if (ret != 0) {
		}

		audio.stop();
		audio.release();

		if (this.userId.equals(BaiduVoiceRecognizer.uid)) {
			localMsg = this.handler.obtainMessage(
					3,
					Byte.valueOf((byte) 1));
			localMsg.arg1 = 1;
			this.handler.sendMessage(localMsg);
		}
	}

}
