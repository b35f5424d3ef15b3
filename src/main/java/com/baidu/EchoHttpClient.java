package com.baidu;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The app's HTTP client, going through the proxy its ClientConfig names.
 */
public class EchoHttpClient extends DefaultHttpClient {
    public EchoHttpClient(Context context, ClientConfig config) {
        super(config);
    }

    public void release() {
        getConnectionManager().shutdown();
    }
}
