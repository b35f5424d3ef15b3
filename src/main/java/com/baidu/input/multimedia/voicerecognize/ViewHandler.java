/*
 * Handles message 1 by setting the view to state 0 with -18, but only while the view's uid still
 * matches BaiduVoiceRecognizer.uid; all other messages go to the default Handler.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.os.Handler;
import android.os.Message;

class ViewHandler extends Handler {
	final VoiceRecognizeView view;

	ViewHandler(VoiceRecognizeView voiceRecognizeView) {
		this.view = voiceRecognizeView;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (this.view.uid.equals(BaiduVoiceRecognizer.uid)) {
				this.view.setState(
						(byte) 0, -18);
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
