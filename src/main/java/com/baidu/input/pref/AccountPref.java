/*
 * Shows the account login state as this preference's title and summary and acts on clicks.
 * updatePreferenceAccount picks the texts from the account values stored in AccountActivity.
 * handleClick either asks for confirmation, when value 0 is stored, or opens AccountActivity.
 * Confirming opens the system sync settings when accountPanel is set; otherwise it shows progress
 * and starts a BdussLoginTask with id 43. The result of that task returns through toUI and is
 * passed to mHandler as a Message.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;

import com.baidu.AccountPanel;
import com.baidu.BdussLoginTask;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.ConfigActivity;

public final class AccountPref extends AbsCustPref implements ListUiCallback {

    /**
     * Receives the outcome of task 43 as a Message; it is set to null when the preference is
     * removed.
     */
    protected Handler mHandler = new AccountHandler(this);
    private AccountPanel accountPanel;
    private NetworkTask linkTask;

    public AccountPref(Context context) {
        this(context, null);
    }

    public AccountPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        updatePreferenceAccount();

    }

    /**
     * Any running task is cancelled first, so at most one login task is live; id 43 is the id toUI
     * checks for.
     */
    private void startLinkTask() {
        cancelLinkTask();

        linkTask = new BdussLoginTask(this, (byte) 43,
                getUrlParam());
        linkTask.start2();
    }

    final void cancelLinkTask() {
        if (linkTask != null) {
            linkTask.setCancelled(true);
            linkTask = null;
        }
    }

    /**
     * Builds a query string from the stored values 0, 1 and 2, adding each only if it is non-null
     * and joining them with '&'. For example, "a", null and "c" give "bduss=a&stoken=c", and three
     * nulls give an empty array. The catch returns null only if getBytes throws.
     */
    public final byte[] getUrlParam() {
        int joinCount = 0;
        StringBuffer sb = new StringBuffer();
        String bduss = AccountActivity.getAccountInfo((byte) 0);
        String ptoken = AccountActivity
                .getAccountInfo((byte) 1);
        String stoken = AccountActivity.getAccountInfo((byte) 2);
        if (bduss != null) {
            sb.append("bduss");
            sb.append('=');
            sb.append(bduss);
            joinCount++;
        }
        if (ptoken != null) {
            if (joinCount > 0) {
                sb.append('&');
            }
            sb.append("ptoken");
            sb.append('=');
            sb.append(ptoken);
            joinCount++;
        }
        if (stoken != null) {
            if (joinCount > 0) {
                sb.append('&');
            }
            sb.append("stoken");
            sb.append('=');
            sb.append(stoken);
            joinCount++;
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Stops the login task before the preference leaves the hierarchy.
     */
    protected void onPrepareForRemoval() {
        cancelLinkTask();
        mHandler = null;
    }

    /**
     * Precondition for both launch branches: the context is a ConfigActivity. Its mLaunchActivity
     * flag is set before it starts AccountActivity.
     */
    public final void handleClick(){
        if (AccountActivity.getAccountInfo((byte) 0) != null)
            buildAlert((byte) 27, ResourceStrings.infoTexts[85], 2131165195, 2131165196, 0);
        else if (AccountActivity.IsInputSmsActiveCode() ) {
            ConfigActivity activity = (ConfigActivity) getContext();
            Intent intent = new Intent();
            intent.setClass(activity, AccountActivity.class);
            // Type 3 forwards the username, password and phone kept statically in AccountActivity,
            // with inner set to true.
            intent.putExtra("type", (byte) 3);
            intent.putExtra("username", AccountActivity.mUserName);
            intent.putExtra("password", AccountActivity.mPassWord);
            intent.putExtra("phone", AccountActivity.mPhonwNumber);
            intent.putExtra("inner", true);
            activity.mLaunchActivity = true;
            activity.startActivity(intent);
        }else {
            ConfigActivity activity = (ConfigActivity) getContext();
            Intent intent = new Intent();
            intent.setClass(activity, AccountActivity.class);
            intent.putExtra("type", (byte) 1);
            activity.mLaunchActivity = true;
            activity.startActivity(intent);
        }
    }

    /**
     * Overrides the base handler without calling it, so cancelling here acts on linkTask, not on
     * mAbsLinkHandler; BUTTON1 is the legacy positive constant.
     */
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON1) {
            if (accountPanel != null) {
                Context context = getContext();
                if (context instanceof ConfigActivity){
                    ((ConfigActivity)context).mLaunchActivity = true;
                }
                // A failure to launch the sync settings screen is swallowed and nothing else
                // happens.
                try {
                    context.startActivity(new Intent(
                            Settings.ACTION_SYNC_SETTINGS));
                } catch (Exception e) {
                }
            } else {
                buildProgress(ResourceStrings.infoTexts[83],
                        ResourceStrings.infoTexts[84]);
                startLinkTask();
            }
        } else {
            cancelLinkTask();
        }
    }

    /**
     * Only task 43 is forwarded: a null result sends what 1, and any non-null result sends what 0.
     */
    public final void toUI(int taskID, String[] result) {
        
        if (43 == taskID) {
            Message msg = new Message();
            if (result == null)
                msg.what = 1;
            else if (result[0].equals("true"))
                msg.what = 0;
            else
                msg.what = 0;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Three states: no value 0 shows texts 81 and 82. Value 0 without value 1 shows the panel's
     * account name if one is available. Otherwise the saved input name is shown.
     */
    public void updatePreferenceAccount() {
        if (AccountActivity.getAccountInfo((byte) 0) != null) {
            if ((AccountActivity.getAccountInfo((byte) 1) == null)){

                String name = null;
                if (AppState.apiLevel >= 5 && accountPanel != null)
                    name = accountPanel.getAccountName();
                setTitle(ResourceStrings.infoTexts[79]);
                if(name ==null)
                    setSummary(ResourceStrings.infoTexts[80]);
                else
                    setSummary(ResourceStrings.infoTexts[80] +" : "+ name);
            } else {
                // Index 0 holds the name, and index 2 holds "true" when the name is to be masked.
                String[] inputInfo = AccountActivity.loadAccountInputInfo();
                String name = null;
                boolean hasMid = false;
                if(inputInfo != null){
                    name = inputInfo[0];
                    hasMid = inputInfo[2] != null && inputInfo[2].equals("true");
                }
                setTitle(ResourceStrings.infoTexts[79]);
                if(name != null){
                    // Only names longer than 8 characters are masked. For example, "abcdefghijk"
                    // (11 characters) keeps "abc", adds "****" and then "hijk", giving
                    // "abc****hijk" with the same length.
                    if(hasMid && name.length() > 8){
                        // Mask part of the number, keeping the last four characters
                        String subPhone = name.substring(0, name.length() - 8) + "****";
                        subPhone += name.substring(name.length() - 4, name.length());
                        setSummary(ResourceStrings.infoTexts[80] +" : "+ subPhone );
                    }else{
                        setSummary(ResourceStrings.infoTexts[80] +" : "+ name);
                    }
                }else{
                    setSummary(ResourceStrings.infoTexts[80]);
                }
            }
        } else {
            setTitle(ResourceStrings.infoTexts[81]);
            setSummary(ResourceStrings.infoTexts[82]);
        }
    }

}
