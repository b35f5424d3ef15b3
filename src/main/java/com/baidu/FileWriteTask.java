/*
 * Writes a downloaded payload to the file path given at construction, then reports "true" and the
 * task type to the callback; for task types 10, 33, 34 and 35 it also turns off the long timeout
 * and returns the extra string as the second result entry.
 */
package com.baidu;

import com.baidu.input.pub.FileUtil;

/**
 * Store downloaded result in disk and run callback.
 */
public final class FileWriteTask extends NetworkTask {

    private String name;
    private String extra;

    /**
     * Reused result pair: index 0 is always "true" after a write, and index 1 holds extra only for
     * the four listed task types, staying null otherwise.
     */
    private String[] result = new String[2];

    public FileWriteTask(final ListUiCallback callback, final String url, final String name,
                         final byte taskType, final String extra) {

        super(callback);

        this.taskType = taskType;
        this.url = url;
        this.extra = extra;
        this.name = name;

        switch (taskType) {
            case 10:
            case 33:
            case 34:
            case 35:
                this.longTimeout = false;
                break;
            default:

        }

    }

    @Override
    protected final void dispatchResult(final byte[] data) {
        FileUtil.writeFile(this.name, data);
        this.result[0] = "true";
        switch (this.taskType) {
            case 10:
            case 33:
            case 34:
            case 35:
                this.result[1] = extra;
                break;
            default:

        }
        this.callback.toUI(this.taskType, this.result);
    }

}
