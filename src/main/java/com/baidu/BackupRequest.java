package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;

import java.nio.charset.StandardCharsets;

/**
 * Exports the user words of one type (1 or 2) into a backup file and reports the count the
 * engine wrote as toUI(type, count); 0 or less means nothing was backed up. The engine writes
 * UTF-16LE; the file is kept as UTF-8 after its byte order mark, which FileConvertTask reads back
 * whole (it keeps only the low bytes of a UTF-16LE file whose bytes are all below 0x80).
 */
public final class BackupRequest extends BackgroundTask {
  private String filePath; // backup file to write

  public BackupRequest(UiCallback callback, byte type, String filePath) {
    super(callback, type);
    this.filePath = filePath;
  }

  @Override
  protected final void execute() {
    int count = AppState.engine.exportCk(filePath, (byte) taskType);
    byte[] d = FileUtil.readFile(filePath, false);
    if (d != null && d.length >= 2)
      FileUtil.writeFile(filePath, ("\uFEFF" + new String(d, 2, d.length - 2, StandardCharsets.UTF_16LE))
          .getBytes(StandardCharsets.UTF_8));
    callback.toUI(taskType, count);
  }
}
