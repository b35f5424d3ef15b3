package com.baidu;

import com.baidu.input.pub.ResourceStrings;

/**
 * Posts a crash log to the server at tabLabels[11]. Task type 65 makes run() end the process once
 * the post is done, so the crash report prompt's process does not stay behind.
 */
public final class CrashReportTask extends NetworkTask {
    private final String crashLog;

    public CrashReportTask(String crashLog) {
        super(null);
        this.crashLog = crashLog;
        taskType = 65;
        url = ResourceStrings.tabLabels[11];
    }

    @Override
    protected final byte[] buildPostData() {
        try {
            return ("log=" + java.net.URLEncoder.encode(crashLog, "UTF-8")).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
