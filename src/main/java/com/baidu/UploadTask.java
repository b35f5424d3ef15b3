/*
 * Posts a caller-supplied body, form-urlencoded, to a configured URL with the keyboard layout
 * appended as sp after '?' or '&', depending on whether the URL already has a query. A null body
 * gives a GET.
 */
package com.baidu;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.AppState;

public class UploadTask extends NetworkTask {
    private byte[] body;

    public UploadTask(ListUiCallback callback, byte[] body) {
        super(callback);
        this.body = body;
        url = ResourceStrings.tabLabels[13];
        final int index = url.indexOf('?');
        if (index <= 0)
            url += '?';
        else
            url += '&';
        url += "sp=" + AppState.keyboardLayout;
    }

    @Override
    protected final byte[] buildPostData() {
        return body;
    }
     
}
