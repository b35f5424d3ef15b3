/*
 * Opens and closes the voice input panel for the input method. show() sizes and displays a
 * VoiceRecognizeView, creates a BaiduVoiceRecognizer when a network is present, and acquires a
 * wake lock. closeAndRestore undoes these steps: it stops and destroys the recognizer, dismisses
 * the view, releases the lock and resets candidate state. The start, stop, retry and stopRecording
 * methods forward to the current recognizer and do nothing when there is none.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.graphics.Rect;
import android.os.PowerManager;

import com.baidu.input.ime.KeyHandler;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;

public class VoiceRecognizeController {
	private KeyHandler imeService;
	private Rect savedBounds;
	public VoiceRecognizeView view;
	public boolean hasSavedBounds;
	private BaiduVoiceRecognizer recognizer;
	private PowerManager.WakeLock wakeLock;

	public VoiceRecognizeController(KeyHandler pe) {
		this.hasSavedBounds = false;
		this.imeService = pe;
	}

	/**
	 * Frees the view's resources after dismissal and drops the reference, so the next show()
	 * builds a new view.
	 */
	public void dismissView() {
		if (this.view != null) {
			this.view.dismiss();
			this.view.releaseResource();
			this.view = null;
		}
	}

	/**
	 * Each step skips its part when absent: recognizer, view, wake lock and candidate view may
	 * each be null. AppState.keyEnabled[9] is cleared before the final UI refresh.
	 */
	public final void closeAndRestore(boolean filterTail) {
		stopRecognizer(true);
		dismissView();
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
		if (this.imeService.service.candidateView != null
				&& this.imeService.service.candidateView.candler != null) {
			this.imeService.service.candidateView.candler.resetState(true);
			CandidateView2.chooserDirty = true;
			this.imeService.service.candidateView.postInvalidate();
		}
		AppState.keyEnabled[9] = false;
		this.imeService.refreshUi();
	}

	/**
	 * Calling show() while a view exists closes the panel instead.
	 */
	public void show() {
		if (this.view != null) {
			closeAndRestore(true);
		} else {
			int viewHeight;
			int panelHeight;

			// When hasSavedBounds is set, the saved display rect is restored; otherwise the
			// current one is recorded.
			if (this.hasSavedBounds) {
				AppState.displayRect = this.savedBounds;
			} else {
				this.savedBounds = AppState.displayRect;
			}
			// Base heights shrink as density rises and are then scaled by densityScale. Example:
			// portrait at 1.5 falls in the >1.0 band, giving 210 and 247 pixels. Landscape uses
			// one height for both.
			if (AppState.isPortrait) {
				if (AppState.densityScale > 2.0F) {
					viewHeight = (int) (100.0F * AppState.densityScale);
					panelHeight = (int) (120.0F * AppState.densityScale);
				} else if (AppState.densityScale > 1.6F) {
					viewHeight = (int) (120.0F * AppState.densityScale);
					panelHeight = (int) (140.0F * AppState.densityScale);
				} else if (AppState.densityScale > 1.0F) {
					viewHeight = (int) (140.0F * AppState.densityScale);
					panelHeight = (int) (165.0F * AppState.densityScale);
				} else {
					viewHeight = (int) (165.0F * AppState.densityScale);
					panelHeight = (int) (180.0F * AppState.densityScale);
				}
			} else {
				if (AppState.densityScale > 2.0F) {
					viewHeight = (int) (90.0F * AppState.densityScale);
				} else if (AppState.densityScale > 1.6F) {
					viewHeight = (int) (110.0F * AppState.densityScale);
				} else if (AppState.densityScale > 1.0F) {
					viewHeight = (int) (130.0F * AppState.densityScale);
				} else {
					viewHeight = (int) (150.0F * AppState.densityScale);
				}
				panelHeight = viewHeight;
			}

			if (this.view == null) {
				this.view = new VoiceRecognizeView(this.imeService.service, this,
						null);
			}
			this.view.setState((byte) 1,
					2131165260);
			this.view.setBound(0, 0, AppState.screenWidth,
					viewHeight, panelHeight);

			DeviceInfo.initProxy(this.imeService.service);
			// Without a network the view shows state 0 with -17 and no recognizer is created.
			if (AppState.networkType > 0) {
				this.recognizer = new BaiduVoiceRecognizer(this.imeService.service, this.imeService);
				startRecognizer();
				AppState.inputMode = 1;
			} else {
				this.view.setState((byte) 0, -17);
			}

			try {
				Thread.sleep(35L);
			} catch (InterruptedException e) {

			}

			// The wake lock stays held until closeAndRestore releases it.
			this.wakeLock = ((PowerManager) this.imeService.service.getSystemService("power")).newWakeLock(26, "lzk");
			this.wakeLock.acquire();
			this.view.show(this.imeService.service.softKeyboardView);
		}
	}

	/**
	 * A true flag also destroys the recognizer and drops it, so later start, retry or stop calls
	 * do nothing until show() creates another.
	 */
	public void stopRecognizer(boolean flag) {
		if (this.recognizer != null) {
			this.recognizer.stopRecognize();
			if (flag) {
				this.recognizer.destroy();
				this.recognizer = null;
			}
		}
	}

	public void startRecognizer() {
		if (this.recognizer != null) {
			AppState.inputMode = 1;
			this.recognizer.start();
		}
	}

	public void retryRecognizer(boolean flag) {
		if (this.recognizer != null) {
			this.recognizer.retry(flag);
		}
	}

	public void stopRecording() {
		if (this.recognizer != null) {
			this.recognizer.stop_record();
		}
	}
}
