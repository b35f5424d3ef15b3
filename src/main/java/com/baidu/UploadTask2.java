/*
 * Runs a download of type 23 or 24 and writes the decoded payload to the file path given at
 * construction. The constructor prepares that file and builds the url with the session id and a
 * type parameter of 0 or 1. dispatchResult hands replies that start with "false|" to the base
 * class. Other replies are decoded in place, their size is checked against a limit and their
 * payload is inflated to the file, and the outcome goes to the callback as "false", "limit" or
 * "true".
 */
package com.baidu;

import java.io.IOException;

import org.json.JSONException;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

public final class UploadTask2 extends NetworkTask {
    private String token;

    public UploadTask2(ListUiCallback uiCallback,String dui,byte type,String filePath) {
        super(uiCallback);
        taskType = type;
        // The file path is kept here and passed to inflateToFile in dispatchResult.
        token = filePath;
        FileUtil.prepareFile(filePath);
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceStrings.tabLabels[7])
                .append(";jsessionid=").append(dui).append('?');
        sb.append("type").append('=');
        // Task types other than 23 and 24 leave "type=" with no value.
        switch (taskType) {
        case 23:
            sb.append(String.valueOf(0));
            break;
        case 24:
            sb.append(String.valueOf(1));
            break;
        default:
            break;
        }
        url = sb.toString();
    }

    @Override
    protected final void dispatchResult(byte[] result) throws IOException, JSONException {
        // Replies shorter than seven bytes are reported as a plain failure.
        if (null == result || result.length < 7) {
            String[] dts = new String[1];
            dts[0] = "false";
            callback.toUI(taskType, dts);
            return;
        }
        if (result.length > 5) {
            byte[] temp = new byte["false|".length()];
            System.arraycopy(result, 0, temp, 0, "false|".length());
            String tempstr = new String(temp);
            if (tempstr.equals("false|")) {
                super.dispatchResult(result);
                return;
            }
        }
        // PlEncoder rewrites the reply in place before the length is read from it.
        AppState.engine.PlEncoder(result, false);
        // Little-endian length from bytes 0 to 3, so bytes 00 04 00 00 give 1024.
        int dataLength = (result[3] & 255) << 24
                | (result[1] & 255) << 8
                | result[0] & 255
                | (result[2] & 255) << 16;
        // The limit is 1 MB when pixelScale is at least 1.5 and 640 KB otherwise. A negative
        // length passes this check and is caught by the bounds check below.
        boolean uploadSizeCheckError = (AppState.pixelScale >= 1.5f ? (dataLength > 1024 * 1024)
                : (dataLength > 640 * 1024));
        if (uploadSizeCheckError) {
            String[] sl = new String[1];
            sl[0] = "limit";
            callback.toUI(taskType, sl);
            return;
        }
        boolean errorInsta = false;
        // The payload starts at byte 20 and must fit in the reply after that offset.
        if (dataLength < 0 || dataLength > result.length - 20) {
            errorInsta = true;
        } else {
            byte[] returnData = new byte[dataLength];
            System.arraycopy(result, 20, returnData, 0, returnData.length);
            // inflateToFile returns true on failure, and the boolean argument is true only for
            // task type 23.
            errorInsta = inflateToFile(returnData, taskType == 23, token);
        }
        if (errorInsta) {
            // On failure the message goes in slot 2 and slot 1 stays null.
            String[] vs = new String[3];
            vs[0] = "false";
            vs[2] = ResourceStrings.infoTexts[19];
            callback.toUI(taskType, vs);
        } else {
            String[] vs = new String[1];
            vs[0] = "true";
            callback.toUI(taskType, vs);
        }
    }
}
