package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud query's transports, chosen by connection and proxy, and the checks on its replies. */
@RunWith(RobolectricTestRunner.class)
public class CloudPinyinRequestTest {
    private final List<String[]> replies = new ArrayList<>();
    private final CloudPinyinRequest request = new CloudPinyinRequest((type, parts) -> {
        synchronized (replies) {
            replies.add(parts);
        }
    });

    @Before
    public void setUp() throws Exception {
        server.LocalServer.start();
        Context context = CoreStartTest.start();
        DeviceInfo.buildUserAgent(context);
        NetworkTask.initContext(context);
    }

    private String[] ask(String pinyin) throws InterruptedException {
        replies.clear();
        request.startQuery(pinyin);
        long end = System.currentTimeMillis() + 8000;
        while (replies.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void queryGoesByUdpOnWifiAndByHttpThroughAProxy() throws Exception {
        // Wi-Fi: UDP to tab_labels[25]:4040
        AppState.networkType = 3;
        assertArrayEquals(new String[] {"T", "wohekafei", "我喝咖啡"}, ask("wohekafei"));
        // mobile data with a proxy: HTTP to tab_labels[24], through the proxy
        AppState.networkType = 2;
        AppState.proxyHost = "127.0.0.1";
        AppState.proxyPort = server.LocalServer.PORT;
        assertArrayEquals(new String[] {"T", "wo,he", "我喝"}, ask("wo,he"));
        // the cloud spells only "wohe" of it: the count it answers (4) is not the query's (6)
        assertNull(ask("woheqq"));
    }

    @Test
    public void repliesFailTheirChecks() throws Exception {
        AppState.networkType = 3;
        ask("he");
        // no closing quote
        replies.clear();
        request.dispatchResult("[\"\\u6211,4]".getBytes(StandardCharsets.UTF_8));
        assertNull(replies.get(0));
        // a datagram whose header claims more payload than came is dropped unanswered
        replies.clear();
        byte[] packet = new byte[16];
        packet[11] = 9;
        request.onUdpReply(packet);
        assertEquals(0, replies.size());
        // the payload is XOR 0xAD and \\u escapes are read
        byte[] payload = "[\"\\u559d\",2]".getBytes(StandardCharsets.UTF_8);
        packet = new byte[12 + payload.length];
        packet[11] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            packet[12 + i] = (byte) (payload[i] ^ 0xAD);
        }
        request.onUdpReply(packet);
        assertArrayEquals(new String[] {"T", "he", "喝"}, replies.get(0));
    }
}
