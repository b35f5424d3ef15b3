package com.baidu.padinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command, left out of the normal test run: Robolectric is the Android host. It
 * starts the local server, builds the real ImeApplication and ImeService, starts input in an EditText, shows the keyboard,
 * sends the keys of -Dkeys as key events, prints the text that reached the field and writes the
 * keyboard's screenshot to target/start.png. With -Dactivity=Name it starts that activity instead,
 * with the extras the app itself passes, and writes its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.TABLET)
public class Start {
    /** A tablet held in landscape. */
    public static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

    @Test
    public void start() throws Exception {
        server.LocalServer.start();
        String activity = System.getProperty("activity", "");
        View view;
        if (!activity.isEmpty()) {
            Class<? extends Activity> type = Class.forName("com.baidu.padinput." + activity)
                    .asSubclass(Activity.class);
            // the screens are opened from the running keyboard (enabled, the default one) or the
            // settings, after the start-up
            ConfigActivityTest.enableKeyboard();
            Robolectric.buildService(ImeService.class).create();
            // ActivityLauncher passes this key to the screens it opens
            Intent intent = new Intent().putExtra("key", 48424);
            view = Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView();
        } else {
            view = showKeyboard(System.getProperty("keys", ""));
        }
        ShadowLooper.idleMainLooper();
        int width = 1280;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, Math.max(1, view.getMeasuredHeight()));
        Bitmap shot = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /** Starts the service in the field as Android does and shows its keyboard. */
    public static ImeService startInput(EditText field) {
        // each start is a new process, as on a device: the last one's background jobs end first,
        // no field is active yet, and the usage store is read again from this application's
        // folder, where it writes its files
        com.baidu.input.pub.CoreStartTest.awaitBackgroundJobs();
        com.baidu.input.pub.AppState.zoomLevel = 0;
        if (com.baidu.input.pub.AppState.usageStore != null) {
            com.baidu.input.pub.AppState.dataDir =
                    org.robolectric.RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/";
            com.baidu.input.pub.AppState.usageStore = new com.baidu.input.pub.UsageStore();
            // the popups made once per process, each kept with the service that made it
            for (Class<?> popup : new Class<?>[] {com.baidu.input.ime.editor.WordActionDialog.class,
                    com.baidu.input.ime.editor.KeymapChooser.class, com.baidu.input.ime.editor.KeymapChooser2.class}) {
                try {
                    java.lang.reflect.Field instance = popup.getDeclaredField("instance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        EditorInfo info = new EditorInfo();
        ImeService service = Robolectric.buildService(ImeService.class).create().get();
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        method.startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
        return service;
    }

    /** Types the keys into a field with the keyboard up and returns the keyboard. */
    static View showKeyboard(String keys) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        field.requestFocus();
        ImeService service = startInput(field);
        for (char key : keys.toCharArray()) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(key));
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
            // as on a device, a key the input method does not take goes on to the focused field
            if (!service.onKeyDown(code, down)) {
                field.dispatchKeyEvent(down);
            }
            if (!service.onKeyUp(code, up)) {
                field.dispatchKeyEvent(up);
            }
        }
        ShadowLooper.idleMainLooper();
        System.out.println("field: " + field.getText());
        return service.softKeyboardView;
    }

    /** Clicks the item with this label in the dialog shown last. */
    public static void clickItem(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }
}
