package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

public final class FileConvertTask extends BackgroundTask {
  private String filePath; // file which should be converted
  private boolean deleteSource; // if we need to delete file after convercion

  public FileConvertTask(UiCallback callback, byte type,
      String filePath, boolean deleteSource) {
    super(callback, type);
    this.filePath = filePath;
    this.deleteSource = deleteSource;
  }

  @Override
  protected final void execute() {
    byte[] d = FileUtil.readFile(filePath, false);
    // 2 means every byte after the third is ASCII, and 1 means one has the high bit set. A file
    // that is missing or shorter than 4 bytes reports 0 instead.
    int result = 2;
    if (d != null && d.length >= 4) {
      // check whether the data after the first three bytes is plain ASCII
      int dl = d.length;
      int idx = 3;
      while (idx < dl) {
        if ((d[idx] & 0x80) != 0) {
          result = 1;
          break;
        }
        idx++;
      }
      // UTF-16LE with byte order mark: keep the low byte of each character
      if (result == 2 && d[0] == (byte) 0xff && d[1] == (byte) 0xfe) {
        // Rewrites the file in place as the low byte of each UTF-16LE char after the byte order
        // mark. A 10-byte file writes d[2], d[4], d[6], d[8].
        idx = (d.length >> 1);
        int v = 2;
        try {
          File g = new File(filePath);
          if (g.exists())
            g.delete();
          FileOutputStream fos = new FileOutputStream(g);
          for (int i = 0; i < idx - 1; i++, v += 2) {
            fos.write(d[v]);
          }

          fos.close();
        } catch (Exception e) {
        }
      }
      // Runs even if the rewrite failed, because exceptions there are ignored.
      result = AppState.engine.importCk(filePath, result);
      // we should delete source file here
      if (deleteSource)
        FileUtil.deleteFile(filePath);
      callback.toUI(taskType, result);
      return;
    }
    // file is missing or too short
    callback.toUI(taskType, 0);
  }
}
