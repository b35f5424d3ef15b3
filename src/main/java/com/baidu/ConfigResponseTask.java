package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

/**
 * Fetches the log settings from the server (task 12). Each reply field is "offset=value" for one
 * of the usage-store switches 1793..1803 that say which logs are kept and sent; they are stored
 * and the fields go to the callback.
 */
public final class ConfigResponseTask extends NetworkTask {

    public ConfigResponseTask(ListUiCallback callback) {
        super(callback);
        taskType = 12;
        url = ResourceStrings.tabLabels[11];
    }

    @Override
    protected final void dispatchResult(byte[] data) throws java.io.IOException,
            org.json.JSONException {
        if (data != null) {
            String[] fields = new String(data, "UTF-8").trim().split("\\|");
            for (String field : fields) {
                int eq = field.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                try {
                    int offset = Integer.parseInt(field.substring(0, eq).trim());
                    int value = Integer.parseInt(field.substring(eq + 1).trim());
                    if (offset >= 1793 && offset <= 1803) {
                        AppState.usageStore.setByte(offset, value);
                    }
                } catch (NumberFormatException e) {
                }
            }
            AppState.usageStore.save(true);
        }
        super.dispatchResult(data);
    }
}
