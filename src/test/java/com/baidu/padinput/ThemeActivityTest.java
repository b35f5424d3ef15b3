package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.BackgroundTask;
import com.baidu.SkinManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.theme.ThemeClipView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The theme screen: its tiles, the custom photo theme, the stores and the installed skins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class ThemeActivityTest {
    @Before
    public void setUp() throws Exception {
        // as in a new process, no keyboard is up and no theme list is cached
        AppState.zoomLevel = 0;
        ThemeClipView.clearBDTList();
        CoreStartTest.start();
        server.LocalServer.start();
    }

    private static ActivityController<ThemeActivity> open() {
        return Robolectric.buildActivity(ThemeActivity.class, new Intent().putExtra("key", 48424)).setup();
    }

    /** Saves a file of the store where the app keeps its downloads. */
    static void download(String name, String dest) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8880/store/" + name).openStream()) {
            Files.copy(in, new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Delivers the main thread's messages until the background work is done (at most 10 s). */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aThemeTileSetsTheKeyboardBackground() throws Exception {
        ImeService service = keyboard();
        String dir = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[31];
        download("theme/sea.bdt", dir + "sea.bdt");
        ActivityController<ThemeActivity> controller = open();
        ThemeActivity activity = controller.get();
        ViewGroup strip = activity.findViewById(R.id.keyboard_list);
        settle(() -> strip.getChildCount() == 2);
        assertEquals(1, ThemeClipView.getBDTCount());

        ((ViewGroup) strip.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(2, AppState.usageStore.getByte(33));
        assertEquals(dir + "sea", activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0)
                .getString("selectSavePath", null));
        controller.pause().stop().destroy();

        showAgain(service);
        service.softKeyboardView.draw(new Canvas(Bitmap.createBitmap(1280, 400,
                Bitmap.Config.ARGB_8888)));
        assertEquals(2, SkinManager.overlayMode);
        assertNotNull(SkinManager.overlayBitmap);
        assertTrue(SkinManager.decoder.hasSkinImage);
    }

    /** The first view of the given type under the view, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
    }

    @Test
    public void anInstalledSkinIsAppliedAndShowsOnTheKeyboard() throws Exception {
        String dir = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[25];
        download("skin/dusk.bds", dir + "dusk.bds");
        download("img/dusk.png", dir + "dusk");
        ImeService service = keyboard();
        ThemeActivity activity = open().get();
        GridView grid = installedSkins(activity, "dusk");
        grid.getChildAt(1).findViewById(R.id.linear_layout).performClick();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(BackgroundTask::isIdle);
        assertEquals("dusk", activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0)
                .getString("SKT1", null));
        assertTrue(new File(AppState.dataDir + ResourceStrings.mainLabels[10] + "k11.ini").exists());

        showAgain(service);
        assertEquals(35, service.softKeyboardView.nowMap.keys.length);
        // the keyboard reads the installed skin's files, not the shipped ones
        assertTrue(!AppState.isSymbol);

        // deleting the skin in use brings back the default one
        grid.getChildAt(1).findViewById(R.id.linear_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!new File(dir + "dusk.bds").exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.snake_skin), activity.getSharedPreferences(
                activity.getPackageName() + "_preferences", 0).getString("SKT1", null));
        // the list marks the built-in skin in use, and the keyboard takes it as the built-in one
        layout(activity);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iv_apply_tag).getVisibility());
        assertTrue(AppState.isDefaultSkt1);
    }

    /** Shows the installed skins' tab, laid out: the default skin, then the one named. */
    private static GridView installedSkins(ThemeActivity activity, String name) {
        activity.handleTabClick(ThemeActivity.SKIN_SELECT);
        ShadowLooper.idleMainLooper();
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        layout(activity);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(name, ((TextView) grid.getChildAt(1).findViewById(R.id.tv_theme_name)).getText().toString());
        return grid;
    }

    @Test
    public void aSkinPackageInstalledOnTheDeviceIsListedAndApplied() throws Exception {
        // the package holds the store's skin "dusk" in its assets, its thumbnail as "demo", its name as string skinname
        File pkg = Files.createTempDirectory("night").toFile();
        try (ZipInputStream zip = new ZipInputStream(new URL("http://127.0.0.1:8880/store/skin/dusk.bds").openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(pkg, "assets/" + e.getName());
                f.getParentFile().mkdirs();
                Files.copy(zip, f.toPath());
            }
        }
        download("img/dusk.png", pkg + "/assets/demo");
        new File(pkg, "res/values").mkdirs();
        Files.write(new File(pkg, "res/values/s.xml").toPath(), "<resources><string name=\"skinname\">night</string></resources>".getBytes());
        Files.write(new File(pkg, "AndroidManifest.xml").toPath(), "<manifest package=\"com.baidu.input.bds.night\"/>".getBytes());
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", pkg + "/AndroidManifest.xml", "-S", pkg + "/res",
                "-A", pkg + "/assets", "-F", pkg + "/night.apk").inheritIO().start().waitFor());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.baidu.input.bds.night";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = pkg + "/night.apk";
        ImeService service = keyboard();
        Shadows.shadowOf(service.getPackageManager()).installPackage(info);

        ThemeActivity activity = open().get();
        installedSkins(activity, "night").getChildAt(1).findViewById(R.id.linear_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.content.SharedPreferences settings =
                activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0);
        settle(() -> info.packageName.equals(settings.getString("SKT1", null)));
        assertEquals(info.packageName, settings.getString("SKT1", null));
        assertTrue(new File(AppState.dataDir + ResourceStrings.mainLabels[10] + "k11.ini").exists());

        showAgain(service);
        assertEquals(35, service.softKeyboardView.nowMap.keys.length);
    }

    @Test
    public void aCroppedPhotoBecomesTheKeyboardBackground() throws Exception {
        // the camera app saves its photo where the theme screen asked
        BufferedImage photo = new BufferedImage(1600, 1000,
                BufferedImage.TYPE_INT_RGB);
        ImageIO.write(photo, "png", new File(ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[29]));
        ImeService service = keyboard();
        ActivityController<ThemeActivity> controller = open();
        ThemeActivity activity = controller.get();
        ViewGroup strip = activity.findViewById(R.id.keyboard_list);
        settle(() -> strip.getChildCount() > 0);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        ListView choices = find(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), ListView.class);
        choices.performItemClick(null, 0, 0);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        shadow.receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(5, crop.getIntExtra("aspectX", 0));
        SimpleCropImageActivity cropper = Robolectric.buildActivity(SimpleCropImageActivity.class, crop).setup().get();
        settle(() -> cropper.cropWindow != null);
        cropper.findViewById(R.id.save).performClick();
        settle(cropper::isFinishing);
        ShadowActivity cropShadow = Shadows.shadowOf(cropper);
        assertEquals(Activity.RESULT_OK, cropShadow.getResultCode());
        shadow.receiveResult(crop, Activity.RESULT_OK, cropShadow.getResultIntent());
        assertEquals(1, AppState.usageStore.getByte(33));
        assertTrue(new File(AppState.dataDir + ResourceStrings.mainLabels[29]).exists());
        controller.pause();

        showAgain(service);
        assertEquals(1, SkinManager.overlayMode);
        assertNotNull(SkinManager.overlayBitmap);
    }

    /** Starts the keyboard in a field, as the user has it before opening the theme screen from its menu. */
    static ImeService keyboard() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        return Start.startInput(field);
    }

    /** The keyboard comes up again in a new field. */
    static void showAgain(ImeService service) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface())
                .startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
    }

    @Test
    public void aThemeFromTheStoreDownloadsAndIsSet() throws Exception {
        ImeService service = keyboard();
        ThemeActivity activity = open().get();
        activity.findViewById(R.id.skin_change_download).performClick();
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        settle(() -> grid.getAdapter().getCount() == 2);
        layout(activity);
        View row = grid.getChildAt(1);
        assertEquals("sea", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.downButton).performClick();
        String dir = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[31];
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button set = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        settle(() -> set.getVisibility() == View.VISIBLE);
        assertTrue(new File(dir + "sea.bdt").isFile());
        set.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppState.usageStore.getByte(33));

        showAgain(service);
        assertEquals(2, SkinManager.overlayMode);
        assertNotNull(SkinManager.overlayBitmap);
    }

    @Test
    public void aSkinFromTheStoreIsShownDownloadedAndSet() throws Exception {
        ImeService service = keyboard();
        ThemeActivity activity = open().get();
        activity.handleTabClick(ThemeActivity.SKIN_SELECT);
        activity.findViewById(R.id.cancel).performClick();
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        settle(() -> grid.getAdapter().getCount() == 2);
        layout(activity);
        grid.getChildAt(0).findViewById(R.id.masterLayout).performClick();

        // the detail page fetches the skin's pictures
        String dir = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[25];
        assertEquals("dusk", ((TextView) activity.findViewById(R.id.skin_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.count)).getText().toString().startsWith("Size: "));
        settle(() -> new File(dir + "dusk1").isFile());
        assertTrue(new File(dir + "dusk1").isFile());
        activity.findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button set = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        settle(() -> set.getVisibility() == View.VISIBLE);
        assertTrue(new File(dir + "dusk.bds").isFile());
        set.performClick();
        ShadowLooper.idleMainLooper();
        settle(BackgroundTask::isIdle);
        assertEquals("dusk", activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0)
                .getString("SKT1", null));

        showAgain(service);
        assertEquals(35, service.softKeyboardView.nowMap.keys.length);
        assertTrue(!AppState.isSymbol);
    }

    @Test
    public void aStoreIndexOfTodayIsReadAgainShownInPagesAndKeepsOnlyNamesInsideItsFolder() throws Exception {
        keyboard();
        String dir = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[31];
        StringBuilder xml = new StringBuilder("<store><domain>http://127.0.0.1:8880</domain><imgpre>/store/img/</imgpre>"
                + "<theme><name>../escape</name><imgt>sea.png</imgt></theme>");
        for (int i = 0; i < 12; i++) {
            xml.append("<theme><name>calm").append(i).append("</name><imgtsize>1</imgtsize><imgt>sea.png</imgt></theme>");
        }
        Files.write(new File(dir + "store.xml").toPath(), (xml + "</store>").getBytes("UTF-8"));
        AppState.usageStore.writeLong((short) 2048, System.currentTimeMillis());
        ThemeActivity activity = open().get();
        activity.findViewById(R.id.skin_change_download).performClick();
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        // a page of ten and a row for more; the end of the grid in view brings the next page
        assertEquals(11, grid.getAdapter().getCount());
        // the thumbnails are fetched again, their sizes being other than the index says
        settle(() -> new File(dir + "calm11").length() > 1);
        assertTrue(new File(dir + "calm0").length() > 1);
        assertTrue(!new File(ResourceStrings.mainLabels[8] + "escape").exists());
        layout(activity);
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals("calm0", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aLongPressDeletesTheChosenThemeAndFallsBackToTheDefault() throws Exception {
        String dir = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[31];
        download("theme/forest.bdt", dir + "forest.bdt");
        ThemeActivity activity = open().get();
        ViewGroup strip = activity.findViewById(R.id.keyboard_list);
        settle(() -> strip.getChildCount() == 2);
        View tile = ((ViewGroup) strip.getChildAt(1)).getChildAt(0);
        tile.performClick();
        assertEquals(2, AppState.usageStore.getByte(33));
        // the built-in tiles offer no delete
        Dialog before = ShadowDialog.getLatestDialog();
        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performLongClick();
        assertEquals(before, ShadowDialog.getLatestDialog());

        tile.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!new File(dir + "forest.bdt").exists());
        assertEquals(0, AppState.usageStore.getByte(33));
        assertEquals(0, ThemeClipView.getBDTCount());
    }
}
