/*
 * Opens a separate activity from the settings row, and also handles two request results through
 * toUI. handleClick sets the launch flag on the host when it is one of three known activity types,
 * then starts UserExperienceActivity with a from-settings extra and key 3. In toUI, a positive
 * code-3 reply keeps an optional third field in extraInfo and starts a ServerConfigTask. A code-4
 * reply installs cell data from the data directory, then shows either a count alert or, when
 * extraInfo was set, closes progress and launches target 29.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import com.baidu.ListUiCallback;
import com.baidu.ServerConfigTask;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.SubCfgActivity;
import com.baidu.padinput.UserExperienceActivity;

public final class WordUpdatePref extends AbsCustPref implements ListUiCallback {
	/**
	 * Third field of the last positive code-3 reply; its presence decides what a successful
	 * install does.
	 */
	private String extraInfo;
	
    public WordUpdatePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        cancelable = true;
    }

    @Override
    protected final void handleClick() {
        // At most one flag is set, chosen by the context's type; other contexts set none.
        if (con instanceof SubCfgActivity) {
            ((SubCfgActivity) con).launchActivity = true;
        } else if (con instanceof ConfigActivity) {
            ((ConfigActivity) con).mLaunchActivity = true;
        } else if (con instanceof SecondPreferenceActivity) {
            ((SecondPreferenceActivity) con).mLaunchActivity = true;
        }
        Intent intent = new Intent();
        intent.setClass(con, UserExperienceActivity.class);
        intent.putExtra("fromsetting", true);
        intent.putExtra("key", (byte) 3);
        con.startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    public final void toUI(int rq, String[] res) {
        // flag is true for a null or empty reply.
        boolean flag = res == null || res.length == 0;
        if (rq == 3) {
            if (flag) {
                buildAlert((byte) 27, ResourceStrings.infoTexts[50], 0, 0, 2131165195);
            } else if (res[0].equals("true")) {
            	// extraInfo is kept only when the reply has more than two elements; a shorter
            	// reply clears any earlier value.
            	if(res.length>2){
            		extraInfo = res[2];
            	}else{
            		extraInfo = null;
            	}
                mAbsLinkHandler = new ServerConfigTask(this);
                mAbsLinkHandler.start2();
            } else {
                buildAlert((byte) 49, res[1], 0, 0, 2131165195);
            }
        } else if (rq == 4) {
            if (flag || !res[0].equals("true")) {
                buildAlert((byte) 27, ResourceStrings.infoTexts[50], 0, 0, 2131165195);
            } else {
                String dir = AppState.dataDir + ResourceStrings.mainLabels[20];
                int ret = AppState.engine.installCell(dir);
                // low 24 bits hold the entry count
                int cnt = ret & 0x00ffffff;
                // Success needs both the upper byte (ret >> 24) and the count to be positive;
                // 0x01000005 gives 1 and 5. A negative ret shifts to a negative value and fails.
                if ((ret >> 24) > 0 && cnt > 0) {
                    if(extraInfo==null){
	                    // The formatted count text ends with an ideographic full stop.
	                    buildAlert((byte) 49, ResourceStrings.formatEntry((byte) 0, (byte) 51, cnt) + "\u3002",
	                            0, 0, 2131165195);
                    }else{
                    	closeProgress();
                		ActivityLauncher.launchTarget(getContext(), (byte) 29, null);
                    }
                } else {
                    buildAlert((byte) 49, ResourceStrings.infoTexts[58], 0, 0, 2131165195);
                }
                // Cleared after each code-4 install attempt so a later request starts without it.
                extraInfo = null;
            }
        }
    }
}
