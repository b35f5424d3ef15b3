/*
 * Uploads the user's exported data file as a multipart POST and imports whatever the server
 * returns. buildPostData exports the engine data to a cache file, rejects files over 150 KB, and
 * wraps the converted, compressed and encoded bytes in a single form-data part. dispatchResult
 * clears usage flag 2057, then on a non-null reply writes it to the same cache path, imports it
 * through the engine and reports "true". A null reply is reported to the callback as null.
 */
package com.baidu;

import java.io.ByteArrayOutputStream;
import java.io.File;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

public final class SkinUpload extends NetworkTask {

    /**
     * The url carries the version and width as query parameters; buildMultipart decides whether
     * buildPostData produces a body at all.
     */
    public SkinUpload(ListUiCallback uiCallback, int version, int swidth,
            boolean buildMultipart) {
        super(uiCallback);
        taskType = 32;
        url = ResourceStrings.tabLabels[17] + "ver=" + version + "&wid=" + swidth;
        multipart = buildMultipart;
    }

    @Override
    protected final void dispatchResult(byte[] data) {
        AppState.usageStore.setFlag(2057, false);
        if (data == null) {
            callback.toUI(taskType, null);
        } else {
            String dpath = AppState.cacheDir + ResourceStrings.mainLabels[4];
            // The reply overwrites the cache file that buildPostData exported to, and importCk
            // then reads it from that path.
            FileUtil.writeFile(dpath, data);
            AppState.engine.importCk(dpath, 1);
            String[] param = new String[1];
            param[0] = "true";
            callback.toUI(taskType, param);
        }
    }

    @Override
    protected final byte[] buildPostData() {
        byte[] sendData = null;
        // No body is built when multipart is off or usage flag 2060 is set; buildPostData then
        // returns null.
        if (multipart && !AppState.usageStore.isFlagSet(2060)) {
            String filePath = AppState.cacheDir + ResourceStrings.mainLabels[4];
            // exportCk must report a positive value for the export to count as successful.
            boolean fileOK = (AppState.engine.exportCk(filePath, (byte) 1) > 0);
            if (fileOK) {
                // only files up to 150 KB are uploaded
                fileOK = new File(filePath).length() >> 10 > 150 ? false : true;
            }
            if (fileOK) {
                try {
                    String bname = "6261696475696D65";
                    String begin = "--" + bname + "\r\n" + "Content-Disposition: form-data;name=\""
                            + "dy01" + "\";filename=\"" + "ck" + "\"" + "\r\n"
                            + "Content-Type: application/octet-stream" + "\r\n" + "\r\n";
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    output.write(begin.getBytes());
                    byte[] data = FileUtil.readFile(filePath, true);
                    if (data != null) {
                        int dataLength = data.length;
                        // The first two bytes of the file are skipped, and the rest is decoded as
                        // UTF-16LE and re-encoded as UTF-8 before compression.
                        String dataString = new String(data, 2, dataLength - 2, "UTF-16LE");
                        data = Compressor.compress(dataString.getBytes("UTF-8"));
                        if (data != null) {
                            int compressDataLength = data.length;
                            // The compressed bytes are passed through the engine's encodeBuffer
                            // before they are written between the part header and the closing
                            // boundary.
                            data = AppState.engine.encodeBuffer(data);
                            int encryptLength = data.length;
                            output.write(data);
                            String end = "\r\n" + "--" + bname + "--" + "\r\n";
                            output.write(end.getBytes());
                            sendData = output.toByteArray();
                            // Any exception while building the body leaves sendData null.
                            output.close();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return sendData;
    }
}
