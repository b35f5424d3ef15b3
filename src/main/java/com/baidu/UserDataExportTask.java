/*
 * Has the engine export user data from two dataDir files into a cache file, then imports that file
 * back with mode 1. Both steps run under the engine lock with isBusy set. Afterwards the cache
 * file and every altLabels file are deleted.
 */
package com.baidu;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

/**
 * To export user data
 */
public final class UserDataExportTask extends BackgroundTask {

  public UserDataExportTask() {
    super(null, (byte) 0);
  }

  @Override
  protected final void execute() {
    String tmp = AppState.dataDir + ResourceStrings.altLabels[1];
    String hist = AppState.dataDir + ResourceStrings.altLabels[0];
    String h5 = AppState.cacheDir + ResourceStrings.mainLabels[4];

    synchronized (AppState.engine) {
      AppState.isBusy = true;
      AppState.engine.PlCH3Export(h5, hist, tmp);
      AppState.engine.PlImportCK(h5, 1);
      AppState.isBusy = false;
    }
    FileUtil.deleteFile(h5);
    for (int i = 0, count = ResourceStrings.altLabels.length; i < count; i++)
      FileUtil.deleteFile(AppState.dataDir + ResourceStrings.altLabels[i]);
    // execute reads altLabels, so it must be set again before another run.
    ResourceStrings.altLabels = null;
  }

}
