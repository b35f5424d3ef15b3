package com.baidu;

import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.Global;
import com.baidu.input.pub.TextRes;

/**
 * Downloads a file from the server and stores it in the data directory.
 */
public final class ServerConfigTask extends NetworkTask {

    public ServerConfigTask(final ListUiCallback callback) {
        super(callback);
        this.taskType = 4;
        final int configCode = Global.engine.getConfigCode();
        this.url = TextRes.tabLabels[4] + String.valueOf(configCode);
    }

    @Override
    protected final void dispatchResult(final byte packet[]) {
        Global.usageStore.setBool(2057, false);
        Global.usageStore.setLong((short) 2008, System.currentTimeMillis());
        if (packet != null) {
            FileUtil.writeFile(Global.dataDir + TextRes.mainLabels[20], packet);
            Global.usageStore.setBool(1995, false);
            Global.usageStore.save(true);

            final String[] result = {"true"};
            callback.toUI(taskType, result);
        } else {
            callback.toUI(taskType, null);
        }

    }

}
