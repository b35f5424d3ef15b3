/*
 * Applies background results to a ChangeThemeView on the handler's thread. Code 2 frees the cached
 * clip bitmaps and the theme path list, then rebuilds the views; code 1 refreshes the skin and
 * lays out the newly loaded clips.
 */
package com.baidu.input.theme;

import android.os.Handler;
import android.os.Message;

import com.baidu.SkinManager;

/**
 * 主题界面Handler
 */
class ChangeThemeHandler extends Handler {
	final ChangeThemeView themeView;

	ChangeThemeHandler(ChangeThemeView view) {
		themeView = view;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			ThemeClipView.releaseRes();
			ThemeClipView.clearBDTList();
			themeView.removeClipViews();
			themeView.initViews();
			// An arg1 of 1 also resets the stored selection to id 0 with no path.
			if (msg.arg1 == 1) {
				themeView.selectedSaveId = 0;
				themeView.selectedPath = null;
				themeView.refreshSelection();
				themeView.saveSelection();
				themeView.pendingLongClickId = -1;
			}
			return;
		case 1:
			// LoadThemeTask puts the theme count in arg1, and sets arg2 to 1 when the selection
			// changed.
			int i = msg.arg1;
			SkinManager.refresh();
			themeView.refreshSelection();
			if (msg.arg2 == 1) {
				themeView.saveSelection();
			}
			themeView.layoutClips(i);
			themeView.dismissProgress();
			return;
		}
	}
}
