/*
 * Callback by which a task hands the UI a result type and file names.
 */
package com.baidu;

public interface ListUiCallback {
  void toUI(int type, String[] files);
}
