/*
 * Routes messages for a LocationClient by msg.arg1, not msg.what. A value of 1 forwards the
 * client's last result to its listeners, 2 sends the string "InternetException", and other values
 * are ignored.
 */
package com.baidu;

import android.os.Handler;
import android.os.Message;

class NetHandler extends Handler {
    final LocationClient owner;
    
    NetHandler(LocationClient locationClient) {
        super();
        owner = locationClient;
    }
    
    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        switch (msg.arg1) {
            case 1: {/* 通知最近一次的结果 */
                owner.notifyListeners(owner.lastResult);
                break;
            }
            case 2: {/* 网络异常 */
                owner.notifyListeners("InternetException");
                break;
            }
            default: {
                break;
            }
        }
    }
}
