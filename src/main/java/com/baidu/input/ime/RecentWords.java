/*
 * Keeps up to 32 recently committed words in a list, with new words placed ahead of the first
 * zero-count entry. load reads the list from a data file, and record adds a word or moves it up.
 * save writes the list back after enough changes, and fillSuggestions copies words out as
 * candidates. insertPos marks the first zero-count entry, and when it falls outside the list new
 * words are appended.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.AppState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/** 最近词库（包含最近编辑过的词汇与常用词汇）*/
public class RecentWords {
  /** 词库容量*/
  private static final int SIZE = 32;
  /** 词库*/
  private ArrayList entries = new ArrayList();
  /** 第一个词频为0的词，即次常用词列表起点*/
  private int insertPos;
  /** 自上次保存后的更改次数*/
  private int pendingWrites;

  /**
   * 查找词库中是否包含此词，若包含返回对应词条及其位置
   * @param word 待查询词
   * @return word相关词条
   */
  private LookupResult find(String word) {
    // Scans the list in order with equals and returns a new LookupResult holding the index, or
    // null when the word is absent.
    int index = 0;

    for (Iterator it = entries.iterator(); it.hasNext(); index++) {
      RecentEntry entry = (RecentEntry) it.next();
      if (entry.word.equals(word)) {
        LookupResult result = new LookupResult();
        result.entry = entry;
        result.index = index;
        return result;
      }
    }
    return null;
  }

  /** 加载最近词库*/
  public final void load() {
    File file = new File(AppState.dataDir, ResourceStrings.symbolFiles[15]);
    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
    } catch (Exception e) {
      inputStream = null;
    }
    // If the file cannot be opened, the buffer wraps null, so readInt throws and the catch leaves
    // the already cleared list empty.
    DataInputStream rFile = new DataInputStream(new BufferedInputStream(null == inputStream ? null : inputStream));
    try {
      entries.clear();
      insertPos = -1;
      int len = rFile.readInt();
      // A count above 32 is capped, so only the first 32 records are read; a short file keeps the
      // entries read before the exception.
      if (len > SIZE)
        len = SIZE;
      for (int i = 0; i < len; i++) {
        RecentEntry entry = new RecentEntry();
        entry.word = rFile.readUTF();
        entry.count = rFile.readShort();
        entry.rank = rFile.readShort();
        entries.add(entry);
        // insertPos records the first zero-count entry and stays -1 when every entry has a count.
        if (insertPos < 0 && entry.count == 0)
          insertPos = i;
      }
    } catch (IOException e) {
    } finally {
      try {
        rFile.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * 增加最近又使用过的word（若word常用词库中已存在，则更改其权值
   * 若不存在加入词库）
   * @param text 加入词库的词汇
   */
  public void record(String text) {
	String word = text;
    ++pendingWrites;
    LookupResult result = find(word);
    int listSize = entries.size();
    // An insertPos at or beyond the list size or the capacity counts as none, so new words are
    // appended.
    boolean hasInsetPos = insertPos < SIZE && insertPos < listSize;
    if (!hasInsetPos)
      insertPos = -1;
    boolean noInresult = result == null;
    if (noInresult) {
      RecentEntry entry = new RecentEntry();
      entry.word = word;
      entry.count = entry.rank = 1;
      // A full list drops its last entry before the new word goes in, so the size stays at 32.
      if (listSize >= SIZE)
        entries.remove(SIZE - 1);
      if (insertPos >= 0) {
        entries.add(insertPos, entry);
        ++insertPos;
      } else
        entries.add(entry);
    } else {
      RecentEntry entry = result.entry;
      ++entry.count;
      // The top word only gains count and never moves.
      boolean resultIndIsZero = result.index == 0;
      if (resultIndIsZero)
        return;
      // An entry whose count has just reached 1 (it was 0) moves to insertPos, joining the counted
      // words, and insertPos moves past it.
      boolean removeEntry = entry.count <= 1 && insertPos >= 0;
      if (removeEntry) {
        entries.remove(entry);
        entries.add(insertPos, entry);
        ++insertPos;
      } else {
        RecentEntry entry2 = (RecentEntry) entries.get(result.index - 1);
        // Otherwise it moves up one place only when its count leads the word above by at least 2,
        // so counts 5 and 7 swap but 5 and 6 do not; its rank becomes that neighbour's rank plus
        // one.
        boolean pushEntry = entry.count - entry2.count >= 2;
        if (pushEntry) {
          entry.rank = (short) (entry2.rank + 1);
          entries.remove(entry);
          entries.add(result.index - 1, entry);
        }
      }
    }
    // Trims any overflow back to 32 entries.
    while (true) {
      int size = entries.size();
      if (size > SIZE) {
        entries.remove(size - 1);
      } else
        break;
    }
  }

  /**
   * 保存最近词库
   * @param force true忽略更改次数强制保存
   */
  public final void save(boolean force) {
    // Writes only when something changed: either forced, or after 32 records since the last save.
    if ((force || pendingWrites >= SIZE) && pendingWrites != 0) {
      pendingWrites = 0;
      File file = new File(AppState.dataDir, ResourceStrings.symbolFiles[15]);
      try {
        file.createNewFile();
      } catch (IOException e0) {
      }
      DataOutputStream wFile = null;
      try {
        wFile = new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(file), 4096));
        // The layout is an int count, then for each entry a modified-UTF-8 word and two shorts
        // (count, rank), which is what load reads.
        wFile.writeInt(entries.size());
        for (Iterator it = entries.iterator(); it.hasNext();) {
          RecentEntry entry = (RecentEntry) it.next();
          wFile.writeUTF(entry.word);
          wFile.writeShort(entry.count);
          wFile.writeShort(entry.rank);
        }
      } catch (IOException e) {
      } finally {
        try {
          if (wFile != null)
            wFile.close();
          wFile = null;
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * 从最近词库填充候选词
   * @param cres 待填充的串列表
   * @param startIndex 起始位置
   */
  public final void fillSuggestions(CoreString[] cres, int startIndex) {
    int listSize = entries.size();
    // When startIndex is at or past the end, cres is left untouched; otherwise slots past the last
    // word become null, so 5 words, startIndex 3 and a length of 4 give words 3 and 4 and then two
    // nulls.
    if (startIndex < listSize) {
      int N = cres.length;
      int end = listSize - startIndex;
      for (int i = 0; i < N; i++) {
        if (i < end) {
          cres[i] = new CoreString();
          cres[i].value = ((RecentEntry) entries.get(startIndex + i)).word;
        } else
          cres[i] = null;
      }
    }
  }

  /**
   * 返回最近词库词汇数
   * @return 最近词库词汇数
   */
  public final int size() {
    // Never reports more than 32.
    int size = entries.size();
    return size > SIZE ? SIZE : size;
  }

}
