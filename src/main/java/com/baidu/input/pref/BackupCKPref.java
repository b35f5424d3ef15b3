/*
 * Checks two backup locations in turn and reports on both. A click shows progress and runs
 * BackupRequest 1 on the first path. Its toUI result stores a count and starts request 2 on the
 * second path, and the second result produces a two-line alert. The preference is disabled when no
 * SD card is mounted at construction.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.BackupRequest;
import com.baidu.UiCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

public final class BackupCKPref extends AbsCustPref implements UiCallback {
    /**
     * Counts from requests 1 and 2; a count above 0 selects text 9, anything else selects text 10.
     */
    private int localCount, cloudCount;

    public BackupCKPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!AppState.isSdCardMounted) {
            setEnabled(false);
        }
    }

    protected final void handleClick() {
        buildProgress((byte) 4, ResourceStrings.infoTexts[5] + ResourceStrings.infoTexts[7]);

        String localPath = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[5];
        new BackupRequest(this, (byte) 1, localPath).start();
    }

    public final void toUI(int taskID, int result) {
        if (taskID == 1) {
            localCount = result;

            buildProgress((byte) 4, ResourceStrings.infoTexts[5] + ResourceStrings.infoTexts[8]);
            String path = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[6];
            new BackupRequest(this, (byte) 2, path).start();
        } else if (taskID == 2) {
            cloudCount = result;

            StringBuffer buf = new StringBuffer();
            buf.append(ResourceStrings.infoTexts[7]);
            if (localCount > 0) {
                buf.append(ResourceStrings.infoTexts[9]);
            } else {
                buf.append(ResourceStrings.infoTexts[10]);
            }

            buf.append('\n');
            buf.append(ResourceStrings.infoTexts[8]);
            if (cloudCount > 0) {
                buf.append(ResourceStrings.infoTexts[9]);
            } else {
                buf.append(ResourceStrings.infoTexts[10]);
            }

            // The alert has only a neutral button, and showing it closes the progress dialog in
            // run().
            buildAlert((byte) 4, buf.toString(), 0, 0, 2131165195);
        }
    }
}
