package com.baidu;

import com.baidu.input.pub.ResourceStrings;

/**
 * Deletes the user words kept on the server for the session: task 21 the first kind (type=0),
 * task 22 the second (type=1), as the upload and download tasks number them.
 */
public final class ConfirmRequest extends NetworkTask {

    public ConfirmRequest(ListUiCallback callback, String jsessionid, byte type) {
        super(callback);
        taskType = type;
        StringBuilder buf = new StringBuilder();
        buf.append(ResourceStrings.tabLabels[8]).append(";jsessionid=").append(jsessionid);
        buf.append('?');
        buf.append("type").append('=');
        switch (type) {
        case 21:
            buf.append('0');
            break;
        case 22:
            buf.append('1');
            break;
        }
        url = buf.toString();
    }
}
