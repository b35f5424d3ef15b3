package com.baidu;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The usage upload: what it sent is cleared only once the server took it. */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    @Test
    public void theCountersStayUntilTheServerTakesThem() {
        Context context = CoreStartTest.start();
        AppState.usageStore.setByte(0x150, 7);
        LogUploader upload = new LogUploader(context);
        upload.dispatchResult("false".getBytes());
        assertEquals(7, AppState.usageStore.getByte(0x150));
        upload.dispatchResult("true".getBytes());
        assertEquals(0, AppState.usageStore.getByte(0x150));
    }
}
