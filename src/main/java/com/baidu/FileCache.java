package com.baidu;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.ZipEntryReader;
import com.baidu.input.theme.SkinInfo;
import com.baidu.padinput.ThemeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installs the chosen skin on its own thread: its skin files are written where the keyboard loads
 * them, dataDir + mainLabels[9] and mainLabels[10]. A skin file (mainLabels[8] + mainLabels[25] +
 * name + suffixes[1]) is a zip archive whose entries under those two folders are the skin files;
 * a skin package (packageName set) holds them in its assets under the same folders.
 * The callback gets toUI(mode, 0) once the files are in place, with the activity's current skin
 * set to the item, or toUI(mode, 1) when no skin file could be read; it is called on the thread
 * that built the task.
 */
public final class FileCache extends BackgroundTask implements Handler.Callback {
    private final SkinInfo item;
    private final Context context;
    private final Handler handler;

    public FileCache(UiCallback callback, int mode, SkinInfo item, Context context) {
        super(callback, mode);
        this.item = item;
        this.context = context;
        handler = new Handler(this);
    }

    /** True for a file entry under one of the two skin folders. */
    private static final boolean isSkinEntry(String name) {
        return !name.endsWith("/")
                && (name.startsWith(ResourceStrings.mainLabels[9])
                        || name.startsWith(ResourceStrings.mainLabels[10]));
    }

    /** Entries whose canonical path leaves dataDir, such as names climbing out with "..", are refused. */
    private static final boolean isInsideDataDir(String name) {
        try {
            String base = new File(AppState.dataDir).getCanonicalPath() + File.separator;
            return new File(AppState.dataDir + name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the skin entries of the archive into dataDir; returns how many were written. */
    private final int installArchive(byte[] data) {
        int count = 0;
        ZipEntryReader reader = new ZipEntryReader();
        reader.inputStream = new ByteArrayInputStream(data);
        if (reader.openZip()) {
            try {
                String name;
                while ((name = reader.readNextEntry()) != null) {
                    if (reader.bytes != null && isSkinEntry(name) && isInsideDataDir(name)) {
                        FileUtil.writeFile(AppState.dataDir + name, reader.bytes);
                        count++;
                    }
                }
            } catch (IOException e) {
                count = 0;
            }
        }
        reader.release();
        return count;
    }

    /** Copies the asset file or folder at path into dataDir; returns how many files were written. */
    private final int installAssets(AssetManager assets, String path) {
        int count = 0;
        try {
            String[] names = assets.list(path);
            if (names != null && names.length > 0) {
                for (String name : names) {
                    count += installAssets(assets, path + "/" + name);
                }
            } else {
                InputStream in = assets.open(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                byte[] data = out.toByteArray();
                if (isInsideDataDir(path)) {
                    FileUtil.writeFile(AppState.dataDir + path, data);
                    count++;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }

    @Override
    protected final void execute() {
        pending = false;
        int count = 0;
        if (item.packageName != null) {
            try {
                AssetManager assets = context.createPackageContext(item.packageName,
                        Context.CONTEXT_RESTRICTED).getAssets();
                for (int i = 9; i <= 10; i++) {
                    String folder = ResourceStrings.mainLabels[i];
                    count += installAssets(assets, folder.substring(0, folder.length() - 1));
                }
            } catch (Exception e) {
                count = 0;
            }
        } else {
            byte[] data = FileUtil.readFile(ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[25]
                    + item.name + ResourceStrings.suffixes[1], false);
            if (data != null) {
                count = installArchive(data);
            }
        }
        handler.sendMessage(handler.obtainMessage(0, (count > 0) ? 0 : 1, 0));
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.arg1 == 0) {
            // The list marks a package skin by its package name and a skin file by its name.
            ((ThemeActivity) context).mCurrentSkin = (item.packageName != null) ? item.packageName
                    : item.name;
        }
        callback.toUI(taskType, msg.arg1);
        return true;
    }
}
