/*
 * Copies a user-chosen file into app-private storage as one of the engine's symbol files, then
 * reloads the engine. execute sets AppState.isBusy, closes the engine and picks the target index
 * from mode or the file's contents. It copies through copyFile, rebuilds symbol files for mode 3,
 * refreshes the engine and passes the final state to the callback.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileCopyTask extends BackgroundTask {
    private String path;
    private int mode;
    private Context context;

    public FileCopyTask(UiCallback callback, int task, int mode, String path,
                        Context context) {
        super(callback, task);
        this.mode = mode;
        this.path = path;
        this.context = context;
    }

    /**
     * Returns 1 after a full copy and 0 on any failure, oversize input or rejected header; both
     * streams are closed in every case.
     */
    private final int copyFile(String src, String dst) {
        FileInputStream in = null;
        FileOutputStream fout = null;
        int state = 0;
        byte[] buffer = new byte[2048];
        // mode 4 files must start with a valid header in the first chunk
        boolean checkHeader = mode == 4;
        try {
            File file = new File(src);
            in = new FileInputStream(file);
            // Inputs of 4 MiB or more (available() >> 22 > 0) are not copied, and the result stays
            // 0.
            if ((in.available() >> 22) > 0) {
                // file too big
            } else {

                // Mode 0 opens the output in private mode and replaces any existing file.
                fout = context.openFileOutput(dst, 0);

                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (checkHeader) {
                        // The first chunk must be over 4 bytes long, with byte 0 in 0..0x3F and
                        // bytes 1 to 3 all zero.
                        if (len > 4 && buffer[0] >= 0 && buffer[0] <= 0x3F
                                && buffer[1] == 0 && buffer[2] == 0
                                && buffer[3] == 0) { 
                            checkHeader = false;
                        } else {
                            return 0;
                        }
                    }
                    fout.write(buffer, 0, len);
                }
                state = 1;
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception ignored) {
                }
            }
        }

        return state;
    }

    @Override
    protected final void execute() {
        // The engine is closed under its lock so the symbol files can be replaced; refreshEngine
        // below reopens it.
        AppState.isBusy = true;
        synchronized (AppState.engine) {
            AppState.engine.closeEngine();
        }

        int state = 0;
        int index = 0;
        // Mode 3 targets index 13 and mode 4 targets index 8. Any other mode inspects the file,
        // and index 0 means nothing is copied.
        switch (mode) {
            case 3:
                index = 13;
                break;
            case 4:
                index = 8;
                break;
            default:
                String[] tmp = FileUtil.readLines(path);
                // Only a 57-line file is accepted. The last character of its first line picks
                // index 11 when it is at or below '9', and index 10 otherwise.
                if (tmp == null || tmp.length != 57) {
                    index = 0;
                } else {
                    char t = tmp[0].charAt(tmp[0].length() - 1);
                    if (t <= '9') {
                        index = 11;
                    } else {
                        index = 10;
                    }
                }
        }
        if (index > 0) {
            state = copyFile(path, ResourceStrings.symbolFiles[index]);
            // For mode 3, the result of createSymFiles replaces the copy state.
            if (state > 0 && mode == 3) {
                state = AppState.engine.createSymFiles();
            }
        }
        synchronized (AppState.engine) {
            AppState.refreshEngine(context);
        }
        // Reports the task type and final state to the UI before clearing the busy flag.
        callback.toUI(taskType, state);
        AppState.isBusy = false;
    }
}
