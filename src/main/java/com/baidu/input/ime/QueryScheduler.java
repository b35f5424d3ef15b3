/*
 * Debounces cloud pinyin lookups for the composing text and applies the reply to the shared
 * composing state in AppState. query stores the text and marks composingText as pending. Unless a
 * timer is already running or sendUdp returns true, it also starts a 300 ms timer. run sends the
 * request only when the text stayed the same across one tick, and otherwise arms the timer again.
 * toUI takes the reply, drops it when it repeats a local candidate, and otherwise stores it as
 * composingText before refreshing the host's candidates.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.os.Handler;

import com.baidu.CloudPinyinRequest;
import com.baidu.ListUiCallback;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.AppState;

public final class QueryScheduler implements ListUiCallback, Runnable {
    private String pendingText;
    private boolean needsQuery;
    private boolean scheduled;
    private CloudPinyinRequest requester;
    private KeyHandler host;
    private Handler handler;
    private String[] choices;
    public boolean busy;
    private String lastText;

    public QueryScheduler( Context context, KeyHandler keyHandler) {
        handler = new Handler();
        host = keyHandler;
        needsQuery = false;
        scheduled = false;
        requester = new CloudPinyinRequest(this);
    }

    /**
     * Type 1 needs a code of at least 3 and type 2 at least 1; any other type passes.
     */
    public static final boolean isAllowed(int type,  int code) {
        boolean valid = false;
        switch (type) {
            case 1:
                valid = code >= 3;
                break;
            case 2:
                valid = code >= 1;
                break;
            default:
                valid = true;
        }
        return valid;
    }

    public final void query(String text,  String[] values) {
        pendingText = text;
        // Null text drops any pending query and resets composingCount to 0.
        if (pendingText == null) {
            needsQuery = false;
            lastText = null;
            AppState.composingCount = 0;
            return;
        }

        // Any change in length, or a different text of the same length, asks for a query;
        // identical text returns early and changes nothing.
        if (lastText == null)
            needsQuery = true;
        else if (lastText.length() != pendingText.length())
            needsQuery = true;
        else if (pendingText.equals(lastText))
            return;
        else
            needsQuery = true;

        AppState.composingCount = 1;
        choices = values;
        busy = false;
        if (null == AppState.composingText)
            AppState.composingText = new CoreString();
        // composingText is reset with set(null, 100) and index -11 while the lookup is pending; a
        // matching reply later sets type 101 with the same index.
        AppState.composingText.set(null, 100);
        AppState.composingText.index = -11;

        // 延迟300毫秒，输入停顿后才发起查询
        if (!scheduled) {
            // The timer is armed only when sendUdp returns false, and lastText keeps a copy of the
            // text so run can tell whether it changed.
            if (!requester.sendUdp()) {
                lastText = pendingText;
                scheduled = true;
                handler.postDelayed(this, 300L);
            }
        }
    }

    /**
     * Clearing needsQuery makes any timer that is already posted return without sending.
     */
    public final void cancel() {
        needsQuery = false;
        pendingText = null;
        lastText = null;
        if (requester != null)
            requester.resetPending();
    }

    @Override
    public final void run() {
        scheduled = false;
        if (!needsQuery)
            return;
        // If the text is unchanged since the last tick (for example "ni" typed and then a 300 ms
        // pause), the request is sent; if it changed, the timer runs another 300 ms.
        if (lastText != null && lastText.equals(pendingText)) {
            needsQuery = false;
            requester.startQuery(lastText);
        } else {
            lastText = pendingText;
            scheduled = true;
            handler.postDelayed(this, 300L);
        }
    }

    public static final boolean triggerPreset( Context context,  int type) {
        // Rejects type 0 and types above 40, then needs a network; with yunInputMode 1 only
        // network type 3 is accepted, and type 1 also sets up the proxy and app-type detection.
        if (type == 0 || type > 40)
            return false;

        if (type == 1)
            DeviceInfo.initProxy(context);
        if (AppState.networkType == 0)
            return false;
        if (ImeSettings.yunInputMode == 1 && AppState.networkType != 3)
            return false;
        if (type == 1)
            DeviceInfo.detectAppType(context);

        return true;
    }

    @Override
    public final void toUI( int type,  String[] parts) {
        boolean traditional = true;
        requester.resetPending();
        busy = false;
        if (pendingText == null)
            return;
        if (parts == null) {
            AppState.composingCount = 0;
        }  else if (parts.length == 3 && parts[0].equals("T")) {
            // The reply counts only when it answers the current text; parts[2] is compared with
            // the local choices up to the first null.
            if (pendingText != null && parts[1].equals( pendingText)) {
                int count = choices.length;
                for (int index = 0; index < count; index++) {
                    if (choices[index] == null)
                        break;
                    else if (parts[2].equals(choices[index])) {
                        AppState.composingCount = 0;
                        break;
                    }
                } // end for

                if (AppState.composingCount != 0) {
                    if (AppState.composingText == null)
                        AppState.composingText = new CoreString();
                    AppState.composingText.value = parts[2];
                    AppState.composingText.type = 101;
                    AppState.composingText.index = -11;
                    busy = true;
                    // A composingCount above 10 becomes 18. Any other nonzero state becomes 2.
                    if (AppState.composingCount > 10) {
                        traditional = false;
                        AppState.composingCount = 18;
                    } else {
                        traditional = false;
                        AppState.composingCount = 2;
                    }
                } else {
                    traditional = false;
                }
            }
        }

        // traditional stays true for a null, malformed or stale reply; then, if needsQuery is
        // still set, the current text is requested again instead of refreshing the candidates.
        if (!traditional || !needsQuery) {
            host.refreshCandidates();
            DeviceInfo.recordDailyUse(host.service);
        } else {
            needsQuery = false;
            lastText = pendingText;
            requester.startQuery(lastText);
        }
    }
}
