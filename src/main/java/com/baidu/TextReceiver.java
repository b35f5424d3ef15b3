/*
 * Passes a received address to its LocationClient: null or lastCity notifies listeners with null,
 * and any other address starts runTask.
 */
package com.baidu;

class TextReceiver implements ReceiveCallback {
  final LocationClient owner;

  TextReceiver(LocationClient m) {
    owner = m;
  }

  @Override
  public void onReceive(String addr) {
    if (addr == null || addr.equals(owner.lastCity)){
      owner.notifyListeners(null);
    }else{
      owner.runTask(addr);
    }
  }
}
