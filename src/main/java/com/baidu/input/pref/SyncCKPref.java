/*
 * Sends a request built from an installed cell's version and server id, and on a positive reply
 * starts an upload with the same values. Each outcome ends in an alert. handleClick scans up to
 * 256 cell records for the first server id strictly between 100000 and 110000. If none matches, it
 * falls back to the first core info value with version 0. The request reports back through toUI
 * with code 31, and code 32 ends the flow with a final alert.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.baidu.ListUiCallback;
import com.baidu.SkinUpload;
import com.baidu.WordListRequest;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.ResourceStrings;

public final class SyncCKPref extends AbsCustPref implements ListUiCallback {
    private int innerVer;
    private int serverGuid;

    public SyncCKPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        cancelable = true;
    }

    @Override
    protected final void handleClick() {
        buildProgress((byte) 52, ResourceStrings.infoTexts[35]);
        serverGuid = 0;
        innerVer = 0;
        int csCount = 256;
        CellInfo[] csList = new CellInfo[csCount];
        // The engine fills preallocated objects; rCount bounds how many the loop then reads.
        for (int i = 0; i < csCount; ++i)
            csList[i] = new CellInfo();
        int rCount;
        synchronized (AppState.engine) {
            rCount = AppState.engine.PlCellGetinfo(csList);
        }
        for (int i = 0; i < rCount; ++i) {
            // With ids 99999 and then 100500, the first is skipped and the second is used, after
            // which the loop stops.
            if (csList[i].server_guid > 100000 && csList[i].server_guid < 110000) {
                innerVer = csList[i].inner_ver;
                serverGuid = csList[i].server_guid;
                break;
            }
        }
        if (serverGuid == 0) {
            serverGuid = AppState.engine.PlGetCoreInfo()[0];
        }
        mAbsLinkHandler = new WordListRequest(this, (byte) 31, innerVer, serverGuid);
        mAbsLinkHandler.start2();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    public final void toUI(int rq, String[] ids) {
        // flag is true for a null or empty reply, which shows the infoTexts[50] alert.
        boolean flag = ids == null || ids.length == 0;
        switch (rq) {
            case 31:
                if (flag) {
                    buildAlert((byte) 27, ResourceStrings.infoTexts[50], 0, 0, 2131165195);
                } else if (ids[0].equals("true")) {
                    mAbsLinkHandler = new SkinUpload(this, innerVer, serverGuid, true);
                    mAbsLinkHandler.start2();
                } else {
                    buildAlert((byte) 49, ids[1], 0, 0, 2131165195);
                }
                break;
            case 32:
                buildAlert((byte) 52, ResourceStrings.infoTexts[57], 0, 0, 2131165195);
                break;
        }
    }
}
