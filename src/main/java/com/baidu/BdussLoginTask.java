package com.baidu;

import com.baidu.input.pub.ResourceStrings;

/**
 * The account requests, posted as a form to the account server: 11 sign in again with the stored
 * bduss, 13 sign in with name and password, 41 send a code to a phone, 42 register with that code,
 * 43 sign out. The reply fields are split at '|' as usual.
 */
public final class BdussLoginTask extends NetworkTask {
    private final byte[] postData;

    public BdussLoginTask(ListUiCallback callback, byte type, byte[] postData) {
        super(callback);
        taskType = type;
        this.postData = postData;
        url = ResourceStrings.tabLabels[5] + "type=" + type;
    }

    @Override
    protected final byte[] buildPostData() {
        return postData;
    }
}
