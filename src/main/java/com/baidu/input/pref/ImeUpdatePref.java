/*
 * Checks for an app update in two network stages, with results reported through toUI. handleClick
 * shows progress and starts a WordListRequest of type 5. toUI case 5 parses the reply and, when
 * the server version beats AppState.versionCode, asks the user through an alert. A positive answer
 * makes onClick start an UpdateDownloadTask for the stored downloadUrl. Its progress arrives as
 * what 40 and its completion as what 6, which opens the installer on the downloaded file.
 * mAbsLinkHandler holds whichever request is current.
 */
package com.baidu.input.pref;

import com.baidu.padinput.R;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.baidu.ListUiCallback;
import com.baidu.UpdateDownloadTask;
import com.baidu.WordListRequest;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

/**
 * 处理输入法更新相关辅助对象, 统一发起方式来处理
 */
public final class ImeUpdatePref extends AbsCustPref implements ListUiCallback {

    /**
     * 下载地址
     */
    private String downloadUrl;

    /**
     * 服务器输入法版本
     */
    private int serverVersion;

    public ImeUpdatePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        cancelable = true;
    }

    @Override
    protected void handleClick() {
        // 先取消可能存在的联网交互
        if (mAbsLinkHandler != null) {
            // Marks any earlier request cancelled before the reference is replaced by the new one.
            mAbsLinkHandler.setCancelled(true);
        }

        // 联网到服务器检查输入法版本号
        buildProgress((byte) 49, ResourceStrings.infoTexts[28]);
        mAbsLinkHandler = new WordListRequest(this, (byte) 5, 0, 0);
        mAbsLinkHandler.start2();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 提示对话
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The download uses a determinate bar, fed by what-40 messages because progress
            // reporting is enabled.
            showDeterminateProgress = true;
            buildProgress((byte) 49, ResourceStrings.infoTexts[28]);
            mAbsLinkHandler = new UpdateDownloadTask(this, getContext(),
                    downloadUrl);
            mAbsLinkHandler.setReportProgress(true);
            mAbsLinkHandler.start2();
        }

        // The superclass handling runs for every button, after any download has been started.
        super.onClick(dialog, which);
    }

    @Override
    public void toUI(int what, String[] result) {
        // 联网检查版本
        boolean flag = result == null || result.length == 0;
        switch (what) {
        case 5:
            // A version reply needs at least five fields: index 0 is the version number and index
            // 4 the download URL. Shorter replies show the failure message.
            if (flag || result.length < 5) {
                buildAlert((byte) 27, ResourceStrings.infoTexts[50], 0,
                        0, R.string.dialog_ok);
                break;
            }

            // parseInt throws NumberFormatException if result[0] is not an integer.
            serverVersion = Integer.parseInt(result[0]);
            downloadUrl = result[4];
            // Example: server 25 against local 24 offers the update; an equal or lower version
            // shows infoTexts[58] with only OK.
            if (serverVersion > AppState.versionCode) {
                buildAlert((byte) 49, ResourceStrings.buildSummary(
                        result, getContext()), 2131165192,
                        2131165193, 0);
            } else {
                buildAlert((byte) 49, ResourceStrings.infoTexts[58],
                        0, 0, R.string.dialog_ok);
            }
            break;

        case 6:
            // 下载完成
            if (flag || !result[0].equals("true")) {
                buildAlert((byte) 27, ResourceStrings.infoTexts[50], 0,
                        0, R.string.dialog_ok);
            } else {
                if (pd != null) {
                    // 取消wait窗口
                    pd.dismiss();
                }

                // 打开安装对话框
                ActivityLauncher.launchTarget(getContext(), (byte) 8,
                        AppState.dataDir + ResourceStrings.mainLabels[13]);
            }
            break;

        case 40:
            // 更新进度条
            if (result != null && result[0] != null) {
                // result[0] is parsed as the integer progress value.
                setProgress(Integer.valueOf(result[0]));
            }
            break;

        default:
            break;
        }
    }

}
