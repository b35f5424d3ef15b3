/*
 * Lets the user upload two engine-exported data files for a signed-in account, and shows one alert
 * with both results. excute reads a stored account id. Without one, handleClick uses a stored
 * bduss to log in through BdussLoginTask, or opens AccountActivity when there is none. Each task
 * reports back through toUI under the type byte it was created with: 11 for login, 25 for the
 * first file and 26 for the second. When the first upload reports, the second export and upload
 * follow whatever the first outcome was. upStatus and downStatus collect the two outcomes for
 * showUploadResult.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;

import com.baidu.BdussLoginTask;
import com.baidu.FileUploadTask;
import com.baidu.ListUiCallback;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.SubCfgActivity;

public final class BaiduUpPref extends AbsCustPref
implements DialogInterface.OnDismissListener, ListUiCallback {
    private final int stateAccount = 1;
    /**
     * Sent to handler when the bduss login is rejected.
     */
    private final int stateUpload = 2;
    protected Handler handler = new BaiduUpHandler(this);
    private String bduss;
    private boolean uploadChecked;
    private String upStatus;
    private String downStatus;
    private String accountId;
    private boolean loginChecked;

    public BaiduUpPref(Context con, AttributeSet attrs) {
        super(con, attrs);
        cancelable = true;
        this.con = con;
    }

    //得到bduss
    private void isActived() {
        // Opens AccountActivity for a result under request code 9 from whichever of the three host
        // activity types con is, setting that host's launch flag first. If con is none of them,
        // nothing is launched.
        Intent intent = new Intent();
        intent.setClass(con, AccountActivity.class);
        intent.putExtra("type", (byte) 1);
        intent.putExtra("skip", false);
        if (con instanceof SecondPreferenceActivity) {
            ((SecondPreferenceActivity) con).mLaunchActivity = true;
            ((SecondPreferenceActivity) con).startActivityForResult(intent, 9);
            return;
        }
        if (con instanceof SubCfgActivity) {
            ((SubCfgActivity) con).launchActivity = true;
            ((SubCfgActivity) con).startActivityForResult(intent, 9);
            return;
        }
        if (con instanceof ConfigActivity) {
            ((ConfigActivity) con).mLaunchActivity = true;
            ((ConfigActivity) con).startActivityForResult(intent, 9);
            return;
        }
    }

    //展示两次上传的结果
    private final void showUploadResult() {
        // Two lines, each a label followed by an outcome: infoTexts[7] with upStatus, then
        // infoTexts[8] with downStatus.
        StringBuffer sb = new StringBuffer();
        sb.append(ResourceStrings.infoTexts[7]).append(upStatus)
                .append('\n').append(ResourceStrings.infoTexts[8]).append(downStatus);
        buildAlert((byte) 4, sb.toString(), 0, 0, 2131165195);
    }

    //检查文件大小后依次上传两个文件
    private void startUpload() {
        String key = AppState.cacheDir + ResourceStrings.mainLabels[2];
        // The return of exportCk is used as the exported size. Mode 1 writes to cacheDir plus
        // mainLabels[2].
        int size = AppState.engine.exportCk(key, (byte) 1);
        // Any size above 52428 stops the whole flow: the exported file is deleted and neither
        // upload runs.
        if (size > 52428) {
            buildAlert((byte) 27, ResourceStrings.infoTexts[73], 0, 0, 2131165195);
            FileUtil.deleteFile(key);
            return;
        }
        // A positive size starts the type-25 upload, and toUI starts the second export when it
        // reports. With zero or less, the first outcome becomes infoTexts[10] and the second
        // export is tried at once. If that one is empty too, the result is shown without any
        // upload.
        if (size > 0) {
            buildProgress((byte) 4, ResourceStrings.getLabelWithOption((byte) 30, true));
            mAbsLinkHandler = new FileUploadTask(this, accountId, (byte) 25, key);
            mAbsLinkHandler.start2();
        } else {
            upStatus = ResourceStrings.infoTexts[10];
            key = AppState.cacheDir + ResourceStrings.mainLabels[3];
            if (AppState.engine.exportCk(key, (byte) 2) > 0) {
                buildProgress((byte) 4, ResourceStrings.getLabelWithOption((byte) 30, false));
                mAbsLinkHandler = new FileUploadTask(this, accountId, (byte) 26, key);
                mAbsLinkHandler.start2();
            } else {
                downStatus = ResourceStrings.infoTexts[10];
                showUploadResult();
            }
        }
    }

    public void excute() {
        // A stored account id lets the upload start at once. Otherwise login runs first, and toUI
        // case 11 resumes with startUpload.
        accountId = AccountActivity.getAccountInfo((byte) 3);
        if (accountId == null) {
            handleClick();
        } else {
            startUpload();
        }
    }

    @Override
    protected final void handleClick() {
        // A null bduss means no saved login, so the account screen is opened instead of a login
        // request.
        bduss = AccountActivity.getAccountInfo((byte) 0);
        if (bduss == null) {
            isActived();
        } else {
            buildProgress((byte) 29, ResourceStrings.infoTexts[28]);
            // The request body is the text "bduss=" plus the value, encoded with the platform
            // default charset.
            byte[] para = ("bduss=" + bduss).getBytes();
            mAbsLinkHandler = new BdussLoginTask(this, (byte) 11, para);
            mAbsLinkHandler.start2();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public final void toUI(int type, String[] str) {
        // An empty or null reply of any type ends the flow with one alert, and no further upload
        // starts.
        if (str == null || str.length == 0) {
            buildAlert((byte) 27, con.getString(2131165232), 0, 0, 2131165195);
            return;
        }
        switch (type) {
            case 11:
                // On success the reply must hold at least four entries. The second entry becomes
                // accountId, and the fourth is saved together with the existing stored infos 1 and
                // 2.
                if (str[0].equals("true")) {
                    String tempName = AccountActivity.getAccountInfo((byte) 1);
                    String glod = AccountActivity.getAccountInfo((byte) 2);
                    AccountActivity.saveAccountInfo(str[3], tempName, glod, str[1]);
                    accountId = str[1];
                    startUpload();
                } else {
                    // On a rejected login, progress is closed, the handler is told, and the user
                    // is sent to the account screen.
                    closeProgress();
                    handler.sendEmptyMessage(stateUpload);
                    isActived();
                }
                break;

            case 25:
                // A failed first upload shows the third entry's message, or infoTexts[41] when
                // there is none. The second file is tried whatever the first outcome was.
                loginChecked = str[0].equals("true");
                if (loginChecked)
                    upStatus = ResourceStrings.infoTexts[32];
                else
                    upStatus = str.length > 2 ? ":" + str[2] : ResourceStrings.infoTexts[41];
                // This second-file step is the same one startUpload runs when the first export is
                // empty.
                String key = AppState.cacheDir + ResourceStrings.mainLabels[3];
                if (AppState.engine.exportCk(key, (byte) 2) > 0) {
                    buildProgress((byte) 4, ResourceStrings.getLabelWithOption((byte) 30, false));
                    mAbsLinkHandler = new FileUploadTask(this, accountId, (byte) 26, key);
                    mAbsLinkHandler.start2();
                } else {
                    downStatus = ResourceStrings.infoTexts[10];
                    showUploadResult();
                }
                break;

            case 26:
                // The second outcome follows the same rule as case 25, and the combined result
                // then closes the flow.
                uploadChecked = str[0].equals("true");
                if (uploadChecked)
                    downStatus = ResourceStrings.infoTexts[32];
                else
                    downStatus = str.length > 2 ? ":" + str[2] : ResourceStrings.infoTexts[41];
                showUploadResult();
                break;
        }
    }
}
