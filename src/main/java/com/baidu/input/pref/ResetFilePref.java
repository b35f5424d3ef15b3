/*
 * Asks for confirmation, then starts a cache cleanup for a file chosen by the preference key, and
 * closes the progress dialog when the task reports back. The same file number also picks the
 * confirmation text.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.baidu.CacheCleanTask;
import com.baidu.UiCallback;
import com.baidu.input.pub.ResourceStrings;

public final class ResetFilePref extends AbsCustPref implements UiCallback {
    private int fileIndex;

    public ResetFilePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void handleClick() {
        String key = getKey();
        if (key == null) {
            fileIndex = 0;
        } else {
            // the last digit of the key selects the file
            fileIndex = key.charAt(key.length() - 1) - 48;
        }
        buildAlert((byte) 52, ResourceStrings.infoTexts[67 + fileIndex - 1],
            2131165192, 2131165193, 0);
        build.setTitle(getTitle());
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button starts the cleanup task.
        if (which == -1) {
            buildProgress((byte) 52, ResourceStrings.infoTexts[34]);
            new CacheCleanTask(this, getContext(), fileIndex).start();
        }
    }

    @Override
    public final void toUI(int type, int values) {
        // Any callback just closes the progress dialog; type and value are ignored.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
}
