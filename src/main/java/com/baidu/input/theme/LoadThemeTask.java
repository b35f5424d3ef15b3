/*
 * Runs off the UI thread. It rescans the theme packages, reads the saved theme path from the
 * default preferences file, and maps that path to a selection index. It then posts a code-1
 * message with the package count to ChangeThemeView's handler.
 */
package com.baidu.input.theme;

import android.content.SharedPreferences;
import android.os.Message;

import com.baidu.input.pub.AppState;

/**
 * 加载主题列表并获得已选主题索引的任务
 */
class LoadThemeTask implements Runnable {
	final ChangeThemeView themeView;

	LoadThemeTask(ChangeThemeView themeView) {
		this.themeView = themeView;
	}

	public void run() {
		int thList = ThemeClipView.unzipBDT();
		SharedPreferences sharedPrefers = themeView.context
				.getSharedPreferences(themeView.context.getPackageName()
						+ "_preferences", 0);
		themeView.selectedPath = sharedPrefers.getString(
				"selectSavePath", null); // 主题路径
		Message msg = Message.obtain();
		if (themeView.selectedPath != null) {
			byte selectIndex = ThemeClipView
					.getSelectIndex(themeView.selectedPath);
			// Indexes 0 and 1 are not stored here. Only a package index that differs from the
			// current id is saved, and it is flagged with arg2 = 1.
			if ((selectIndex > 1) && (selectIndex != themeView.selectedSaveId)) {
				themeView.selectedSaveId = selectIndex;
				AppState.usageStore.setByte(33,
						themeView.selectedSaveId);
				msg.arg2 = 1;
			}
		}
		msg.arg1 = thList;
		msg.what = 1;
		themeView.handler.sendMessage(msg);
	}
}
