/*
 * Callback by which a task reports its type and status to the UI.
 */
package com.baidu;

public interface UiCallback {
  void toUI(int type, int status);
}
