/*
 * List preference for picking a key-table file from a folder on the SD card and copying it into
 * dataDir. onClick builds the list, with the default entry first, only for keys ending in '4',
 * then opens it. After a positive choice, doSelf either clears the current files (default entry)
 * or shows a progress dialog and schedules run. run maps the chosen label back to its file name
 * and reads the file. It parses the data with KeyTable and writes it to dataDir when entries are
 * found, or shows an alert when none are.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.baidu.KeyTable;
import com.baidu.SkinManager;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.util.ArrayList;

public final class FileListPref extends CustListPref implements Runnable {
    private ProgressDialog progressDialog;
    /**
     * Entries below this index are names in folderPath. From it on, run reads the name as an
     * asset.
     */
    private int localEntryCount;
    private String folderName;
    private String folderPath;
    private byte listType;
    private String filterPrefix;
    private byte filterType;
    private CharSequence[] entryValues;
    private CharSequence[] entryLabels;

    public FileListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        strDef = getContext().getString(2131165184);
        if (!AppState.isSdCardMounted)
            setEnabled(false);
        // Enables the doSelf hook after a positive close.
        hasSelf = true;
        filterType = 0;
        filterPrefix = null;
    }

    @Override
    protected final void doSelf() {
        // The default entry clears both files and sets bit 2 of AppState.reloadFlags.
        if (getContext().getString(2131165184).equals(getEntry())) {
            FileUtil.clearFile(false, ResourceStrings.mainLabels[9]);
            FileUtil.clearFile(false, ResourceStrings.mainLabels[10]);
            SkinManager.clearCache();
            AppState.reloadFlags |= 2;
        } else {
            // The progress message uses entry 24 for list type 4 and 63 otherwise.
            String str = ResourceStrings.getInfoWithFooter(listType == 4 ? (byte) 24 : (byte) 63);
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(ResourceStrings.infoTexts[52]);
            progressDialog.setMessage(str);
            progressDialog.setCancelable(false);
            // Published so other preferences ignore clicks while it is shown.
            AppState.alertDialog = progressDialog;
            progressDialog.show();
            Handler handler = new Handler();
            // run executes after 511 ms on the looper of the thread that called doSelf, so the
            // parsing also runs there.
            handler.postDelayed(this, 511L);
        }
    }

    @Override
    protected final void onClick() {
        String key = getKey();
        // The last key digit picks the list type. For any type but 4, super.onClick is skipped and
        // no list opens.
        if (key == null)
            listType = 0;
        else
            listType = (byte) (key.charAt(key.length() - 1) - '0');
        if (listType == 4) {
            folderName = ResourceStrings.mainLabels[11];
            filterType = 3;
            filterPrefix = ResourceStrings.mainLabels[12];
            folderPath = ResourceStrings.mainLabels[8] + folderName;
            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            labels.add(strDef);
            values.add(strDef);
            // list() gives null when the folder is missing or unreadable, and then no list opens.
            String[] fileNames = new File(folderPath).list();
            if (fileNames != null) {
                int fileCount = fileNames.length;
                int suffixLength = 0;
                int prefixLength = 0;
                if (filterType > 0) {
                    suffixLength = ResourceStrings.suffixes[filterType].length();
                }
                // Labels drop prefixLength characters (the prefix plus one) from the front and the
                // suffix length from the end. With lengths 3 and 4, a 12-character name becomes
                // substring(4, 8). The front is cut whether or not the name starts with the
                // prefix, and a name shorter than both cuts is skipped.
                if (filterPrefix != null)
                    prefixLength = filterPrefix.length() + 1;
                for (int i = 0; i < fileCount; i++) { //遍历文件列表
                    // With filterType 3, only names whose suffix index is 3 are kept.
                    if ((filterType <= 0)
                            || (ResourceStrings.findSuffixIndex(fileNames[i]) == filterType
                            && fileNames[i].length() >= prefixLength + suffixLength)) {
                        int end = fileNames[i].length() - suffixLength; //去掉前缀和后缀
                        labels.add(fileNames[i].substring(prefixLength, end));
                        values.add(fileNames[i]);
                    }
                }
                // Counts the default entry too, so the default and every folder file fall below
                // it.
                localEntryCount = values.size();
                int size = labels.size();
                entryLabels = new CharSequence[size];
                for (int i = 0; i < size; i++) {
                    entryLabels[i] = labels.get(i);
                }
                setEntries(entryLabels);
                // The displayed labels also serve as stored values, so getValue returns a label.
                // run maps it back to a file name through entryValues, which keeps the same order.
                setEntryValues(entryLabels);
                entryValues = new String[size];
                for (int i = 0; i < size; i++) {
                    entryValues[i] = values.get(i);
                }
                // The dialog opens only after entries and values are set.
                super.onClick();
            }
        }
    }

    @Override
    public final void run() {
        String[] messages = new String[5];
        String value = getValue();
        // The search starts at 1 and skips the default entry. If no label matches, i ends at count
        // and text holds the last label, which sends the read to the asset branch.
        int count = entryLabels.length;
        int i = 1;
        String text = null;
        for (; i < count; i++) {
            text = entryLabels[i].toString();
            if (value.equals(text)) {
                text = entryValues[i].toString();
                break;
            }
        }
        byte[] buffer;
        if (i >= localEntryCount) {
            buffer = FileUtil.readAsset(getContext(), text);
        } else {
            // Folder files are read by their full path, which then also appears in any failure
            // message.
            text = folderPath + text;
            buffer = FileUtil.readFile(text, false);
        }
        StringBuilder sb = null;
        boolean failed = false;
        switch (filterType) {
            case 3:
                // Entries are checked before reset; their presence decides failed.
                KeyTable.setContext(getContext());
                KeyTable keyTable = new KeyTable();
                keyTable.parse(buffer, true);
                // A failed commit is reported; only on success is the buffer written to dataDir and
                // bit 1 of AppState.reloadFlags set.
                failed = !keyTable.hasEntries();
                keyTable.reset();
                if (!failed) {
                    FileUtil.writeFile(AppState.dataDir + ResourceStrings.mainLabels[12], buffer);
                    AppState.reloadFlags |= 1;
                }
                break;
            default:
                break;
        }
        if (progressDialog != null) {
            // The dialog is dismissed only while it still has a window manager. The reference is
            // cleared either way.
            if (progressDialog.getWindow() != null && progressDialog.getWindow().getWindowManager() != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        String result = null;
        if (failed) {
            sb = new StringBuilder();
            // The failure text is the file path or name followed by infoTexts[64].
            sb.append(text).append(ResourceStrings.infoTexts[64]);
            result = sb.toString();
        } else {
            if (messages != null && messages[2] != null) {
                sb = new StringBuilder(messages[2]);
                result = sb.toString();
            }
        }
        if (result != null) {
            AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
            ab.setTitle(ResourceStrings.infoTexts[52]);
            ab.setMessage(result);
            ab.setNegativeButton(2131165195, null);
            // Published in AppState.alertDialog like the other dialogs.
            AppState.alertDialog = ab.create();
            AppState.alertDialog.show();
        }
        System.gc();
    }
}
