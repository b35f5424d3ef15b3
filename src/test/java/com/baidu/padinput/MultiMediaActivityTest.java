package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.input.ime.editor.AbsPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The multimedia messages, each from the keyboard's multimedia popup to the URL (or text) put into
 * the field when the keyboard returns, or handed to the share chooser; the local server stands in
 * for the upload, location and map servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiMediaActivityTest {
    EditText field;
    ImeService service;

    /** The keyboard is up in a field; fn 73 opens the multimedia popup and the item is tapped. */
    Intent startFromKeyboard(int item) throws Exception {
        server.LocalServer.start();
        // the device's external storage is a folder of the test
        ResourceStrings.mainLabels = null;
        ResourceStrings.loadStrings(RuntimeEnvironment.getApplication(), false, false);
        String sd = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        for (int i : new int[] {7, 8, 39}) {
            ResourceStrings.mainLabels[i] = ResourceStrings.mainLabels[i].replaceFirst("^/sdcard", sd);
        }
        // each test is a fresh install: the usage store is made anew, as on a first start
        com.baidu.input.pub.CoreStartTest.awaitBackgroundJobs();
        AppState.usageStore = null;
        AppState.zoomLevel = 0;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(host);
        host.setContentView(field);
        field.requestFocus();
        service = Start.startInput(field);
        // the keyboard's start-up jobs (the update check) end before the user goes on
        waitFor(com.baidu.BackgroundTask::isIdle);
        // the candidate bar's media slot anchors the popup at its rect, then sends fn 73
        AppState.displayRect = new Rect(1180, 0, 1230, 56);
        service.keymapController.onFunctionKey(73);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View panel = popup.getContentView();
        panel.draw(new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)));
        Rect[] rects = (Rect[]) field(AbsPopupView.class, "rects").get(panel);
        Rect area = (Rect) field(AbsPopupView.class, "panelarea").get(panel);
        // each cell holds its icon above a line of its label, the label no wider than the cell
        android.graphics.Paint label = (android.graphics.Paint) field(panel.getClass(), "labelPaint").get(panel);
        int icon = ((Bitmap) field(panel.getClass(), "iconSheet").get(panel)).getHeight();
        assertTrue(icon + label.getFontSpacing() <= rects[item].height());
        assertTrue(label.measureText(((String[]) field(AbsPopupView.class, "names").get(panel))[item]) < rects[item].width());
        int x = rects[item].centerX();
        int y = rects[item].centerY() + area.top;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The field gets focus again: Android starts input in it once more. */
    void returnToField() {
        EditorInfo info = new EditorInfo();
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        method.restartInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, true);
        ShadowLooper.idleMainLooper();
    }

    /** Lays out and draws the activity's window as the screen shows it. */
    static Bitmap show(Activity activity) {
        ShadowLooper.idleMainLooper();
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 800);
        Bitmap shot = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        return shot;
    }

    static View page(Activity activity) {
        return ((android.view.ViewGroup) activity.findViewById(R.id.multimedia)).getChildAt(0);
    }

    /** The page of the screen as it shows now. */
    static Bitmap showPage(Activity activity) {
        show(activity);
        View page = page(activity);
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(shot));
        return shot;
    }

    /** The device's GPS gets a fix at the given point. */
    static void gpsFix(Activity activity, double lat, double lng) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        android.location.LocationManager locations = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The screen closes after its upload; back in the field, the short URL took the placeholder's place. */
    String insertedUrl(Activity activity) throws Exception {
        waitFor(activity::isFinishing);
        returnToField();
        String url = field.getText().toString();
        assertTrue(url, url.startsWith("http://127.0.0.1:8880/d/"));
        return url;
    }

    public static int darkPixels(Bitmap image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);
                count += Color.red(c) + Color.green(c) + Color.blue(c) < 200 ? 1 : 0;
            }
        }
        return count;
    }

    static Bitmap fetchImage(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pictureFromTheGalleryIsSentAndItsUrlInserted() throws Exception {
        Intent intent = startFromKeyboard(1);
        assertEquals("\u3000", field.getText().toString());
        assertEquals(2, intent.getByteExtra("type", (byte) 0));
        MultiMediaActivity activity = Robolectric.buildActivity(MultiMediaActivity.class, intent).setup().get();
        // "Choose a picture"
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        show(activity);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery hands back a photo file
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the picture shows on the screen: its middle is the photo's blue
        assertEquals(255, Color.blue(show(activity).getPixel(640, 400)), 2);
        activity.findViewById(R.id.btn_route).performClick();
        // the short URL serves the picture scaled to 480 wide
        Bitmap sent = fetchImage(insertedUrl(activity));
        assertEquals(480, sent.getWidth());
        assertEquals(360, sent.getHeight());
    }

    /** Opens the note (3) or drawing (4) page from the keyboard and draws a stroke on it. */
    MultiMediaActivity drawFromKeyboard(int item) throws Exception {
        Intent intent = startFromKeyboard(item);
        MultiMediaActivity activity = Robolectric.buildActivity(MultiMediaActivity.class, intent).setup().get();
        show(activity);
        View page = page(activity);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int x = 120; x <= 400; x += 20) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 100 + x / 4, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 400, 200, 0));
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // the stroke shows on the page (in a note, shrunk to a glyph at the caret)
        assertTrue(darkPixels(showPage(activity)) > 5);
        return activity;
    }

    @Test
    public void drawingIsSentAndItsUrlInserted() throws Exception {
        MultiMediaActivity activity = drawFromKeyboard(4);
        // the toolbar's pen, tinted as the active tool, shows its word: letters and shape differ
        View page = page(activity);
        Rect pen = ((Rect[]) field(page.getClass(), "picHitRects").get(page))[1];
        int toolbarTop = page.getHeight() - (int) field(page.getClass(), "toolbarHeight").get(page);
        Bitmap button = Bitmap.createBitmap(showPage(activity), pen.centerX() - 28, toolbarTop + pen.centerY() - 13, 56, 26);
        float light = 0, dark = 1;
        for (int x = 0; x < 56; x++) {
            for (int y = 0; y < 26; y++) {
                light = Math.max(light, Color.luminance(button.getPixel(x, y)));
                dark = Math.min(dark, Color.luminance(button.getPixel(x, y)));
            }
        }
        assertTrue((light + 0.05f) / (dark + 0.05f) > 3);
        // Insert's white text stands out from the button behind it
        android.widget.TextView insert = activity.findViewById(R.id.btn_route);
        int behind = show(activity).getPixel(insert.getLeft() + 4, insert.getTop() + 4);
        assertTrue(Color.luminance(insert.getCurrentTextColor()) - Color.luminance(behind) > 0.5f);
        insert.performClick();
        // the page, scaled to 480 wide, with the stroke on it
        Bitmap sent = fetchImage(insertedUrl(activity));
        assertEquals(480, sent.getWidth());
        assertTrue(darkPixels(sent) > 20);
    }

    @Test
    public void noteIsSentAndItsUrlInserted() throws Exception {
        MultiMediaActivity activity = drawFromKeyboard(3);
        activity.findViewById(R.id.btn_route).performClick();
        // the written line up to the end of its one glyph: the stroke, shrunk to a character
        Bitmap sent = fetchImage(insertedUrl(activity));
        assertTrue(sent.getWidth() < 100);
        assertTrue(darkPixels(sent) > 5);
    }

    /**
     * A preview frame as the camera gives it (NV21: a grey plane, then the colour plane) showing
     * the QR code of the text in its middle, made with zxing's encoder.
     */
    public static byte[] previewFrame(String text, int width, int height, String charset) throws Exception {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x80);
        java.util.Arrays.fill(frame, 0, width * height, (byte) 0xF0);
        int side = Math.min(width, height) / 2;
        java.util.Map<com.google.zxing.EncodeHintType, Object> hints = new java.util.HashMap<>();
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, charset);
        // digit runs in numeric segments, the rest in byte segments
        hints.put(com.google.zxing.EncodeHintType.QR_COMPACT, true);
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, side, side, hints);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0x10;
                }
            }
        }
        return frame;
    }

    @Test
    public void qrCodeIsScannedAndItsTextInserted() throws Exception {
        Intent intent = startFromKeyboard(5);
        assertEquals(48424, intent.getIntExtra("key", 0));
        // the device's back camera
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // the window system makes the preview surface
        android.view.SurfaceView preview = capture.findViewById(R.id.preview_view);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Object decoder = field(CaptureActivity.class, "decoder").get(capture);
        android.hardware.Camera camera = (android.hardware.Camera) field(decoder.getClass(), "camera").get(decoder);
        // the preview size that fits the screen comes third in the camera's list
        shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 800);
        holder.emitSurfaceChanged(0, 1280, 800);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        // the camera sees a QR code that declares its text UTF-8
        String text = "Zug 0815 4711 2024 \u2013 Gleis 7 \u00b7 Schlo\u00dfberg \u683c\u62c9\u8328";
        shadowOf(camera).invokePreviewCallback(previewFrame(text, size.width, size.height, "UTF-8"));
        ShadowLooper.idleMainLooper();
        Intent result = shadowOf(capture).getNextStartedActivity();
        assertEquals(4, result.getByteExtra("type", (byte) 0));
        MultiMediaActivity activity = Robolectric.buildActivity(MultiMediaActivity.class, result).setup().get();
        show(activity);
        activity.findViewById(R.id.btn_route).performClick();
        assertTrue(activity.isFinishing());
        returnToField();
        assertEquals(text, field.getText().toString());
    }

    @Test
    public void locationIsSharedAndItsUrlInserted() throws Exception {
        Intent intent = startFromKeyboard(0);
        MultiMediaActivity activity = Robolectric.buildActivity(MultiMediaActivity.class, intent).setup().get();
        // "Places near me"
        assertEquals(1, intent.getByteExtra("type", (byte) 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        show(activity);
        gpsFix(activity, 31.2304, 121.4737);
        View page = page(activity);
        waitFor(() -> { try { return field(page.getClass(), "mapBitmap").get(page) != null; } catch (Exception e) { return false; } });
        // the server's map of the fix shows, the pin in its middle, the point named above it
        Bitmap screen = show(activity);
        assertEquals(0xE0, Color.red(screen.getPixel(640, 432)), 0x20);
        assertEquals("31.23040, 121.47370", ((String[]) field(page.getClass(), "resultLocation").get(page))[2]);
        activity.findViewById(R.id.btn_route).performClick();
        insertedUrl(activity);
    }

    @Test
    public void soundClipIsRecordedAndItsUrlInserted() throws Exception {
        Intent intent = startFromKeyboard(2);
        MultiMediaActivity activity = Robolectric.buildActivity(MultiMediaActivity.class, intent).setup().get();
        show(activity);
        View record = activity.findViewById(R.id.btn_route);
        record.performClick();
        // the microphone: Robolectric's recorder writes no audio, so the run writes the AMR file
        // the device's recorder would (its header and 3 s of 20 ms frames)
        File clip = new File(ResourceStrings.mainLabels[39] + "recorder.amr");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            byte[] frame = new byte[13];
            for (int i = 0; i < 150; i++) {
                frame[0] = 0x04;
                frame[1] = (byte) i;
                out.write(frame);
            }
        }
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        record.performClick();
        TextView status = activity.findViewById(R.id.msg_txt);
        assertEquals(ResourceStrings.extraLabels[24], status.getText().toString());
        record.performClick();
        try (java.io.InputStream in = new java.net.URL(insertedUrl(activity)).openStream()) {
            assertEquals(clip.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void largeCameraPictureIsSampledAndSharedThroughTheChooser() throws Exception {
        MultiMediaActivity activity = Robolectric.buildActivity(MultiMediaActivity.class, startFromKeyboard(1)).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        show(activity);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(capture, shadowOf(activity).getNextStartedActivity());
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo where it was asked to and returns no data
        Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        View page = page(activity);
        // the long side is divided until it fits the keyboard's height
        int sample = 2;
        while (4000 / sample > AppState.screenHeight) {
            sample++;
        }
        Bitmap shown = (Bitmap) field(page.getClass(), "sourceBitmap").get(page);
        assertEquals(4000 / Integer.highestOneBit(sample - 1), shown.getWidth());
        activity.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("http://127.0.0.1:8880/d/") && text.endsWith(ResourceStrings.extraLabels[49]));
        assertEquals("image/jpeg", send.getType());
    }

    @Test
    public void placeIsSearchedChosenAndShared() throws Exception {
        Intent intent = startFromKeyboard(0);
        // the map server's gazetteer
        java.nio.file.Files.write(new File(server.LocalServer.root, "places").toPath(), java.util.Arrays.asList(
                "Cafe Lu|1 Nanjing Road|121.4740|31.2306", "Book Shop|2 Fuzhou Road|121.4750|31.2310",
                "Cafe Mo|8 Fuzhou Road|121.4790|31.2330"));
        MultiMediaActivity activity = Robolectric.buildActivity(MultiMediaActivity.class, intent).setup().get();
        // "Search for a place"
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        show(activity);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ask, shadowOf(activity).getNextStartedActivity());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, ask).setup().get();
        search.queryInput.setText("Cafe");
        search.findViewById(R.id.search_go_btn).performClick();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        gpsFix(activity, 31.2304, 121.4737);
        waitFor(() -> { show(activity); return ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() instanceof com.baidu.input.multimedia.SoundListAdapter; });
        // the places named with the query, nearest first; the user picks the second
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(1);
        View page = page(activity);
        waitFor(() -> { try { show(activity); return field(page.getClass(), "mapBitmap").get(page) != null; } catch (Exception e) { return false; } });
        assertEquals("Cafe Mo\n8 Fuzhou Road", ((String[]) field(page.getClass(), "resultLocation").get(page))[2]);
        // sent through the share chooser, with the place's address
        activity.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("#8 Fuzhou Road http://127.0.0.1:8880/d/"));
        // the server keeps the place's parameters as the engine encoded them, in whole hex pairs
        File[] maps = new File(server.LocalServer.root, "mm").listFiles((dir, name) -> name.endsWith(".map"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(maps[0].toPath())).matches("([0-9a-f]{2})+"));
    }

    @Test
    public void mapsOwnSearchButtonKeepsTheMapScreenWhileTheSearchIsUp() throws Exception {
        Intent intent = startFromKeyboard(0);
        org.robolectric.android.controller.ActivityController<MultiMediaActivity> screen =
                Robolectric.buildActivity(MultiMediaActivity.class, intent).setup();
        // "Places near me", then the map's Search button
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        show(screen.get());
        View page = page(screen.get());
        Rect search = ((Rect[]) field(page.getClass(), "buttonRects").get(page))[0];
        com.baidu.input.ime.editor.MenuLogoViewTest.tap(page, search.centerX(), search.centerY());
        assertEquals(SearchActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        // the search screen covers the map, which stays for the place picked there
        screen.pause().stop();
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void cancelledDrawingIsKeptAsADraftAndRestored() throws Exception {
        MultiMediaActivity activity = drawFromKeyboard(4);
        int drawn = darkPixels(showPage(activity));
        Intent intent = activity.getIntent();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        // opened again, the page offers the draft in a bubble; a tap on it brings the stroke back
        MultiMediaActivity again = Robolectric.buildActivity(MultiMediaActivity.class, intent).setup().get();
        assertTrue(darkPixels(showPage(again)) < drawn / 2);
        View page = page(again);
        Rect bubble = (Rect) field(page.getClass(), "hintRect").get(page);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bubble.centerX(), bubble.centerY(), 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bubble.centerX(), bubble.centerY(), 0));
        assertEquals(drawn, darkPixels(showPage(again)), drawn / 10);
    }
}
