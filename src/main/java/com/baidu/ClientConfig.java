package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.BasicHttpParams;

/**
 * Client parameters: the proxy that DeviceInfo.initProxy found, if any.
 */
public class ClientConfig extends BasicHttpParams {
    public ClientConfig(Context context) {
        if (AppState.proxyHost != null && AppState.proxyPort > 0) {
            ConnRouteParams.setDefaultProxy(this, new HttpHost(AppState.proxyHost, AppState.proxyPort));
        }
    }
}
