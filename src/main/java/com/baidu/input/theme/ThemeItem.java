/*
 * Holds one theme entry's resolver, URI, file path, name, size and version string as passed in,
 * and decodes a thumbnail from the path on request.
 */
package com.baidu.input.theme;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class ThemeItem {
	protected final int type;
	protected Uri uri;
	protected long createdAt;
	protected String path;
	protected String name;
	protected ContentResolver resolver;

	private final long size;
	private String version;

	public ThemeItem(ContentResolver cr, long id, int mediaType, Uri baseUri,
			String data, String name, long size, String modified, int ts) {
		this.resolver = cr;
		this.createdAt = id;
		this.type = mediaType;
		this.uri = baseUri;
		this.path = data;
		this.name = name;
		this.size = size;
		this.version = modified;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public String getVersion() {
		return version;
	}

	public Bitmap loadThumbnail() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		// Sample size 2 keeps every other pixel on each axis, so an 800 by 600 file yields 400 by
		// 300; decodeFile returns null when the file cannot be decoded.
		opts.inSampleSize = 2;

		return BitmapFactory.decodeFile(path, opts);
	}
}
