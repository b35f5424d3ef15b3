/*
 * Builds and sends a multipart POST that uploads a local file through the NetworkTask HTTP path.
 * The constructor fixes the URL, adds a type query value taken from the action, and marks the
 * request as multipart. When the base class runs the task, it calls buildPostData. That method
 * frames the file as one form part: random bytes, then an engine-produced block, then the
 * compressed and engine-encoded file content.
 */
package com.baidu;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.AppState;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public final class FileUploadTask extends NetworkTask {
	private String fileName;

	/**
	 * Action 25 adds type=0 and action 26 adds type=1; any other action leaves the type value
	 * empty.
	 */
	public FileUploadTask(final ListUiCallback callback, String jsessionid,
			byte action, String fileName) {
		super(callback);
		taskType = action;
		this.fileName = fileName;
		StringBuilder buf = new StringBuilder();
		buf.append(ResourceStrings.tabLabels[6]).append(";jsessionid=").append(jsessionid);
		buf.append('?');
		buf.append("type").append('=');
		switch (action) {
		case 25:
			String temp = "0";
			buf.append(temp);
			break;
		case 26:
			temp = "1";
			buf.append(temp);
			break;
		}
		url = buf.toString();
		multipart = true;
	}

	/**
	 * Writes 8 random bytes, then the engine's output for "input@mic" followed by 5 to 15 random
	 * characters, preceded by that output's length as two little-endian bytes (a length of 300 is
	 * written as 0x2C, 0x01). An exception stops writing but keeps whatever was already written.
	 */
	private void writeMicData(ByteArrayOutputStream byteStream) {
		final byte[] rand = new byte[8];	
		try {		
			Random rd = new Random();
			rd.nextBytes(rand);
			byteStream.write(rand, 0, 8);

			StringBuilder sb = new StringBuilder();
			String input = "";
			int index = rd.nextInt(11) + 5;
			sb.append("input@mic");
			for (int i = 0; i < index; i++) {
				char ch = (char) rd.nextInt();
				sb.append(ch);
			}
			input = sb.toString();
			byte[] post_data;
			synchronized (AppState.engine) {
				post_data = AppState.engine.PlMartine(new String[]{input});
			} 
			int length2 = post_data.length;
			byte[] tmpt2 = new byte[2];
			tmpt2[0] = (byte) (length2 & 0xff);
			tmpt2[1] = (byte) (length2 >> 8);
			byteStream.write(tmpt2);
			byteStream.write(post_data); 
		} catch (Exception e) {
		}
	} 
  
	/**
	 * A missing or empty file yields an empty body with no boundaries. If compression or encoding
	 * returns null, or any exception occurs, the result is null, which the base class sends as a
	 * GET.
	 */
	@Override
	protected final byte[] buildPostData() {
		byte[] buf = null;
		boolean hasFile = true;
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		StringBuilder tmpt1 = new StringBuilder();
		try {
			byte[] source = FileUtil.readFile(fileName, true);
			if ((source != null) && (source.length > 0)) {
				byteStream.write((tmpt1.append("--").append("6261696475696D65")
						.append("\r\n").append("Content-Disposition: form-data;name=\"")
						.append("file").append("\";filename=\"").append("ck2")
						.append("\"").append("\r\n").append("Content-Type: application/octet-stream")
						.append("\r\n").append("\r\n").toString()).getBytes()); 
				writeMicData(byteStream);

				byte[] one = null;
				// For action 25 the first two bytes are skipped, and the rest is read as UTF-16LE
				// text and re-encoded as UTF-8 before compression.
				if (taskType == 25) {
					int length = source.length;
					one = new String(source, 2, length - 2, "UTF-16LE")
							.getBytes("UTF-8");
				} else {
					one = source;
				}
				one = Compressor.compress(one);	
				if (one == null)
					return buf;		
				source = AppState.engine.encodeBuffer(one);
				if (source == null)
					return buf;						
				byteStream.write(source);	
			    byteStream.write("\r\n".getBytes());
			} else
				hasFile = false;

			if (hasFile) {
				byteStream.write((new StringBuilder().append("--")
						.append("6261696475696D65").append("--").append("\r\n")
						.toString()).getBytes());
			}
			buf = byteStream.toByteArray();
			byteStream.close();
			System.gc();
		} catch (Exception e) {
		}

		return buf;
	}
	
}
