package com.baidu;

import com.baidu.input.pub.Constants;
import com.baidu.input.pub.Global;

public class UploadTask extends NetworkTask {
    private byte[] body;

    public UploadTask(ListUiCallback callback, byte[] body) {
        super(callback);
        this.body = body;
        url = Constants.tabLabels[13];
        final int index = url.indexOf('?');
        if (index <= 0)
            url += '?';
        else
            url += '&';
        url += "sp=" + Global.keyboardLayout;
    }

    @Override
    protected final byte[] buildPostData() {
        return body;
    }
     
}
