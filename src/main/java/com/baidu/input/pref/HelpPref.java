/*
 * On the first click, unpacks a zip asset into the app's private files, then opens a local HTML
 * page through ActivityLauncher. If the launcher throws, the page is shown instead in a WebView
 * inside an AlertDialog. extracted limits unpacking to once per instance, and webView and dialog
 * are built on the first fallback and reused after that.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class HelpPref extends Preference {

    private boolean extracted = false;

    private WebView webView;

    private AlertDialog dialog;

    public HelpPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // A click while the fallback dialog is open does nothing.
        if ((dialog != null) && (dialog.isShowing())) {
            return;
        }

        final Context context = getContext();
        // 解压缩
        if (!extracted) {
            // mainLabels[15] names the asset; every entry is written to a private file under its
            // own entry name.
            byte[] zipData = FileUtil.readAsset(getContext(), ResourceStrings.mainLabels[15]);
            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(
                    zipData));

            try {
                byte[] buf = new byte[4096], temp;
                int len;
                String fileName;
                ZipEntry entry;
                while((entry = zin.getNextEntry()) != null) {
                    fileName = entry.getName();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Collects the whole current entry in memory before writing it, reading until
                    // read reports no more bytes.
                    while((len = zin.read(buf)) > 0) {
                        bos.write(buf, 0, len);
                    }
                    
                    temp = bos.toByteArray();
                    zin.closeEntry();

                    // 写入文件
                    context.deleteFile(fileName);
                    FileOutputStream fos = context.openFileOutput(fileName,
                            Context.MODE_WORLD_READABLE);
                    fos.write(temp);
                    fos.close();
                }

            } catch (Exception e) {
            }
            // Set even when unpacking threw, so this instance does not retry a failed unpack.
            extracted = true;
        }

        String url = "file://" + AppState.dataDir
                + ResourceStrings.mainLabels[14];
        // 使用系统浏览器打开，否则用自带
        try {
            // Any exception from the launcher falls through to the in-app WebView.
            ActivityLauncher.launchTarget(context, (byte) 7, url);
        } catch (Exception e) {
            // The WebView and dialog are created only on the first fallback; later fallbacks
            // reshow the same dialog without reloading the URL.
            if (webView == null) {
                webView = new WebView(context);
                webView.loadUrl(url);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(AppState.channel);
                builder.setView(webView);
                dialog = builder.create();
            }

            dialog.show();
        }
    }

}
