/*
 * Reads entries from a zip held in the public inputStream, which the caller sets and which must
 * support reset, since each open rewinds it. loadEntry scans for one named entry, while openZip
 * followed by nextEntryName or readNextEntry walks the entries in order. Entry contents land in
 * the public bytes field, which read failures set to null.
 */
package com.baidu.input.pub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipEntryReader {
    private ZipInputStream zipStream;

    public InputStream inputStream;
    public byte[] bytes;

    /**
     * Drains the current entry in 4096-byte chunks until read returns -1; any exception leaves
     * bytes null instead of a partial array.
     */
    private final void readEntryBytes() {
        try {
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            while (true) {
                int length = zipStream.read(buffer);

                if (length == -1) {
                    break;
                }
                outputStream.write(buffer, 0, length);
            }
            bytes = outputStream.toByteArray();
            outputStream.close();
        } catch (Exception e) {
            bytes = null;
        }
    }

    /**
     * Entry names are lowercased before an exact comparison, so sPattern must be lowercase:
     * "dict.bin" matches an entry named "Dict.BIN", but "Dict.bin" matches nothing.
     */
    public final void loadEntry(String sPattern) {
        if (inputStream == null) {
            bytes = null;
            return;
        } else {
            try {
                inputStream.reset();
                zipStream = new ZipInputStream(inputStream);

                ZipEntry zipentry;

                do {
                    zipentry = zipStream.getNextEntry();

                    if (zipentry == null) {
                        break;
                    }

                } while (!zipentry.getName().toLowerCase().equals(sPattern));

                // If no entry matches, bytes keeps its previous value; an exception below
                // clears it.
                if (zipentry != null) {
                    readEntryBytes();
                    zipStream.closeEntry();
                }

                return;
            } catch (Exception e) {
                bytes = null;
                return;
            }
        }
    }

    /**
     * Must be called before nextEntryName or readNextEntry, which use zipStream without checking
     * it.
     */
    public final boolean openZip() {
        if (inputStream == null) {
            return false;
        } else {
            try {
                inputStream.reset();
                zipStream = new ZipInputStream(inputStream);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Drops only these references; inputStream stays assigned and open.
     */
    public final void release() {
        zipStream = null;
        bytes = null;
    }

    /**
     * Moves past the entry without reading its data, and returns null at the end of the archive.
     */
    public final String nextEntryName() throws IOException {
        ZipEntry zipentry = zipStream.getNextEntry();

        if (zipentry != null) {
            return zipentry.getName();
        } else {
            return null;
        }
    }

    public final String readNextEntry() throws IOException {
        ZipEntry zipentry = zipStream.getNextEntry();

        if (zipentry == null) {
            bytes = null;
            return null;
        } else {
            readEntryBytes();
            zipStream.closeEntry();
            return zipentry.getName();
        }
    }
}
