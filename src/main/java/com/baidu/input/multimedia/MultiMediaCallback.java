/*
 * Declares the callbacks a multimedia capture view exposes to its host: lifecycle and
 * configuration events, result and start-type input, the current Intent, and cancel or completion
 * signals.
 */
package com.baidu.input.multimedia;

import android.content.Intent;
import android.content.res.Configuration;

public interface MultiMediaCallback {
	abstract void onDestory();

	abstract void setResultData(byte[] recData, byte dataType);

	abstract void setStartType(byte type);

	/**
	 * get current intent
	 * @return intent
	 */
	abstract Intent getMmIntent();

	abstract boolean isLast();

	abstract void onConfigChanged(Configuration configuration) ;

	abstract void onCancel();
	
	abstract void onCompelet(int menuIndex);
}
