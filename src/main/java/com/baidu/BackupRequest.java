package com.baidu;

import com.baidu.input.pub.AppState;

/**
 * Exports the user words of one type (1 or 2) into a backup file and reports the count the
 * engine wrote as toUI(type, count); 0 or less means nothing was backed up.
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
    callback.toUI(taskType, count);
  }
}
