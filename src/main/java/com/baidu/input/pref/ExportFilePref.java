/*
 * Copies one data file, or the engine's phrase export, into the folder mainLabels[8] when clicked,
 * then shows success or failure in an alert. The last digit of the key picks the mode. Mode 2 also
 * runs mode 6 afterwards, and only that second result decides the message. The preference is
 * disabled when no SD card is mounted.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class ExportFilePref extends AbsCustPref {
    private String exportSourcePath;
    private String exportTargetPath;
    private String exportFileName;
    /**
     * Set from the key's last digit before each isActived call. Only values 2–6 produce an export.
     */
    private int exportMode;

    public ExportFilePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!AppState.isSdCardMounted)
            setEnabled(false); //禁用按钮
    }

    //导出文件，成功时返回true
    private final boolean isActived() {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        boolean result = false;
        // Each mode maps to one file name. Any other mode returns false without touching files.
        switch (exportMode) {
            case 2:
                exportFileName = ResourceStrings.symbolFiles[10];
                break;

            case 3:
                exportFileName = ResourceStrings.symbolFiles[13];
                break;

            case 4:
                exportFileName = ResourceStrings.symbolFiles[8];
                break;

            case 5:
                exportFileName = ResourceStrings.mainLabels[19];
                break;

            case 6:
                exportFileName = ResourceStrings.symbolFiles[11];
                break;

            default:
                return result;
        }
        // Mode 5 has no source file, because the engine writes the phrases straight to the target.
        // The other modes return false when their source is missing from dataDir.
        if (exportMode != 5) {
            exportSourcePath = AppState.dataDir + exportFileName;
            File sourceFile = new File(exportSourcePath);
            if (!sourceFile.exists())
                return result;
        }
        exportTargetPath = ResourceStrings.mainLabels[8] + exportFileName;
        File targetFile = new File(exportTargetPath);
        // An existing target is deleted first, so the copy or export starts from nothing.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        if (exportMode == 5) {
            // The engine is locked as elsewhere. Mode 5 counts as success whatever PlPhraseExport
            // does.
            synchronized (AppState.engine) {
                AppState.engine.PlPhraseExport(exportTargetPath, 0);
                result = true;
            }
        } else {
            //copy操作
            byte[] buffer = new byte[1024 * 4];
            int n;
            try {
                fis = new FileInputStream(exportSourcePath);
                // Shifting right by 22 is non-zero from 4,194,304 bytes up. For example, 5,000,000
                // >> 22 = 1, so the copy is refused.
                if ((fis.available() >> 22) > 0) //不小于4M
                    return result;
                fos = new FileOutputStream(exportTargetPath);
                while ((n = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, n);
                }
                // The finally block still closes both streams after this return. Any exception
                // falls through and returns false.
                return true;
            } catch (Exception e) {
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected final void handleClick() {
        if (alertPending) return;
        if (AppState.alertDialog != null && AppState.alertDialog.isShowing()) {
            return;
        }
        String str = getKey();
        boolean bool = false;
        if (null != str) {
            // The last key character becomes the mode, so '4' gives 4.
            exportMode = str.charAt(str.length() - 1) - '0';
            bool = isActived();
            // For mode 2, the first result is overwritten by the mode 6 result.
            if (exportMode == 2) {
                exportMode = 6;
                bool = isActived();
            }
            StringBuilder sb = new StringBuilder();
            if (bool) {
                sb.append(ResourceStrings.infoTexts[66]);
                sb.append('\n');
                sb.append(ResourceStrings.mainLabels[8])
                        .append(ResourceStrings.infoTexts[65]);
            } else {
                sb.append(ResourceStrings.infoTexts[31]);
            }
            buildAlert((byte) 52, sb.toString(), 0, 0, 2131165195);
            // The alert is titled with this preference's title.
            build.setTitle(getTitle());
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the paths, so the next click computes them again.
        exportSourcePath = null;
        exportTargetPath = null;
        exportFileName = null;
    }
}
