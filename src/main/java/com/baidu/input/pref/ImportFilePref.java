/*
 * Browses external storage in a dialog list and passes the chosen file to an import action picked
 * by the last digit of the preference key. handleClick sets the root to the storage directory,
 * derives importType and the suffix filter, and calls showDirectory, which rebuilds entries and
 * the dialog for one directory. onItemClick descends into a directory, goes up, or imports a file:
 * type 1 runs a FileConvertTask, type 5 calls the engine directly, and other types run a
 * FileCopyTask. Background results return through toUI, which shows the outcome alert. currentDir,
 * rootPath and entries are shared and must match the list on screen.
 */
package com.baidu.input.pref;

import com.baidu.padinput.R;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.BackgroundTask;
import com.baidu.FileConvertTask;
import com.baidu.FileCopyTask;
import com.baidu.UiCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 导入文件列表基本框架. <br>
 * 根据xml中key的不同而不同, 扫描目录获取列表,之后根据不同情况进行处理.<br>
 *
 */
public final class ImportFilePref extends AbsCustPref implements
        AdapterView.OnItemClickListener, UiCallback {
    /** 列表当前资源 */
    private List entries;

    private File currentDir;

    private String rootPath;

    /** 扩展名 */
    private byte fileFilter;

    /** 配置当前操作 */
    private int importType;

    private String selectedPath;

    /** 是否使能列表扫描 */
    private boolean filterEnabled;

    public ImportFilePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Disabled when no SD card is mounted at construction time.
        if (!AppState.isSdCardMounted) {
            this.setEnabled(false);
        }
    }

    /** item点击事件 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The current list dialog is closed before showing the next directory or starting an
        // import.
        if (AppState.alertDialog != null && AppState.alertDialog.isShowing()) {
            AppState.alertDialog.dismiss();
            AppState.alertDialog = null;
        }

        File target;
        // The root has no ".." entry, so position 0 there is a real name; elsewhere position 0 is
        // ".." and maps to the parent directory.
        if (position == 0) {
            // 处于根目录时第0项是当前目录下的条目, 否则第0项是..,上翻一层
            target = currentDir.getPath().equals(rootPath) ? new File(
                    currentDir, entries.get(position).toString()) : currentDir
                    .getParentFile();
        } else {
            target = new File(currentDir, entries.get(position).toString());
        }

        // The new directory is listed first and then becomes currentDir, so the next click
        // resolves names against it.
        if (target.isDirectory()) {
            showDirectory(target);
            currentDir = target;
            return;
        }

        selectedPath = target.getPath();
        if (selectedPath.length() == 0) {
            return;
        }

        switch (importType) {
        case 1:
            buildProgress((byte) 16, ResourceStrings.infoTexts[15]);
            FileConvertTask task = new FileConvertTask(this, (byte) 0,
                    selectedPath, false);
            task.start();
            break;
        case 5:
            // Pl词条导入
            int nAdded;
            // Engine calls are wrapped in a lock on AppState.engine, as elsewhere in these files.
            synchronized (AppState.engine) {
                nAdded = AppState.engine
                        .PlPhraseImport(selectedPath);
            }
            String message;
            // Example: nAdded 12 gives the formatted count message; 0 or less gives the path
            // followed by infoTexts[71].
            if (nAdded > 0) {
                message = ResourceStrings.formatEntry((byte) 0,
                        (byte) 56, nAdded);
            } else {
                message = selectedPath
                        + ResourceStrings.infoTexts[71];
            }
            synchronized (AppState.engine) {
                // Phrases are reloaded whether or not the import added anything.
                AppState.engine.PlloadPhrase(true);
            }
            buildAlert((byte) 62, message, 0, 0, R.string.dialog_ok);
            build.setTitle(getTitle());
            break;

        default:
            // The copy starts only when no background task is running; otherwise the click ends
            // after the list dialog has closed.
            if (BackgroundTask.isIdle()) {
                buildProgress((byte) 52, ResourceStrings.infoTexts[22]);
                // Callback id 1 makes toUI report this result through its case 1.
                FileCopyTask copyTask = new FileCopyTask(this, 1, importType, selectedPath,
                        getContext());
                copyTask.start();
            }
            break;
        }
    }

    @Override
    protected void handleClick() {
        currentDir = Environment.getExternalStorageDirectory();
        rootPath = currentDir.getPath();

        String key = getKey();
        // The last key character is read as a digit; for example, a key ending in '5' gives type
        // 5, and a null key gives 0. Values with no matching case fall to the copy branch.
        importType = (key == null) ? 0 : key.charAt(key.length() - 1)
                - '0';

        // fileFilter is compared with findSuffixIndex results: type 1 uses 6, type 4 uses 0, and
        // all other types use 3.
        switch (importType) {
        case 1:
            fileFilter = 6;
            break;
        case 4:
            fileFilter = 0;
            break;
        case 0:
        default:
            fileFilter = 3;
            break;
        }

        // 下面有些选项不需要使能列表扫描
        filterEnabled = fileFilter > 0;

        showDirectory(currentDir);
    }

    /**
     * 后台任务完成
     * 
     * @param what
     *            任务类型
     * @param result
     *            结果
     */
    @Override
    public void toUI(int what, int result) {
        String message;
        switch (what) {
        // what 0 comes from the FileConvertTask; a positive result is the converted count,
        // otherwise infoTexts[18] is shown.
        case 0:
            message = result > 0 ? ResourceStrings.formatEntry((byte) 0,
                    (byte) 17, result) : ResourceStrings.infoTexts[18];
            buildAlert((byte) 16, message, 0, 0, R.string.dialog_ok);
            break;
        // what 1 comes from the FileCopyTask; result 1 appends infoTexts[61] to the path, and any
        // other value appends infoTexts[71].
        case 1:
            message = selectedPath;
            message = result == 1 ? message + ResourceStrings.infoTexts[61]
                    : message + ResourceStrings.infoTexts[71];
            buildAlert((byte) 62, message, 0, 0, R.string.dialog_ok);
            build.setTitle(getTitle());
            break;
        default:
            break;
        }
    }

    /**
     * 显示文件列表
     * 
     * @param dir
     *            当前目录
     */
    private void showDirectory(File dir) {
        // The root is detected by plain string equality of paths.
        boolean isRoot = dir.getPath().equals(rootPath);

        // A fresh list is built on each call, and the new adapter binds to it.
        entries = new ArrayList();
        if (!isRoot) {
            entries.add("..");
        }

        // listFiles returns null when the path cannot be listed; then a message dialog without a
        // list is shown.
        File[] files = dir.listFiles();
        build = new AlertDialog.Builder(getContext());
        if (files == null) {
            build.setTitle(getTitle());
            build.setMessage(ResourceStrings.infoTexts[26]);
            build.setNeutralButton(R.string.dialog_ok, null);
            AppState.alertDialog = build.create();
        } else {
            for (int i = 0, len = files.length; i < len; ++i) {
                File current = files[i];
                // Names starting with a dot are skipped even when filtering is off.
                if (current.getName().startsWith(".")) {
                    continue;
                }

                if (filterEnabled) {
                    // Directories are always kept while filtering so the user can still navigate.
                    if (current.isDirectory()) {
                        // 目录允许
                        entries.add(current.getName());
                    } else {
                        int suffixIndex = ResourceStrings.findSuffixIndex(current
                                .getPath());
                        if (suffixIndex == fileFilter) {
                            entries.add(current.getName());
                        }
                    }
                } else {
                    entries.add(current.getName());
                }
            }

            ArrayAdapter<String> adAdapter = new ArrayAdapter<String>(
                    getContext(),
                    android.R.layout.select_dialog_item, entries);

            build.setTitle(ResourceStrings.infoTexts[60]);
            AppState.alertDialog = build.create();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View mView = inflater.inflate(R.layout.input_select_dialog, null);

            TextView tv_path = (TextView) mView
                    .findViewById(R.id.input_select_nav_path);
            tv_path.setText(dir.getAbsolutePath());

            ListView mList = (ListView) mView
                    .findViewById(R.id.file_listview);
            
            // Forces a white list background on API level 10 and below.
            if (AppState.apiLevel <= 10) {
                mList.setBackgroundColor(Color.WHITE);
            }
            
            mList.setAdapter(adAdapter);
            mList.setOnItemClickListener(this);
            AppState.alertDialog.setView(mView);
        }
        // Both branches assign AppState.alertDialog before it is shown here.
        AppState.alertDialog.show();
    }
}
