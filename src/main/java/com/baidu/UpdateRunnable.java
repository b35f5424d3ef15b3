/*
 * Asks the location engine for the current address. The owner's task runs only when the address
 * differs from lastCity; a null address or an unchanged city instead notifies the listeners with
 * null.
 */
package com.baidu;

class UpdateRunnable implements Runnable {
    final LocationClient owner;
    
    UpdateRunnable(LocationClient locationClient) {
        owner = locationClient;
    }
    
    @Override
    public void run() {
        /* 只有地址发生变化的时候才会重新提交请求 */
        String city = null;
        city = owner.locationEngine.fetchAddress();
        if (city != null && !city.equals(owner.lastCity)) {
            owner.runTask(city);
        } else {
            // 告知城市没有变化
            owner.notifyListeners(null);
        }
    }
}
