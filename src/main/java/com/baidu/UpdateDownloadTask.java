package com.baidu;

import android.content.Context;

import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;

/**
 * Downloads the new version's package from the given address into the app's files as
 * mainLabels[13], where the package installer is pointed at it; reports the progress (40) and
 * then 6 with "true".
 */
public final class UpdateDownloadTask extends NetworkTask {

    public UpdateDownloadTask(ListUiCallback callback, Context context, String url) {
        super(callback);
        taskType = 6;
        this.url = url;
        filePath = context.getFileStreamPath(ResourceStrings.mainLabels[13]).getPath();
        FileUtil.prepareFile(filePath);
    }

    @Override
    protected final void dispatchResult(byte[] data) {
        File file = new File(filePath);
        String[] result = null;
        if (file.length() > 0) {
            // The installer runs as another user and must be able to read the file
            file.setReadable(true, false);
            result = new String[] { "true" };
        }
        callback.toUI(taskType, result);
    }
}
