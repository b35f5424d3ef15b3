/*
 * Handles messages for an AccountActivity. Code 3 shows progress, cancels any pending load task,
 * passes the activity's last input through the engine, and on a non-empty, decodable reply stores
 * it URL-encoded as account info; it then sends 1 on success or 2 otherwise through
 * activity.mHandler. Codes 1, 2 and 4 end the activity.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.baidu.input.pub.AppState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class AccountHandler extends Handler{
	final AccountActivity activity;

	AccountHandler(AccountActivity activity){
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg){
        // Messages 1, 2 and 4 close the activity, with finished true only for 1. A result intent
        // is set outside inner use.
        switch(msg.what){
        case 1:
        case 2:
        case 4:
        	if(1 == msg.what)
        		activity.finished=true;
        	else
        		activity.finished=false;
        	if(!activity.isInner){
	        	Intent intent = new Intent();
	        	intent.putExtra("result", activity.finished);
	        	activity.setResult(Activity.RESULT_OK,intent);
        	}
        	activity.finish();
        break;

        case 3:
        	activity.showProgress();
        	if (activity.loadTask != null) {
        		activity.loadTask.setCancelled(true);
        		activity.loadTask = null;
            }
        	final Message msg4=Message.obtain();
        	// Starts as 2 and becomes 1 only after the engine bytes decode; null or empty engine
        	// output, or a failed decode, leaves 2.
        	msg4.what=2;
        	String[] input={activity.lastInput};
        	byte[] result = AppState.engine.PlMartine(input);
		    if (result != null && result.length > 0) {
		    	String str=null;
		        try {
		        	str=new String(result,"utf-8");
		        	str=URLEncoder.encode(str);
		        }catch (UnsupportedEncodingException e) {
		        	e.printStackTrace();
		        }
		        if (str != null) {
		        	AccountActivity.setAccountInfo(null, null, str, null, null);
		        	msg4.what=1;
		        }
		    }
		    activity.mHandler.sendMessage(msg4);
        break;
        }
    }
}
