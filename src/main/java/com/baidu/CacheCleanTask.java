/*
 * Closes the shared engine, deletes a set of app-private files chosen by mode, then reloads the
 * engine and the saved word data and reports status 0 to the callback. The close, the deletes and
 * the reload all run while holding the AppState.engine monitor, so other code that locks on the
 * engine waits until the files and the engine agree again.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

/**
 * Clean the cache and removes engine files from mobile
 */
public final class CacheCleanTask extends BackgroundTask {
  private Context context;
  private int mode;

  public CacheCleanTask(UiCallback callback, Context context,
      int mode) {
    // Task type 0 is passed to BackgroundTask.
    super(callback, (byte) 0);
    this.context = context;
    this.mode = mode;
  }

  @Override
  protected final void execute() {
    synchronized (AppState.engine) {
      AppState.engine.closeEngine();
      // Modes 1, 3 and 4 have their own file sets; any other value, including 0 and 2, deletes
      // entries 10 and 11.
      switch (mode) {
        case 1:// remove engine files
          // Entries 0 to 7 except 4, so seven files.
          for (byte i = 0; i <= 7; ++i) {
            if (i == 4)
              continue;
            context.deleteFile(ResourceStrings.symbolFiles[i]);
          }
          context.deleteFile(ResourceStrings.mainLabels[28]);
          context.deleteFile(ResourceStrings.symbolFiles[16]);
          context.deleteFile(ResourceStrings.symbolFiles[17]);
          context.deleteFile(ResourceStrings.symbolFiles[15]);
          context.deleteFile(ResourceStrings.symbolFiles[18]);
          context.deleteFile(ResourceStrings.symbolFiles[19]);
          context.deleteFile(ResourceStrings.symbolFiles[20]);
          context.deleteFile(ResourceStrings.symbolFiles[21]);
          break;
        case 3:
          context.deleteFile(ResourceStrings.symbolFiles[15]);
          context.deleteFile(ResourceStrings.symbolFiles[9]);
          context.deleteFile(ResourceStrings.symbolFiles[14]);
          context.deleteFile(ResourceStrings.symbolFiles[13]);
          break;
        case 4:
          context.deleteFile(ResourceStrings.symbolFiles[8]);
          break;
        default:
          context.deleteFile(ResourceStrings.symbolFiles[10]);
          context.deleteFile(ResourceStrings.symbolFiles[11]);
          break;
      }

      // Refresh runs after the deletes, so the engine starts from the files that remain;
      // recentWords is reloaded only when present.
      AppState.refreshEngine(context);
      if (AppState.recentWords != null)
        AppState.recentWords.load();
      AppState.usageStore.save(true);
    }
    // Called after the lock is released; callback must not be null.
    callback.toUI(0, 0);
  }
}
