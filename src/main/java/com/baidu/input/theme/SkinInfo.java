/*
 * Mutable record for one skin entry; the list adapter sets and reads its public fields directly.
 */
package com.baidu.input.theme;

import java.util.ArrayList;

public final class SkinInfo {
    public String name, url, packageName, path, author, version, summary, packageId;
    public boolean installed;
    public int sortOrder, count;
    public float scale;
    public ArrayList items;
    public boolean builtin;
}
