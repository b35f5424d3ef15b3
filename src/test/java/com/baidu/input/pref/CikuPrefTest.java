package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.baidu.BackgroundTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.R;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.SubCfgActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The word-list preferences: back up, restore, clean, import, export and reset, as the settings open them. */
@RunWith(RobolectricTestRunner.class)
public class CikuPrefTest {
    private Context context;

    @Before
    public void setUp() {
        // as ConfigActivity starts, before any of its sub-screens
        context = CoreStartTest.startSettings();
    }

    /** Opens the sub-screen of that type as PrefManager does and clicks the preference of that key. */
    static AbsCustPref click(int settype, String key) {
        Intent intent = new Intent().putExtra("settype", (byte) settype);
        // PrefManager opens the types up to 11 in SubCfgActivity, the others in SecondPreferenceActivity
        PreferenceActivity screen = settype <= 11
                ? Robolectric.buildActivity(SubCfgActivity.class, intent).setup().get()
                : Robolectric.buildActivity(SecondPreferenceActivity.class, intent).setup().get();
        AbsCustPref pref = (AbsCustPref) screen.findPreference(key);
        // the user has closed the last message
        if (AppState.alertDialog != null) {
            AppState.alertDialog.dismiss();
        }
        pref.onClick();
        finish();
        return pref;
    }

    /** Waits for the background jobs and delivers their UI posts. */
    static void finish() {
        long end = System.currentTimeMillis() + 10000;
        while (!BackgroundTask.isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the message's OK: its listener runs from the main looper and starts the job waited for. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        finish();
    }

    static String message() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void backupRestoreAndCleanUserWords() throws Exception {
        // every byte of its UTF-16 chars is below 0x80
        assertTrue(AppState.engine.PlPyAdd("白天东", 3));
        click(13, "BACKUPCK");
        assertEquals("User words: backed up\nEnglish words: no data to save", message());

        click(5, "CLEANCK");
        confirm();
        assertEquals(ResourceStrings.formatEntry((byte) 0, (byte) 3, 1), message());
        assertEquals(0, AppState.engine.PlGetCi(0, false));

        click(14, "RECOVECK");
        assertTrue(CloudBackupTest.words().contains("白天东"));
        assertTrue(message().startsWith(ResourceStrings.infoTexts[7] + ResourceStrings.infoTexts[45]));
    }

    /** The device's contacts, held as the contacts provider holds them: rows of the data table. */
    public static final class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table data(_id integer primary key, contact_id text, display_name text,"
                    + " mimetype text, data1 text, data2 integer, data4 text, data5 text, data6 text,"
                    + " data7 text, data8 text, data9 text, data10 text)");
            db.execSQL("create view contacts as select distinct contact_id as _id, display_name from data");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            String path = uri.getPath();
            String table = path.startsWith("/contacts") ? "contacts" : "data";
            String kind = path.endsWith("/phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : path.endsWith("/emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : null;
            if (kind != null) {
                selection = "mimetype = '" + kind + "'" + (selection == null ? "" : " and (" + selection + ")");
            }
            return db.query(table, columns, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        public static void add(int id, String name, String kind, String value, int type) {
            ContentValues row = new ContentValues();
            row.put("contact_id", String.valueOf(id));
            row.put("display_name", name);
            row.put("mimetype", kind);
            row.put("data1", value);
            row.put("data2", type);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    @Test
    public void contactsAreImportedAsWordsAndRecords() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        Contacts.add(1, "张三", phone, "13800000000", 2);
        Contacts.add(2, "李四", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "李四", 0);
        Contacts.add(3, "Tom 2", phone, "5550100", 1);
        Contacts.add(4, "Ann张", phone, "5550101", 1);
        click(5, "NAMES");
        assertEquals(ResourceStrings.infoTexts[13], message());
        // two records' keys, sorted; the names without a phone or too long became user words, the mixed name nothing
        byte[] keys = FileUtil.readFile(AppState.dataDir + ResourceStrings.mainLabels[28], false);
        assertEquals(32, keys.length);
        assertEquals("Tom ", new String(keys, 0, 8, java.nio.charset.StandardCharsets.UTF_16BE));
        assertEquals("13800000000~~张三", AppState.engine.PlCtGetContact("张三")[6]);
        assertEquals(2, AppState.engine.PlGetCi(0, false));
    }

    /** Puts a file on the storage card, as the user would before importing it. */
    static String card(String name, String text) {
        String path = Environment.getExternalStorageDirectory() + "/" + name;
        FileUtil.writeFile(path, text.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    /** Clicks the import preference and picks the file from its file browser. */
    static void pick(int settype, String key, String name) {
        ImportFilePref pref = (ImportFilePref) click(settype, key);
        ListView list = (ListView) AppState.alertDialog.findViewById(R.id.file_listview);
        int row = 0;
        while (!name.equals(list.getAdapter().getItem(row))) {
            row++;
        }
        pref.onItemClick(list, null, row, row);
        finish();
    }

    static String map(String first) {
        String[] lines = new String(FileUtil.readAsset(RuntimeEnvironment.getApplication(), "spmap"),
                StandardCharsets.UTF_8).split("\r\n");
        lines[0] = first;
        return String.join("\r\n", lines) + "\r\n";
    }

    @Test
    public void importWordsPhrasesAndMapsThenExportAndReset() {
        card("words.txt", "你们好\n我们好\n");
        pick(14, "IMPORT1", "words.txt");
        assertEquals(ResourceStrings.formatEntry((byte) 0, (byte) 17, 2), message());
        assertEquals(2, AppState.engine.PlGetCi(0, false));

        card("work.ini", "*\t0\t1\tWork\ngz\t0\t工作愉快\nxx\t0\t谢谢\n");
        pick(11, "IMPORT5", "work.ini");
        assertEquals(ResourceStrings.formatEntry((byte) 0, (byte) 56, 2), message());

        // a map file needs its 57 lines; the copy replaces the map the engine reads
        String bad = card("bad.ini", "b=b\r\n");
        pick(17, "IMPORT2", "bad.ini");
        assertEquals(bad + ResourceStrings.infoTexts[71], message());
        String good = card("sp.ini", map("b=x"));
        pick(17, "IMPORT2", "sp.ini");
        assertEquals(good + ResourceStrings.infoTexts[61], message());
        String spmap = AppState.dataDir + ResourceStrings.symbolFiles[10];
        assertEquals("b=x", FileUtil.readLines(spmap)[0]);

        // export names the folder; the maps and the phrases land there
        click(17, "EXPORT2");
        String folder = ResourceStrings.mainLabels[8];
        assertEquals(ResourceStrings.infoTexts[66] + "\n" + folder + ResourceStrings.infoTexts[65], message());
        assertEquals("b=x", FileUtil.readLines(folder + ResourceStrings.symbolFiles[10])[0]);
        assertTrue(new File(folder + ResourceStrings.symbolFiles[11]).exists());
        click(11, "EXPORT5");
        assertTrue(new String(FileUtil.readFile(folder + ResourceStrings.mainLabels[19], false),
                StandardCharsets.UTF_8).contains("工作愉快"));

        // a reset brings the shipped map back and the engine reloads
        click(17, "RESET2");
        confirm();
        assertEquals("b=b", FileUtil.readLines(spmap)[0]);
        click(5, "RESET1");
        confirm();
        assertEquals(0, AppState.engine.PlGetCi(0, false));
        assertTrue(AppState.engine.PlPhraseGPGetCount() > 0);
    }

    @Test
    public void aCustomFileNeedsItsHeader() {
        // byte 0 up to 0x3F and bytes 1 to 3 zero; the file then replaces the custom file
        String good = card("good.ini", "\u0005\0\0\0custom data");
        String bad = card("bad.ini", "\u0040\0\0\0custom data");
        pick(18, "IMPORT4", "bad.ini");
        assertEquals(bad + ResourceStrings.infoTexts[71], message());
        pick(18, "IMPORT4", "good.ini");
        assertEquals(good + ResourceStrings.infoTexts[61], message());
        assertEquals("custom data", new String(FileUtil.readFile(AppState.dataDir + ResourceStrings.symbolFiles[8],
                false), StandardCharsets.UTF_8).substring(4));

        // a symbol file is copied in and the engine builds its symbol lists from it
        String symbols = card("sym.ini", "[mine]\n☆\n★\n");
        pick(16, "IMPORT3", "sym.ini");
        assertEquals(symbols + ResourceStrings.infoTexts[61], message());
        assertTrue(new File(AppState.dataDir + ResourceStrings.symbolFiles[9]).exists());
    }
}
