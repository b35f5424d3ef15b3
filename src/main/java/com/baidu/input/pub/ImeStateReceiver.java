/*
 * Any broadcast it receives, whatever its action, makes the service it was given call
 * notifySaveState with true; a null service makes it do nothing.
 */
package com.baidu.input.pub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.padinput.ImeService;

public final class ImeStateReceiver extends BroadcastReceiver {
    private ImeService imeService;

    public ImeStateReceiver(ImeService imeService) {
        this.imeService = imeService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (imeService != null) {
            imeService.notifySaveState(true);
        }
    }
}
