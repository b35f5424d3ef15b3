/*
 * Plain holder for one queued piece of encoded audio and the segment data that goes with it.
 */
package com.baidu.input.multimedia.voicerecognize;

class AudioChunk {
	int sequence;
	byte[] data;
	int length;
	int state;
	String label;
}
