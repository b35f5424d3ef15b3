/*
 * Uploads a file or an in-memory byte array as a multipart POST and reports the short link from
 * the JSON reply. buildPostData writes up to three form parts. The "mm" part carries the content,
 * the "key" part a 24-byte check block encoded by the engine, and the "ukey" part the account info
 * when it is present and enabled. dispatchResult reads error, info and dwz from the reply. It then
 * either posts the error to the activity's handler or sends the callback ["true", link] or
 * ["false", null]. taskType selects both the URL suffix and the file extension.
 */
package com.baidu;

import android.os.Message;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.MultiMediaActivity;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

final public class MultiMediaUploadTask extends NetworkTask {
    /**
     * Source bytes when fromBytes is true; otherwise the content is read from filePath2 when the
     * body is built.
     */
    private byte[] rawData;
    private MultiMediaActivity activity;
    private boolean withPicture;
    private String filePath2;
    private boolean fromBytes;
    
    public MultiMediaUploadTask(ListUiCallback connector,
        MultiMediaActivity host, byte taskType, String filePath1, boolean isIsIme) {
        super(connector);
        this.taskType = taskType;
        // withPicture must be set before buildUrl because it decides the pic flag.
        withPicture = isIsIme;
        buildUrl();
        this.filePath2 = filePath1;
        activity = host;
        multipart = true;
        fromBytes = false;
    }
    
    public MultiMediaUploadTask(ListUiCallback connector,
        MultiMediaActivity host, byte taskType, byte[] sData) {
        super(connector);
        this.taskType = taskType;
        // This constructor never sets withPicture, so types 18 and 19 always get "&pic=0" here.
        buildUrl();
        activity = host;
        rawData = sData;
        multipart = true;
        fromBytes = true;
    }
    
    private final void buildUrl() {
        StringBuilder buf = new StringBuilder(
                ResourceStrings.tabLabels[26]);
        // Appends taskType minus 14, so type 17 adds "3", and type 18 with a picture adds
        // "4&pic=1".
        buf.append((int)taskType - 14);
        if (taskType == 18 || taskType == 19) {
            if (withPicture) {
                buf.append("&pic=1");
            } else {
                buf.append("&pic=0");
            }
        }
        url = buf.toString();
    }
    
    @Override
    protected final void dispatchResult(byte[] data) {
        boolean sended = false;
        String[] userInfo = new String[2];
        String errorInfo = null;
        String dwzUrl = null;
        // 结果格式：{"error":"string", "info":"string", "dwz":"url"}
        int errorNo = 0;
        // Replies of 6 bytes or fewer, or null, count as failures without parsing.
        if (data != null && data.length > 6) {
            try {
                JSONObject jobj = new JSONObject(new String(data));
                if (jobj.has("error")) {
                    // A non-numeric error value throws, so the reply counts as failed and errorNo
                    // stays 0.
                    errorNo = Integer.valueOf(jobj.getString("error"))
                            .intValue();
                }
                if (jobj.has("info")) {
                    errorInfo = jobj.getString("info");
                }
                // getString throws if dwz is absent. In that case even a parsed error leaves
                // sended false, so {"error":"5"} gives errorNo 5 with a failed upload.
                dwzUrl = jobj.getString("dwz");
                sended = true;
            } catch (Exception e) {
                sended = false;
            }
        }

        if (sended) { // 上传成功
            // Increments a usage counter for each successful upload.
            AppState.usageStore.incrementInt(1964);
            userInfo[0] = "true";
            userInfo[1] = dwzUrl;
        } else {
            userInfo[0] = "false";
        }
        // A nonzero error with USS enabled goes to the activity handler as message 2 and skips the
        // callback, even when the upload itself succeeded.
        if (errorNo != 0 && MultiMediaActivity.withBaiduUSS) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = errorNo;
            msg.obj = errorInfo;
            activity.handler.sendMessage(msg);
        } else {
            callback.toUI(taskType, userInfo);
        }
    }
    
    @Override
    protected final byte[] buildPostData() {
        byte[] contents = null;
        if (fromBytes) {
            contents = rawData;
        } else {
            contents = FileUtil.readFile(filePath2, false);
        }
        // More than 15 bytes are required because the key block copies the first 8 and the last 8
        // bytes. At exactly 16 bytes, these are bytes 0-7 and 8-15.
        if (contents != null && contents.length > 15) {
            try {
                // 生成名字
                String fileName = String.valueOf(System
                        .currentTimeMillis());
                // Type 15 gives ".map", type 17 gives ".amr", and any other type gives ".jpg"; the
                // position of default in the switch does not change this.
                switch (taskType) {
                    case 15:
                        fileName += ".map";
                        break;
                    default:
                        fileName += ".jpg";
                        break;
                    case 17:
                        fileName += ".amr";
                        break;
                }
                // Every part opens with "--" plus the boundary and closes with "--" plus the
                // boundary plus "--", so each part is written as its own closed section.
                StringBuilder elementBuilder = new StringBuilder();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                
                // 文件数据
                elementBuilder.append("--")
                    .append("6261696475696D65")
                    .append("\r\n")
                    .append(
                        "Content-Disposition: form-data;name=\"mm\";filename=\"")
                    .append(fileName)
                    .append("\"\r\n")
                    .append("Content-Type: application/octet-stream")
                    .append("\r\n\r\n");
                // Headers are encoded with the platform default charset.
                byte[] preData = elementBuilder.toString().getBytes();
                output.write(preData);
                output.write(contents);
                // 文件数据结尾
                elementBuilder.setLength(0);
                elementBuilder.append("\r\n").append("--")
                    .append("6261696475696D65")
                    .append("--").append("\r\n");
                byte[] postData = elementBuilder.toString().getBytes();
                output.write(postData);
                
                int valueAsInt = contents.length;
                // 校验键：长度（小端）、前8字节、后8字节、时间戳，再由引擎编码
                byte[] userName = new byte[24];
                // Bytes 0-3 hold the content length low byte first; for example 1000 bytes give
                // 0xE8, 0x03, 0x00, 0x00.
                userName[0] = (byte)(valueAsInt & 0xff);
                userName[1] = (byte)(valueAsInt >> 8 & 0xff);
                userName[2] = (byte)(valueAsInt >> 16 & 0xff);
                userName[3] = (byte)(valueAsInt >> 24 & 0xff);
                for (int i = 0; i < 8; i++) {
                    userName[i + 4] = contents[i];
                    userName[i + 12] = contents[valueAsInt - 8 + i];
                }
                // Only the low 32 bits of the current time in milliseconds go into bytes 20-23.
                valueAsInt = (int)System.currentTimeMillis();
                userName[20] = (byte)(valueAsInt & 0xff);
                userName[21] = (byte)(valueAsInt >> 8 & 0xff);
                userName[22] = (byte)(valueAsInt >> 16 & 0xff);
                userName[23] = (byte)(valueAsInt >> 24 & 0xff);
                // The engine's output replaces the 24-byte block, so the part carries whatever
                // length encodeBuffer returns.
                userName = AppState.engine.encodeBuffer(userName);
                elementBuilder.setLength(0);
                elementBuilder.append("--")
                    .append("6261696475696D65")
                    .append("\r\n")
                    .append(
                        "Content-Disposition: form-data;name=\"key\";filename=\"")
                    .append(fileName)
                    .append("\"\r\n")
                    .append("Content-Type: application/octet-stream")
                    .append("\r\n\r\n");
                preData = elementBuilder.toString().getBytes();
                output.write(preData);
                output.write(userName);
                // 文件数据结尾
                elementBuilder.setLength(0);
                elementBuilder.append("\r\n").append("--")
                    .append("6261696475696D65")
                    .append("--").append("\r\n");
                postData = elementBuilder.toString().getBytes();
                output.write(postData);
                // 输入注册用户信息
                byte[] userKey = null;
                // The ukey part is added only when account info exists, USS is enabled and the
                // engine is present.
                String passportInfo = AccountActivity.getAccountInfo((byte)0);
                if (passportInfo != null && MultiMediaActivity.withBaiduUSS) {
                    if (AppState.engine != null) {
                        userKey = passportInfo.getBytes("UTF-8");
                    }
                    if (userKey != null) {                        
                        elementBuilder.setLength(0);
                        elementBuilder
                            .append("--")
                            .append("6261696475696D65")
                            .append("\r\n")
                            .append(
                                "Content-Disposition: form-data;name=\"ukey\";filename=\"")
                            .append(fileName)
                            .append("\"\r\n")
                            .append("Content-Type: application/octet-stream")
                            .append("\r\n\r\n");
                        preData = elementBuilder.toString().getBytes();
                        output.write(preData);
                        output.write(userKey);
                        // 文件数据结尾
                        elementBuilder.setLength(0);
                        elementBuilder.append("\r\n").append("--")
                            .append("6261696475696D65")
                            .append("--").append(
                                "\r\n");
                        postData = elementBuilder
                            .toString().getBytes();
                        output.write(postData);
                    }
                }
                contents = output.toByteArray();
            } catch (Exception e) {
                contents = null;
            }
        } else {
            contents = null;
        }
        return contents;
    }
}
