/*
 * Runs a confirmed two-step request that needs a session token. excute uses the stored token if
 * there is one; otherwise handleClick logs in with BdussLoginTask 11, or opens AccountActivity
 * with request code 0x0A when value 0 is missing. Login or an existing token leads to a
 * confirmation alert. Its positive button starts ConfirmRequest 21, whose result starts
 * ConfirmRequest 22, and the messages of both are joined into the final alert. cancelable lets the
 * progress dialog cancel whichever request mAbsLinkHandler holds.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;

import com.baidu.BdussLoginTask;
import com.baidu.ConfirmRequest;
import com.baidu.ListUiCallback;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.SubCfgActivity;

public final class BaiduDelPref extends AbsCustPref implements ListUiCallback {
    private final int msgFirst = 1;
    private final int msgSecond = 2;
    /**
     * Set to 2 only by showConfirmAlert; onClick acts only in that state.
     */
    private byte step;
    
    private String bduss;
    private String sessionToken;
    /**
     * Holds the message from request 21 until request 22 reports back, then it is cleared.
     */
    private String pendingMessage;
    protected Handler handler;
    
    public BaiduDelPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new BaiduDelHandler(this);
        cancelable = true;
    }
    
    public void excute(){
        sessionToken = AccountActivity.getAccountInfo((byte) 3);
        if (sessionToken == null) {
            handleClick();
        } else {
            showConfirmAlert();
        }
    }
    
    private void showConfirmAlert(){
        step = 2;
        buildAlert((byte) 27, ResourceStrings.infoTexts[20], 2131165195, 2131165196, 0);
    }
    
    protected final void handleClick(){
        bduss = AccountActivity.getAccountInfo((byte) 0);
        if (bduss == null) {
            openAccountLogin();
        } else {
            buildProgress((byte) 29, ResourceStrings.infoTexts[28]);
            // The parameter is "bduss=" plus the value, encoded with the platform default charset.
            byte[] param = new StringBuffer().append("bduss=").append(bduss).toString().getBytes();
            mAbsLinkHandler = new BdussLoginTask(this, (byte) 11, param);
            mAbsLinkHandler.start2();
        }
    }
    
    /**
     * Sets the launch flag on whichever of the three host activity types is present; for any other
     * context nothing is started.
     */
    private void openAccountLogin() {
        Intent in = new Intent();
        in.setClass(con, AccountActivity.class);
        in.putExtra("type", (byte) 1);
        in.putExtra("skip", false);
        if(con instanceof SecondPreferenceActivity){
            ((SecondPreferenceActivity)con).mLaunchActivity = true;
            ((SecondPreferenceActivity)con).startActivityForResult(in, 0x0A);
        }else if(con instanceof SubCfgActivity){
            ((SubCfgActivity)con).launchActivity = true;
            ((SubCfgActivity)con).startActivityForResult(in, 0x0A);
        }else if(con instanceof ConfigActivity){
            ((ConfigActivity)con).mLaunchActivity = true;
            ((ConfigActivity)con).startActivityForResult(in, 0x0A);
        }
    }
    
    public final void toUI(int taskID, String[] result) {
        // A null or empty result for any task ends the flow with an error alert, which also closes
        // progress.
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
                    // Assumes the login result has at least four entries. Entries 3 and 1 are
                    // saved while stored values 1 and 2 are kept, and entry 1 becomes the session
                    // token.
                    AccountActivity.saveAccountInfo(result[3], ptoken, stoken, result[1]);
                    sessionToken = result[1];
                    showConfirmAlert();
                } else {
                    // On failed login, progress is closed, the handler is told, and the login
                    // screen opens.
                    closeProgress();
                    handler.sendEmptyMessage(msgSecond);
                    openAccountLogin();
                }

                break;
            case 21:
                if (result.length > 2) {
                    pendingMessage = result[2];
                }
                // Request 22 reuses the same session token; its label differs from the step 21
                // label only by the false option.
                buildProgress((byte) 23, 
                        ResourceStrings.getLabelWithOption((byte) 21, false));
                mAbsLinkHandler = new ConfirmRequest(this, sessionToken, 
                        (byte) 22);
                mAbsLinkHandler.start2();
                break;
            case 22:
                // Joins the two messages on a newline; either one may be missing, e.g. only the
                // second gives a newline followed by its text.
                StringBuffer buf = new StringBuffer();
                if (pendingMessage != null) {
                    buf.append(pendingMessage);
                }
                buf.append('\n');
                if (result.length > 2) {
                    buf.append(result[2]);
                }
                buildAlert((byte) 23, buf.toString(), 0, 0, 2131165195);
                
                pendingMessage = null;
                break;
        }
    }

    public final void onClick(DialogInterface dialog, int whichButton) {
        // The base call first cancels the running request on the negative button.
        super.onClick(dialog, whichButton);
        switch (step){
            case 2:
                if(whichButton == DialogInterface.BUTTON1){
                    buildProgress((byte) 23, 
                            ResourceStrings.getLabelWithOption((byte) 21, true));
                    mAbsLinkHandler = new ConfirmRequest(this, sessionToken, (byte) 21);
                    mAbsLinkHandler.start2();
                }
                break;
        }
    }
}
