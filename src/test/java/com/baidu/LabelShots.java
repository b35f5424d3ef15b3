package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.DeviceInfo;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Throwaway (labels helper): renders every shipped keyboard slot to target/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelShots {
    @Test
    public void shots() throws Exception {
        Context ctx = CoreStartTest.start();
        ConfigParser.setContext(ctx);
        shoot("port");
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        DeviceInfo.initDisplay(ctx.getResources());
        shoot("land");
    }

    private static void shoot(String o) throws Exception {
        SkinManager.releaseAll();
        for (byte i = (byte) (SkinManager.instances.length - 1); i >= 0; --i) {
            SkinManager.setInstance(i, false);
        }
        SkinManager.clearCache();
        SkinManager.recycleRenderBuffers();
        SkinManager.setInstance((byte) 0, true);
        int[] slots = {0, 11, 6, 10, 4, 8, 9};
        Bitmap[] shots = new Bitmap[slots.length + 1];
        int h = 0, w = 0;
        for (int n = 0; n < slots.length; n++) {
            if (slots[n] != 0) SkinManager.setInstance((byte) slots[n], true);
            SkinManager skin = SkinManager.instances[slots[n]];
            Bitmap b = skin.render(false, false).copy(Bitmap.Config.ARGB_8888, true);
            if (slots[n] == 0) {
                // shift (TIP1) and caps (TIP2) faces, and a pressed enter key, drawn over a copy
                Bitmap t = b.copy(Bitmap.Config.ARGB_8888, true);
                Canvas c = new Canvas(t);
                Paint p = new Paint();
                Rect r = new Rect();
                KeyPainter k20 = skin.keys[20];
                skin.extraKeys[1].bounds.set(k20.bounds);
                skin.extraKeys[1].drawKey(c, p, false, 0, r, false);
                skin.extraKeys[2].bounds.set(skin.keys[29].bounds);
                skin.extraKeys[2].drawKey(c, p, false, 0, r, false);
                skin.keys[34].drawKey(c, p, true, 0, r, false);
                skin.keys[1].drawKey(c, p, true, 0, r, false);
                shots[slots.length] = t;
            }
            shots[n] = b;
        }
        for (Bitmap b : shots) { h += b.getHeight() + 8; w = Math.max(w, b.getWidth()); }
        Bitmap all = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(all);
        c.drawColor(Color.MAGENTA);
        int y = 0;
        for (Bitmap b : shots) { c.drawBitmap(b, 0, y, null); y += b.getHeight() + 8; }
        try (FileOutputStream out = new FileOutputStream("target/labels-" + o + ".png")) {
            all.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("labels shot " + o + " heightRatio=" + AppState.heightRatio);
    }
}
