package com.baidu.input.pub;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * File helpers: whole files and assets as bytes, named string tables from the assets, and the
 * native files the engine is started with.
 */
public final class FileUtil {
    /** Files and sizes handed to PlInit: word table, user words, phrases, cells folder, contacts. */
    public static String[] initNames;

    public static int[] initKeys;

    private static final String[] NATIVE_ASSETS = {"inputcore", "tmfe30", "sysdict"};

    private static final String[] ENGINE_FILES = {"sysdict", "userdict", "phrases", "cells/", "contacts"};

    /**
     * Copies the native libraries and the word table from the assets into dataDir where the copy
     * there differs, and fills initNames and initKeys for PlInit.
     */
    public static final void prepare(Context context) {
        for (String name : NATIVE_ASSETS) {
            String path = AppState.dataDir + name;
            byte[] data = readAsset(context, name);
            if (data != null && !java.util.Arrays.equals(data, readFile(path, false))) {
                writeFile(path, data);
            }
        }
        // the shuangpin and digit maps the user edits start as the shipped ones, and again after a reset
        for (int i = 10; i <= 11; i++) {
            String path = AppState.dataDir + ResourceStrings.symbolFiles[i];
            if (!new File(path).exists()) {
                writeFile(path, readAsset(context, ResourceStrings.symbolFiles[i]));
            }
        }
        // the scheme files ImeService.refreshState hands to PlSetSP
        AppState.osVersion = AppState.dataDir + ResourceStrings.symbolFiles[10];
        AppState.locale = AppState.dataDir + ResourceStrings.symbolFiles[11];
        new File(AppState.dataDir + ENGINE_FILES[3]).mkdirs();
        initNames = new String[ENGINE_FILES.length];
        initKeys = new int[ENGINE_FILES.length];
        for (int i = 0; i < ENGINE_FILES.length; i++) {
            initNames[i] = AppState.dataDir + ENGINE_FILES[i];
            initKeys[i] = (int) new File(initNames[i]).length();
        }
    }

    public static final byte[] readStream(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The whole file, or null when it cannot be read; deleteAfter removes it once read. */
    public static final byte[] readFile(String path, boolean deleteAfter) {
        byte[] data = null;
        try {
            data = readStream(new FileInputStream(path));
        } catch (Exception e) {
        }
        if (deleteAfter) {
            deleteFile(path);
        }
        return data;
    }

    /** The whole asset, or null when there is none. */
    public static final byte[] readAsset(Context context, String name) {
        try {
            return readStream(context.getAssets().open(name));
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes data as the whole file, making its folder; null data writes nothing. */
    public static final void writeFile(String path, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    public static final void deleteFile(String path) {
        new File(path).delete();
    }

    /** Clears the way for a file about to be written: its folder is made and an old copy removed. */
    public static final void prepareFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.delete();
    }

    /** UTF-8 text split into lines (LF or CRLF), a leading byte order mark dropped. */
    public static final String[] parseLines(byte[] data) {
        if (data == null) {
            return null;
        }
        String text = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - (text.endsWith("\r\n") ? 2 : 1));
        }
        return text.split("\r?\n", -1);
    }

    /** UTF-16LE text after its byte order mark, split at CRLF, as the word list is stored. */
    public static final String[] splitStrings(byte[] data) {
        String text = new String(data, 2, data.length - 2, java.nio.charset.StandardCharsets.UTF_16LE);
        return text.split("\r\n");
    }

    /** Deletes what a folder holds, its subfolders' files too, under dataDir unless absolute. */
    public static final void clearFile(boolean absolute, String folder) {
        File[] files = new File(absolute ? folder : AppState.dataDir + folder).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearFile(true, file.getPath());
                }
                file.delete();
            }
        }
    }

    /** The lines of a file, or null when it cannot be read. */
    public static final String[] readLines(String path) {
        return parseLines(readFile(path, false));
    }

    /** A named string table: the asset of that name, one entry a line. */
    public static final String[] loadStringArray(Context context, String name) {
        return parseLines(readAsset(context, name));
    }

    /**
     * Fills fields from a package header: UTF-8 text, one value a line, the name first. Lines past
     * the fields are ignored; null data leaves the fields as they are.
     */
    public static final void parseHeader(byte[] data, String[] fields) {
        String[] lines = parseLines(data);
        if (lines != null) {
            for (int i = 0; i < lines.length && i < fields.length; i++) {
                fields[i] = lines[i];
            }
        }
    }

    /**
     * A symbol table: the UTF-8 asset of that name, symbols apart by spaces or line ends; null when
     * there is no such asset.
     */
    public static final String[] readSymbols(Context context, String name) {
        byte[] data = readAsset(context, name);
        if (data == null) {
            return null;
        }
        String text = new String(data, java.nio.charset.StandardCharsets.UTF_8).trim();
        return text.length() == 0 ? new String[0] : text.split("\\s+");
    }
}
