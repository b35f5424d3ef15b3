package com.baidu;

import com.baidu.input.pub.ResourceStrings;

import java.io.UnsupportedEncodingException;

/**
 * Asks the map server about a place: type 14 finds the places matching "query" near "location",
 * type 20 gives the label and the map image address of "location". The query string is sent as
 * it is; the reply text reaches the callback as {"true", reply}, an empty reply as null.
 */
public final class SearchTask extends NetworkTask {

    public SearchTask(final ListUiCallback callback, final String query, final byte type) {
        super(callback);
        this.taskType = type;
        this.url = ResourceStrings.tabLabels[28] + type + '&' + query;
    }

    @Override
    protected final void dispatchResult(final byte[] data) throws UnsupportedEncodingException {
        if (this.callback == null) {
            return;
        }
        if (data == null || data.length == 0) {
            this.callback.toUI(this.taskType, null);
        } else {
            this.callback.toUI(this.taskType, new String[] {"true", new String(data, "UTF-8")});
        }
    }
}
