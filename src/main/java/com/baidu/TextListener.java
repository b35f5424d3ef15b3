/*
 * Collects address results for a LocationClient. Each address is added to the owner's pending list
 * while the location engine is active and the list holds fewer than 30 entries. In background scan
 * mode, every registered listener is also told via onLocationChanged.
 */
package com.baidu;

import java.util.ArrayList;

class TextListener implements ResultListener {
    final LocationClient owner;
    
    TextListener(LocationClient locationClient) {
        owner = locationClient;    
    }
    
    @Override
    public void onResult(String addr) {
        // 记录结果到缓存（最多30条）
        if (owner.locationEngine.isActive() && owner.pending != null
                            && owner.pending.size() < 30) {
            owner.pending.add(addr);
        }
        if (owner.requestMode == ScanMode.Background) {
            if (owner.listeners != null && owner.listeners.size() > 0) {
                for (LocationListener2 listener : (ArrayList<LocationListener2>) owner.listeners) {
                    listener.onLocationChanged();
                }
            }
        }
    }
}
