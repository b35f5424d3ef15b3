/*
 * Requests a file whose URL is a resource string followed by the engine's cell inner version. It
 * then records the attempt in the usage store and, if data arrived, writes it under the data
 * directory and reports "true" to the callback; with no data the callback gets null.
 */
package com.baidu;

import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

/**
 * Downloads a file from the server and stores it in the data directory.
 */
public final class ServerConfigTask extends NetworkTask {

    public ServerConfigTask(final ListUiCallback callback) {
        super(callback);
        this.taskType = 4;
        final int configCode = AppState.engine.getCellInnerVersion();
        this.url = ResourceStrings.tabLabels[4] + String.valueOf(configCode);
    }

    @Override
    protected final void dispatchResult(final byte packet[]) {
        // Flag 2057 is cleared and time key 2008 stamped before the null check, so a failed
        // download also counts as an attempt.
        AppState.usageStore.setFlag(2057, false);
        AppState.usageStore.writeLong((short) 2008, System.currentTimeMillis());
        if (packet != null) {
            FileUtil.writeFile(AppState.dataDir + ResourceStrings.mainLabels[20], packet);
            AppState.usageStore.setFlag(1995, false);
            AppState.usageStore.save(true);

            final String[] result = {"true"};
            callback.toUI(taskType, result);
        } else {
            callback.toUI(taskType, null);
        }

    }

}
