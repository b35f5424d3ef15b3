/*
 * Logs in if needed, then runs two UploadTask2 requests in sequence, 23 then 24, each with its own
 * cache path. On success each path is imported into the engine, slot 1 or 2, and the file is
 * deleted. A combined alert reports both outcomes. Without a stored session token, a
 * BdussLoginTask 11 gets one, or AccountActivity opens with request code 0x08. Each new request
 * replaces mAbsLinkHandler so the cancel button on the progress dialog stops the current one.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;

import com.baidu.BdussLoginTask;
import com.baidu.ListUiCallback;
import com.baidu.UploadTask2;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.SubCfgActivity;

public final class BaiduDnPref extends AbsCustPref implements ListUiCallback {
    private final int msgFirst = 1;
    private final int msgSecond = 2;
    
    private String bduss;
    private String sessionToken;
    private String remotePath;
    /**
     * Outcome text of request 23, carried into the final alert.
     */
    private String resultMessage;
    /**
     * Success flags of requests 23 and 24; they are only read inside toUI.
     */
    private boolean downloadOk, verifyOk;
    
    protected Handler handler;
    
    public BaiduDnPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new BaiduDnHandler(this);
        cancelable = true;
    }
    
    /**
     * A stored token skips login and goes straight to request 23.
     */
    public void excute(){
        sessionToken = AccountActivity.getAccountInfo((byte) 3);
        if (sessionToken == null) {
            handleClick();
        } else {
            buildProgress((byte) 38, ResourceStrings.infoTexts[36] + ResourceStrings.infoTexts[7]);
            remotePath = AppState.cacheDir + ResourceStrings.mainLabels[2];
            startTask((byte) 23);
        }
    }
    
    private void startTask(byte taskId){
        mAbsLinkHandler = new UploadTask2(this, sessionToken, taskId, remotePath);
        mAbsLinkHandler.start2();
    }
    
    private void openAccountLogin(){
        Intent in = new Intent();
        in.setClass(con, AccountActivity.class);
        in.putExtra("type", (byte) 1);
        in.putExtra("skip", false);
        if (con instanceof SecondPreferenceActivity) {
            ((SecondPreferenceActivity) con).mLaunchActivity = true;
            ((SecondPreferenceActivity) con).startActivityForResult(in, 0x08);
        } else if (con instanceof SubCfgActivity) {
            ((SubCfgActivity) con).launchActivity = true;
            ((SubCfgActivity) con).startActivityForResult(in, 0x08);
        } else if (con instanceof ConfigActivity) {
            ((ConfigActivity) con).mLaunchActivity = true;
            ((ConfigActivity) con).startActivityForResult(in, 0x08);
        }
    }
    
    protected final void handleClick(){
        bduss = AccountActivity.getAccountInfo((byte) 0);
        if (bduss == null) {
            openAccountLogin();
        } else {
            buildProgress((byte) 29, ResourceStrings.infoTexts[28]);
            byte[] param = new StringBuffer().append("bduss=").append(bduss).toString().getBytes();
            mAbsLinkHandler = new BdussLoginTask(this, (byte) 11, param);
            mAbsLinkHandler.start2();
        }
    }
    
    public final void toUI(int taskID, String[] result) {
        if ((result == null || result.length == 0)) {
            buildAlert((byte) 27, con.getString(2131165232), 
                    0, 0, 2131165195);
            return;
        }
        
        switch (taskID) {
            case 11:
                if (result[0].equals("true")) {
                    String ptoken = AccountActivity.getAccountInfo((byte) 1);
                    String stoken = AccountActivity.getAccountInfo((byte) 2);
                    // Assumes at least four entries; entry 1 becomes the session token used by
                    // both later requests.
                    AccountActivity.saveAccountInfo(result[3], ptoken, stoken, result[1]);
                    sessionToken = result[1];
                    buildProgress((byte) 38, ResourceStrings.infoTexts[36] + ResourceStrings.infoTexts[7]);
                    remotePath = AppState.cacheDir + ResourceStrings.mainLabels[2];
                    startTask((byte) 23);
                } else {
                    closeProgress();
                    handler.sendEmptyMessage(msgSecond);
                    openAccountLogin();
                }
                break;
            case 23:
                // "limit" replaces progress with an alert and stops the chain, so request 24 is
                // never started.
                if (result[0].equals("limit")) {
                    buildAlert((byte) 27, ResourceStrings.infoTexts[33], 0, 0, 2131165195);
                    return;
                }
                
                downloadOk = result[0].equals("true");
                if (downloadOk) {
                    resultMessage = ResourceStrings.infoTexts[39];
                    AppState.engine.importCk(remotePath, 1);
                } else {
                    if (result.length > 2) {
                        // With a detail message, a full-width colon is prefixed, e.g. entry 2
                        // "busy" gives "：busy"; without one, text 41 is used.
                        resultMessage ="："+ result[2];
                    } else {
                        resultMessage = ResourceStrings.infoTexts[41];
                    }
                }
                
                // The temp file is deleted whether or not the import ran.
                System.gc();
                FileUtil.deleteFile(remotePath);

                buildProgress((byte) 38, ResourceStrings.infoTexts[36] + ResourceStrings.infoTexts[8]);
                remotePath = AppState.cacheDir + ResourceStrings.mainLabels[3];
                startTask((byte) 24);
                break;
            case 24:
                StringBuffer buf = new StringBuffer();
                // If request 24 reports "limit", the limit alert is shown instead and this text is
                // discarded.
                buf.append(ResourceStrings.infoTexts[7]);
                buf.append(resultMessage);

                if (result[0].equals("limit")) {
                    buildAlert((byte) 27, ResourceStrings.infoTexts[33], 0, 0, 2131165195);
                    return;
                } else {
                    buf.append('\n');

                    buf.append(ResourceStrings.infoTexts[8]);
                    verifyOk = result[0].equals("true");
                    if (verifyOk) {
                        buf.append(ResourceStrings.infoTexts[39]);
                        AppState.engine.importCk(remotePath, 2);
                    } else {
                        if (result.length > 2) {
                            buf.append('：');
                            buf.append(result[2]);
                        } else {
                            buf.append(ResourceStrings.infoTexts[41]);
                        }
                    }

                    System.gc();
                    FileUtil.deleteFile(remotePath);
                }

                // The final alert reads, for example, text 7 plus the first outcome, a newline,
                // then text 8 plus the second outcome.
                buildAlert((byte) 38, buf.toString(), 0, 0, 2131165195);
                break;
        }
    }
}
