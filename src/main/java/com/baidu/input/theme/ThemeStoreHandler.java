/*
 * Applies install events from a SkinInstaller on the handler's thread. Code 4 returns RESULT_OK
 * with the skin name to the activity's caller, updates the store detail button and switches an
 * open dialog to the done state. Code 6 forwards progress, and code 8 refreshes the detail view's
 * image adapter.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.baidu.padinput.ThemeActivity;

/**
 * 皮肤详情界面Handler
 */
class ThemeStoreHandler extends Handler {
	final SkinInstaller installer;

	ThemeStoreHandler(SkinInstaller skinInstaller) {
		installer = skinInstaller;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 4: // 安装成功
			// Only a success that arrives while installing is handled. The flag is cleared
			// afterwards, even when no dialog is showing.
			if (installer.installing) {
				Intent intent = new Intent();
				// The result intent carries the skin name under the extra key name.
				intent.putExtra("name", installer.skin.name);
				((ThemeActivity) installer.context).setResult(Activity.RESULT_OK, intent);
				((ThemeActivity) installer.context).updateStoreDetailBtn(false);
				if ((installer.dialog != null) && (installer.dialog.isShowing())) {
					installer.dialog.setTitle(installer.context.getResources().getString(R.string.theme_done)); //安装成功
					// The neutral button (BUTTON3) is hidden. The positive and negative buttons
					// are relabelled and keep the installer as their listener.
					installer.dialog.getButton(DialogInterface.BUTTON3).setVisibility(View.GONE);
					installer.dialog.setButton(DialogInterface.BUTTON1, installer.context
							.getResources().getString(R.string.theme_set),
							installer); // 设为当前
					Button positiveButton = installer.dialog
							.getButton(DialogInterface.BUTTON1);
					positiveButton.setText(R.string.theme_set
							);
					positiveButton.setVisibility(View.VISIBLE);
					installer.dialog.setButton(DialogInterface.BUTTON2, installer.context
							.getResources().getString(R.string.theme_dlg_cancel
									),
							installer); //取消
					Button negativeButton = installer.dialog
							.getButton(DialogInterface.BUTTON2);
					negativeButton.setText(R.string.theme_dlg_cancel
							);
					negativeButton.setVisibility(View.VISIBLE);
				}
				installer.installing = false;
			}
			break;
		case 6:
			// arg1 holds the progress value passed to updateProgress.
			installer.updateProgress(msg.arg1, false);
			break;
		case 8:
			installer.detailView.mImgAdapter.notifyDataSetChanged();
			break;
		}
		super.handleMessage(msg);
	}
}
