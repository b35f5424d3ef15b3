/*
 * Wraps native engine calls inherited from PlumCore. Most of them hold the shared AppState.engine
 * object as a lock, so calls from different threads never interleave inside the engine. initEngine
 * must run first: it hands the names and keys prepared in FileUtil to PlInit, clears them, loads
 * the dictionary, and on the first run seeds status and phrases. setStatus packs ImeSettings
 * values into one status array. The encode methods frame data with a length header and padding
 * before a native encoder runs over the array.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.input.PlumCore;
import com.baidu.input.ime.CompositionEngine;
import com.baidu.input.ime.ImeSettings;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public final class PlumEngine extends PlumCore {


    /**
     * Edits a phrase through the engine.
     *
     * @return int the engine's result code
     */
    public final int editPhrase(int wordLen, int outLen, String fromWord,
            String newPhrase, int end, byte sort) {
        synchronized (AppState.engine) {
            return PlPhraseEdit(wordLen, outLen, fromWord, newPhrase, end, sort);
        }
    }


    /**
     * Edits a phrase group entry through the engine.
     *
     * @return int the engine's result code
     */

    public final int editGpPhrase(int  byEditType, String wszPhrase,
            boolean bAdd, byte byEditAttr) {
        synchronized (AppState.engine) {
            return PlPhraseGPEdit(byEditType, wszPhrase, bAdd, (byte)0x3f, byEditAttr);
        }
    }
    /**
     * Installs a cell and deletes its file afterwards.
     *
     * @param fileName String indicating the cell to install.
     */
    public final int installCell(String fileName) {
        synchronized(AppState.engine) {
            int serverGUID = PlCellInstall(fileName);
            // The cell file is deleted whatever PlCellInstall returned, so a failed install cannot
            // be retried from the same file.
            FileUtil.deleteFile(fileName);
            return serverGUID;
        }
    }

    /**
     * Exports to the given file through the engine; the transferring flag is
     * set while it runs.
     *
     * @return int the engine's result code
     */

    public final int exportCk(String filePath, byte type) {
        synchronized (AppState.engine) {
            // isBusy stays true for the whole export, and the held lock blocks every other
            // synchronized engine call meanwhile.
            AppState.isBusy = true;
            int ret = PlExportCK(filePath, type);
            AppState.isBusy = false;
            return ret;
        }
    }

    /**
     * Imports from the given file through the engine; the transferring flag is
     * set while it runs.
     *
     * @return int the engine's result code
     */
    public final int importCk(String filePath, int allow) {
        synchronized (AppState.engine) {
            AppState.isBusy = true;
            int ret = PlImportCK(filePath, allow);
            AppState.isBusy = false;
            return ret;
        }
    }

    /**
     * Free Plum resources
     *
     */
    public final void closeEngine() {
        PlClose();
    }

    /**
     * Set status of IME. Status such as single-char predictor, gbk and fuzzy
     * etc are to be synchronized with the engine to achieve any effects.
     *
     * @param statIn byte indicating input mode.
     *
     */
    public final void setStatus(byte statIn, boolean isFuzzy,
            boolean isCorrect) {
        AppState.keyEnabled[5] = isFuzzy;
        // The engine reads 13 status bytes in this fixed order. Booleans become 1 or 0, and
        // enSort, statIn and cpIndex pass through unchanged.
        byte[] stat = new byte[13];
        stat[0] = (byte) (ImeSettings.ziciFreq ? 1 : 0);
        stat[1] = (byte) (ImeSettings.ziciFreqCache ? 1 : 0);
        stat[2] = (byte) (ImeSettings.gbkMode ? 1 : 0);
        stat[3] = (byte) (isFuzzy ? 1 : 0);
        stat[4] = (byte) (ImeSettings.big5 ? 1 : 0);
        stat[5] = (byte) (ImeSettings.juziEnabled ? 1 : 0);
        stat[6] = (byte) (ImeSettings.mixEnch ? 1 : 0);
        stat[7] = (byte) (ImeSettings.bhcut ? 1 : 0);
        stat[8] = ImeSettings.enSort;
        stat[9] = statIn;
        // Correction is sent as on only when the caller allows it and ImeSettings.corrected is
        // set; for example, setStatus(0, false, false) sends 0.
        stat[10] = isCorrect ? (byte) (ImeSettings.corrected ? 1 : 0) : 0;
        stat[11] = ImeSettings.cpIndex;
        stat[12] = ImeSettings.wbpyEnabled ? (byte) 1 : 0;
        synchronized (AppState.engine) {
            PlSetStat(stat);
        }
    }

    /**
     * Initialize plum engine.
     *
     * @param context
     *            application context.
     */
    public final void initEngine(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (Exception ex) {
        }

        synchronized (AppState.engine) {
            // FileUtil.initNames and initKeys must be filled before this call. They are cleared
            // right after, so a second initEngine would hit a null array. pInfo may be null if the
            // signature lookup failed.
            PlInit(FileUtil.initNames.length, FileUtil.initNames,
                    FileUtil.initKeys, pInfo);
        }
        FileUtil.initNames = null;
        FileUtil.initKeys = null;
        CompositionEngine.loadDictionary();
        AppState.isCompact = false;
        // The usage flag is set before the seeding work, so this block runs at most once even if a
        // later step throws.
        if (!AppState.usageStore.isFlagSet(1775)) {
            AppState.usageStore.setFlag(1775, true);
            ImeSettings.cpIndex = 3;
            setStatus((byte) 0, false, false);
            String[] pairs = FileUtil.loadStringArray(context, "cp");
            // Seeding happens only when the engine already reports phrase groups. The "cp" strings
            // are read in pairs, a source word followed by its new phrase.
            if (AppState.engine.PlPhraseGPGetCount() > 0) {
                AppState.engine.setStatus((byte) 0, false, false);
                for (int i = 0; i < pairs.length; i += 2) {
                    AppState.engine.editPhrase(0, 1, pairs[i],
                            pairs[i + 1], 0,
                            (byte) 1);
                }
            }
        }
    }

    /**
     * 编码Buffer，可返回重新编码后的结果
     *
     * @param data 原数据
     */
    public final byte[] encodeBuffer(byte data[]) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buf = null;
        try {
            int len = data.length;
            // The header holds the data length in four little-endian bytes; for example, 300 bytes
            // gives 2C 01 00 00.
            buffer.write(len & 0xff);
            buffer.write(len >> 8 & 0xff);
            buffer.write(len >> 16 & 0xff);
            buffer.write(len >> 24 & 0xff);

            Random random = new Random();
            for (int i = 0; i < 16; i++) {
                // write(int) keeps only the low eight bits, so this adds 16 random bytes after the
                // header.
                buffer.write(random.nextInt());
            }
            buffer.write(data);
            for (int i = 0; i < 7; i++) {
                buffer.write(0);
            }
            // For 10 data bytes the array holds 37 bytes: 4 for the length, 16 random, 10 of data
            // and 7 zeros. The array passed to PlEncoder is the one returned, and any exception,
            // including one from null data, yields null.
            buf = buffer.toByteArray();
            PlEncoder(buf, true);
         } catch (Exception e) {
            buf = null;
        }
        return buf;
    }

    /**
     * 编码Buffer，可返回重新编码后的结果
     *
     * @param data 原数据
     */
    public final byte[] encodeRsaBuffer(byte data[]) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] key = null;
        try {
            int len = data.length;
            buffer.write(len & 0xff);
            buffer.write(len >> 8 & 0xff);
            buffer.write(len >> 16 & 0xff);
            buffer.write(len >> 24 & 0xff);
            for (int i = 0; i < 4 * 7; i++) {
                buffer.write(0);
            }
            buffer.write(data);
            // The padding brings the total to what PlRsaGetBufferNeed reports. For example, with a
            // need of 128 and 20 data bytes, the 52 bytes so far are followed by 128 - 20 - 32 =
            // 76 zeros. A negative result adds no padding.
            len = PlRsaGetBufferNeed(len) - len - 4 * 8;
            for (int i = 0; i < len; i++) {
                buffer.write(0);
            }
            key = buffer.toByteArray();
            PlRsaEncoder(key);
         } catch (Exception e) {
            key = null;
        }
        return key;
    }

    public final int getCellInnerVersion() {
        int ver = 0;
        // The engine fills slots allocated by the caller, so 256 empty CellInfo objects are made,
        // and count tells how many of them were filled.
        CellInfo[] info = new CellInfo[256];
        for (short i = 0; i < 256; i++) {
            info[i] = new CellInfo();
        }
        int count;
        synchronized (AppState.engine) {
            count = PlCellGetinfo(info);
        }
        for (short i = 0; i < count; i++) {
            // Returns the inner version of the cell whose server GUID is 1000, or 0 when no such
            // cell was reported.
            if (info[i].server_guid == 1000) {
                ver = info[i].inner_ver;
                break;
            }
        }
        return ver;
    }

    /**
     *
     * @return 1 if success, 0 otherwise
     */
    public final byte createSymFiles() {
        String[] files = new String[3];
        // symbolFiles must already be loaded by ResourceStrings.loadStrings, and each of entries
        // 9, 14 and 13 is joined to the data directory.
        files[0] = AppState.dataDir + ResourceStrings.symbolFiles[9];
        files[1] = AppState.dataDir + ResourceStrings.symbolFiles[14];
        files[2] = AppState.dataDir + ResourceStrings.symbolFiles[13];
        synchronized(AppState.engine) {
            return PlSymCreateFile(files) ? (byte) 1 : 0;
        }
    }
}
