package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.DeviceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The word sync: the user words go up, the server merges them with what it has, both come back. */
@RunWith(RobolectricTestRunner.class)
public class SkinUploadTest {
    @Test
    public void userWordsAreMergedOnTheServerAndImported() throws Exception {
        server.LocalServer.start();
        Context context = CoreStartTest.start();
        DeviceInfo.buildUserAgent(context);
        NetworkTask.initContext(context);
        AppState.initEngine(context);
        File synced = new File(server.LocalServer.root, "sync/77.txt");
        synced.getParentFile().mkdirs();
        // a word synced from another device
        Files.write(synced.toPath(), "kafei\t咖啡\t3\tpy\r\n".getBytes(StandardCharsets.UTF_8));
        AppState.engine.PlPyAdd("我喝", 2);
        // the words go up only while the user-experience program (flag 2060) is off
        AppState.usageStore.setFlag(2060, false);

        String[][] reply = new String[1][];
        new SkinUpload((type, parts) -> reply[0] = parts, 5, 77, true).run();

        assertArrayEquals(new String[] {"true"}, reply[0]);
        String merged = new String(Files.readAllBytes(synced.toPath()), StandardCharsets.UTF_8);
        assertTrue(merged.contains("咖啡") && merged.contains("我喝"));
        // the merged list came back into the engine
        AppState.engine.exportCk(AppState.cacheDir + "check", (byte) 1);
        assertTrue(new String(Files.readAllBytes(new File(AppState.cacheDir + "check").toPath()),
                StandardCharsets.UTF_16LE).contains("咖啡"));
    }
}
