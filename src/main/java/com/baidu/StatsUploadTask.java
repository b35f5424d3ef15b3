/*
 * Uploads recorded usage logs as a multipart POST to a stats URL that carries the type and the
 * keyboard layout. buildPostData only builds a body when usage flag 2060 is set, and it adds one
 * form part for each log that has records. When no part was written it returns null, and the base
 * class sends a plain GET instead.
 */
package com.baidu;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.AppState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;

public final class StatsUploadTask extends NetworkTask {
    public StatsUploadTask(final byte type, ListUiCallback callback) {
        super(callback);
        url = ResourceStrings.tabLabels[18] + "?type=" + type + "&sp=" + AppState.keyboardLayout;
        // Type 2 uses the shorter 5000 ms connection timeout.
        if (type == 2)
            longTimeout = false;
    }
    
    /**
     * Each call writes its own opening boundary, the data and a closing boundary, then sets
     * multipart to mark the body as built; a write failure clears multipart.
     */
    private void writePart(final byte[] data, final ByteArrayOutputStream byteStream,
    		final String partName) {
    	try {
    	    byteStream.write((
    		            new StringBuilder()
    		                    .append("--")
    		                    .append("6261696475696D65")
    		                    .append("\r\n")
    		                    .append("Content-Disposition: form-data;name=\"")
    		                    .append(partName).append("\";filename=\"")
    		                    .append(partName).append("\"").append("\r\n")
    		                    .append("Content-Type: application/octet-stream")
    		                    .append("\r\n").append("\r\n").toString())
    		            .getBytes());
    	    byteStream.write(data);
    	    byteStream.write((new StringBuilder().append("\r\n").append("--")
    	            .append("6261696475696D65").append("--").append("\r\n")
    	            .toString()).getBytes());
    	    multipart = true;
    	} catch (Exception e) {
    	    multipart = false;
    	}
    }

    @Override
    protected void dispatchResult(byte[] result) throws IOException,
            JSONException {
        super.dispatchResult(result);
    }

	@Override
	protected final byte[] buildPostData() {

		if (AppState.usageStore.isFlagSet(2060)) { 
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			if (AppState.recordLog != null) {
				byte[] veBytes = AppState.recordLog.getRecords(); 
				if (veBytes != null) {
					writePart(veBytes, byteStream, "ve");
				}
			}
			if (AppState.otherRecordLog != null) {
				byte[] meBytes = AppState.otherRecordLog.getRecords();
				if (meBytes != null) {
					writePart(meBytes, byteStream, "me");
				}
			}
			// multipart keeps the value left by the last writePart call, so the bytes are returned
			// only when that call succeeded.
			byte[] buf = null;
			if (multipart)
    			buf = byteStream.toByteArray();
    		return buf;
    	}
		return null;
	}
	
	
}
