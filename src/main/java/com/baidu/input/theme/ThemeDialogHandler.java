/*
 * Applies download and install events for a ThemeListView on the handler's thread. Code 4 switches
 * the open detail dialog to a done state with set-as-current and cancel buttons, and code 6
 * forwards progress. Codes 1 and 5 close the progress display, and code 7 reports a failure and
 * changes the view.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ThemeActivity;

/**
 * 详情界面Handler
 */
class ThemeDialogHandler extends Handler {
	final ThemeListView adapter;

	ThemeDialogHandler(ThemeListView downloadAdapter) {
		adapter = downloadAdapter;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 7: //安装失败
			Toast.makeText(adapter.context,
					ResourceStrings.infoTexts[50],
					Toast.LENGTH_SHORT).show();
			((ThemeActivity) adapter.context).changeView(false);
			break;
		case 1: // 切换视图
			((ThemeActivity) adapter.context).dismissProgress();
			adapter.notifyDataSetChanged();
			break;
		case 4: // 安装成功
			// A second code-4 message does nothing, because the flag is cleared here first.
			if (adapter.isDownloading) {
				adapter.isDownloading = false;
				adapter.onResultSelected(adapter.currentItem.name, true);
				if ((adapter.dialog != null) && (adapter.dialog.isShowing())) {
					adapter.dialog.setTitle(adapter.context.getResources().getString(R.string.theme_done)); //安装成功
					// In mode 3, AppState.reloadThemeClips is also set, but only when the dialog
					// is still showing.
					if (adapter.mode == 3) {
						AppState.reloadThemeClips = true;
					}
					// BUTTON3, BUTTON1 and BUTTON2 are the neutral, positive and negative buttons.
					// The neutral one is hidden, and the other two get new labels both through
					// setButton and directly on their Button views.
					adapter.dialog.getButton(DialogInterface.BUTTON3).setVisibility(View.GONE);
					adapter.dialog.setButton(DialogInterface.BUTTON1, adapter.context
							.getResources().getString(R.string.theme_set),
							adapter); // 设为当前
					Button positiveButton = adapter.dialog
							.getButton(DialogInterface.BUTTON1);
					positiveButton.setText(R.string.theme_set
							);
					positiveButton.setVisibility(View.VISIBLE);
					adapter.dialog.setButton(DialogInterface.BUTTON2, adapter.context
							.getResources().getString(R.string.theme_dlg_cancel
									),
							adapter); //取消
					Button negativeButton = adapter.dialog
							.getButton(DialogInterface.BUTTON2);
					negativeButton.setText(R.string.theme_dlg_cancel
							);
					negativeButton.setVisibility(View.VISIBLE);
				}
			}
			break;
		case 6: // 进度条更新
			// arg1 holds the progress value passed to updateProgress.
			adapter.updateProgress(msg.arg1, false);
			break;
		case 5:
			((ThemeActivity) adapter.context).dismissProgress();
			break;
		}
		super.handleMessage(msg);
	}
}
