/*
 * Builds the contact word list inside the input engine and writes a sorted key file, all in one
 * background pass. execute reads every contact from ContactIndex and keeps only names made purely
 * of Latin letters or purely of non-ASCII characters. It hands the filtered names to the engine as
 * English words, pinyin entries or contact records. Each name stored as a record is also packed
 * into a 16-byte key by packEntry; sortEntries orders those keys, and they are written to a
 * private file. All engine work happens under the engine's lock with AppState.isBusy set. cancel
 * only sets a flag that is checked between contacts.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ContactIndex;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.StringSetHolder;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

// 一次完成联系人词表的构造和索引文件的写入
final public class CacheBuildTask extends BackgroundTask {
    private Context context;
    private String cachePath;
    
    /**
     * Source of all contacts; it is cleared once the engine records have been created.
     */
    private ContactIndex dataStore;
    /**
     * Holds 16 bytes per key. It is sized from the contact count, and each contact packs at most
     * one key, so it cannot overflow.
     */
    private byte[] packedKeys;
    
    /**
     * Number of keys packed so far; times 16, it is also the byte offset of the next free key.
     */
    private int entryCount;
    /**
     * Checked before each contact in execute and again before the callback.
     */
    private boolean cancelled = false;
    
    public CacheBuildTask(UiCallback callback, byte taskType,
        Context context) {
        super(callback, taskType);
        this.context = context;
        dataStore = ContactIndex.getInstance(context);
        // The cache path is the app's files directory plus the seventh-indexed entry of
        // ResourceStrings.symbolFiles.
        cachePath = context.getFilesDir().getAbsolutePath() + "/"
            + ResourceStrings.symbolFiles[7];
    }
    
    // 把名称的前8个字符按每字符2字节写入一条16字节的索引键
    private final void packEntry(String name) {
        // Writes each char big-endian into the key at entryCount*16. For example, a third entry
        // "Li" starts at byte 32 as 0x00,'L',0x00,'i'. Unwritten bytes stay zero because the array
        // is new, so a shorter name sorts before a longer one with the same prefix. Characters
        // past the eighth are dropped.
        int len = name.length();
        int packOffset = entryCount << 4;
        for (int i = 0; i < 8 && i < len; i++) {
            char ch = name.charAt(i);
            packedKeys[packOffset++] = (byte)(ch >> 8);
            packedKeys[packOffset++] = (byte)ch;
        }
        entryCount++;
    }
    
    private final String[] buildTags(String name, HashSet[] phoneSets) {
        // Returns null if every set is null, empty or starts with "". Otherwise slot 0 becomes the
        // first value plus "~~" and the name, and empty slots become "~~". Example: sets {null,
        // {"123"}} with name "Bob" give ["~~Bob", "123", "~~", "~~", "~~", "~~"]. HashSet order is
        // unspecified, so with several values the one taken is arbitrary.
        String[] groupInfo = new String[6];
        HashSet line;
        String value;
        boolean canBuild = true;
        for (int i = 0; i < phoneSets.length; i++) {
            line = phoneSets[i];
            value = null;
            if (line != null) {
                Iterator items = line.iterator();
                if (items.hasNext()) {
                    value = (String)items.next();
                }
            }
            if (value == null || value.equals("")) {
                continue;
            }
            groupInfo[i] = value; 
            canBuild = false;
        }
        // 每个集合只取第一个值；全部为空时不生成记录
        if (canBuild) {
            return null;
        } else {
            // Slot 0 can still be null here when only later sets had values, so it starts from an
            // empty string before the name is appended.
            if (groupInfo[0] == null) {
                groupInfo[0] = "";
            }
            groupInfo[0] += ("~~" + name);/* 把名字接在第一项后面 */
            for (int i = 1; i < groupInfo.length; i++) {/* 空项填入分隔符 */
                if (groupInfo[i] == null || groupInfo[i].equals("")) {
                    groupInfo[i] = "~~";
                }
            }
        }
        return groupInfo;
    }
    
    // 按16字节的索引键做冒泡排序
    private final void sortEntries() {
        // Bubble sort over whole 16-byte keys. Each pass walks from the end and moves the smallest
        // remaining key down to index pass-1. Sorting stops early after a pass with no swaps.
        for (int pass = 1; pass < entryCount; pass++) {
            boolean done = true;
            for (int j = entryCount - 1; j >= pass; j--) {
                int other = j << 4;
                int current = other - 16;
                boolean needSwap = false;
                for (int k = 0; k < 16; k++) {
                    // Bytes are compared unsigned. Keys hold big-endian chars, so this byte order
                    // equals char order, for example 0x4E2D sorts after 0x0041.
                    int leftIndex = packedKeys[current + k] & 0xff;
                    int rightIndex = packedKeys[other + k] & 0xff;
                    if (leftIndex > rightIndex) {
                        needSwap = true;
                        break;
                    }
                    if (leftIndex < rightIndex) {
                        break;
                    }
                }
                if (needSwap) {
                    done = false;
                    for (int k = 0; k < 16; k++) {
                        byte tmp = packedKeys[current];
                        packedKeys[current] = packedKeys[other];
                        packedKeys[other] = tmp;
                        current++;
                        other++;
                    }
                }
            }
            if (done) {
                break;
            }
        }
    }
    
    @Override
    protected final void execute() {
        // The engine is given an empty column list when the build begins.
        String[] columns = ContactIndex.EMPTY_STRINGS;
        HashMap lists = dataStore.getAll();
        ImeSettings.big5 = false;
        
        int total = 0;
        int size = 0;
        boolean made = false;
        boolean nonASCII = false;
        StringBuilder buffer = null;
        String name = null;
        String[] group = null;
        // Holding the engine's lock keeps other users of AppState.engine from interleaving with
        // the begin/add/end sequence and the later close and refresh.
        synchronized (AppState.engine) {
            AppState.isBusy = true;
            AppState.engine.PlCtBeginCreate(cachePath, columns,
                columns.length, lists.size());
            packedKeys = new byte[lists.size() << 4];
            entryCount = 0;
            Iterator iter = lists.entrySet().iterator();
            while (iter.hasNext() && !cancelled) {
                Map.Entry record = (Map.Entry)iter.next();
                StringSetHolder info = (StringSetHolder)record.getValue();
                name = info.getName();
                if (name == null) {
                    continue;
                }
                made = false;
                size = name.length();
                nonASCII = false;
                // 名字只含英文字母或只含非ASCII字符时才处理
                for (short offset = 0; offset < size; offset++) {
                    char key = name.charAt(offset);
                    if ((key >= 'A' && key <= 'Z') || (key >= 'a' && key <= 'z')) {
                        made = true;
                    } else if (key < 0 || key >= 128) {
                        nonASCII = true;
                    }
                    if (made && nonASCII) {
                        nonASCII = made = false;
                        break;
                    }
                }
                if (!made && !nonASCII) {
                    continue;
                }
                // Keeps only the class of characters that was detected; Latin names also keep
                // spaces. For example "Ann-Lee" becomes "AnnLee" and "张-三" becomes "张三".
                buffer = new StringBuilder();
                for (short k = 0; k < size; k++) {
                    char ch = name.charAt(k);
                    if (made) {
                        if ((ch >= 'A' && ch <= 'Z')
                            || (ch >= 'a' && ch <= 'z') || ch == ' ') {
                            buffer.append(ch);
                        }
                    } else if (nonASCII) {
                        if (ch < 0 || ch >= 128) {
                            buffer.append(ch);
                        }
                    }
                }
                name = buffer.toString();
                if (made) {
                    // Latin names longer than 8 are only added as English words and never get a
                    // record or key. A one-letter name gets no word but can still get a record.
                    // total counts every Latin name that reaches this point.
                    if (name.length() > 8) {
                        AppState.engine.PlEnPull(name, 1);/* 添加英文单词到词库 */
                    } else {
                        if(name.length() > 1) {/* 只处理长度大于1的名字 */
                            AppState.engine.PlEnPull(name, 1);/* 添加英文单词到词库 */
                        }
                        group = buildTags(info.getName(), info.getSets());
                        if (group != null) {
                            packEntry(name);
                            AppState.engine.PlCtAddRecord(name, group,
                                group.length);/* 添加联系人到词库 */
                        }
                    }
                    total++;
                } else if (nonASCII) {
                    // Non-ASCII names longer than 8 are dropped and not counted. Names without any
                    // phone values go in through PlPyAdd, and the rest become records with keys.
                    if (name.length() <= 8) { // 只处理长度不超过8的名字
                        group = buildTags(info.getName(), info.getSets());
                        if (group == null) {
                            AppState.engine.PlPyAdd(name,
                                name.length());
                        } else {
                            packEntry(name);
                            AppState.engine.PlCtAddRecord(name, group,
                                group.length);/* 添加联系人到词库 */
                        }
                        total++;
                    }
                }
            }
            // Contacts are discarded before the engine build is finished, so a later run must
            // reload them from their source.
            dataStore.clear();
            AppState.engine.PlCtEndCreate();
            // 给联系人排个序
            sortEntries();
            // 把排好序的索引键写入文件
            try {
                // Only entryCount*16 bytes are written. With no keys, any old file is deleted
                // instead. Any exception is ignored, and the engine is still closed and refreshed.
                if (entryCount > 0) {
                    FileOutputStream groupFile = context.openFileOutput(
                        ResourceStrings.mainLabels[28], Context.MODE_PRIVATE);
                    groupFile.write(packedKeys, 0, entryCount << 4);
                    groupFile.close();
                    packedKeys = null;
                } else {
                    context.deleteFile(ResourceStrings.mainLabels[28]);
                }
            } catch (Exception e) {
            }
            // The engine is closed and set up again through AppState.refreshEngine before isBusy
            // is cleared, still under the lock.
            AppState.engine.closeEngine();
            AppState.refreshEngine(context);
            AppState.isBusy = false;
        }
        lists.clear();
        // A cancelled run still ends the engine build, writes the partial keys and refreshes the
        // engine; only this callback with the count is skipped.
        if (!cancelled && callback != null) {
            // 回调
            callback.toUI(taskType, total);
        }
    }
    
    public final void cancel() {
        // Takes effect at the next contact check in execute; the contact in progress is finished
        // first.
        cancelled = true;
    }
}
