/*
 * Accepts a file only when its name ends in ".bds", case-sensitively; the directory argument plays
 * no part.
 */
package com.baidu.input.theme;

import java.io.File;
import java.io.FilenameFilter;

class BdsFileFilter implements FilenameFilter {
	final ThemeListAdapter owner;
	
	BdsFileFilter(ThemeListAdapter t) {
		owner = t;
	}
	
    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".bds");
    }	
}
