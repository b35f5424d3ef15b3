package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.input.pub.CoreStartTest;
import com.baidu.padinput.MultiMediaActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The upload server's reply: a short URL, a failure, or an account error for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MultiMediaUploadTaskTest {
    @Test
    public void repliesGiveTheShortUrlOrAFailure() throws Exception {
        CoreStartTest.start();
        List<String[]> told = new ArrayList<>();
        List<Message> handled = new ArrayList<>();
        MultiMediaActivity host = Robolectric.buildActivity(MultiMediaActivity.class).get();
        host.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                handled.add(Message.obtain(message));
            }
        };
        MultiMediaUploadTask task = new MultiMediaUploadTask((type, result) -> told.add(result), host, (byte) 17, "x", false);
        assertTrue(task.url.endsWith("/mmi?mmt=3"));
        String[] replies = {"{\"error\":\"0\",\"dwz\":\"http://s/1\"}", "{\"error\":\"0\",\"info\":\"\"}", "{}", "not json at all"};
        for (String reply : replies) {
            task.dispatchResult(reply.getBytes(StandardCharsets.UTF_8));
        }
        assertArrayEquals(new String[] {"true", "http://s/1"}, told.get(0));
        for (int i = 1; i < replies.length; i++) {
            assertEquals("false", told.get(i)[0]);
        }
        // a file too short for the check key is not sent
        MultiMediaUploadTask tiny = new MultiMediaUploadTask(null, host, (byte) 16, new byte[15]);
        assertNull(tiny.buildPostData());
        // a signed-in user's error goes to the screen's handler, not the view
        MultiMediaActivity.withBaiduUSS = true;
        try {
            task.dispatchResult("{\"error\":\"2\",\"info\":\"sign in again\",\"dwz\":\"\"}".getBytes(StandardCharsets.UTF_8));
            ShadowLooper.idleMainLooper();
        } finally {
            MultiMediaActivity.withBaiduUSS = false;
        }
        assertEquals(replies.length, told.size());
        assertEquals(2, handled.get(0).what);
        assertEquals(2, handled.get(0).arg1);
        assertEquals("sign in again", handled.get(0).obj);
    }
}
