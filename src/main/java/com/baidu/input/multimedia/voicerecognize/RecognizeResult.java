/*
 * Holds one recognition response and renders it for logging as idx, text, errorCode, message and
 * sn fields separated by underscores, followed by all segment strings joined together.
 */
package com.baidu.input.multimedia.voicerecognize;

import java.util.ArrayList;

class RecognizeResult {
	int index;
	String resultText;
	int errorCode;
	String errorMessage;
	ArrayList segments;
	String serialNumber;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("idx:");
		sb.append(this.index);
		sb.append('_');
		sb.append(this.resultText);
		sb.append('_');
		sb.append("errorCode:");
		sb.append(this.errorCode);
		sb.append('_');
		sb.append(this.errorMessage);
		sb.append('_');
		sb.append("sn:");
		sb.append(this.serialNumber);
		sb.append(':');

		// segments is a raw list, and each element is cast to String when printed.
		if (this.segments != null) {
			for (int i = 0; i < this.segments.size(); i++) {
				sb.append((String) this.segments.get(i));
			}
		}
		return sb.toString();
	}
}
