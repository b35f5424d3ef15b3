/*
 * Runs one network request off the calling thread and reports the outcome to a ListUiCallback. run
 * either goes through executeHttp, which sends a GET or a POST depending on whether buildPostData
 * returns bytes, or through sendUdp, which relies on the buildUdpData, buildUdpPacket and
 * onUdpReply hooks. A delivered HTTP reply is split by dispatchResult and passed on as
 * toUI(taskType, fields). A failure ends in toUI(taskType, null). The cancelled flag is shared
 * with other threads through setCancelled and is checked while the reply is read.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.AppState;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

public abstract class NetworkTask implements Runnable {
	public byte taskType;
	protected String url;
	protected ListUiCallback callback;
	protected String filePath;
	protected boolean longTimeout;
	private boolean validateHtml;
	private boolean reportProgress;
	protected boolean multipart;
	private boolean cancelled;
	protected boolean useUdp;
	private boolean confirmDownload;
	/**
	 * Shared by all tasks; it is set once by initContext and executeHttp cannot send without it.
	 */
	private static Context appContext;
	public NetworkTask(ListUiCallback callback) {
		longTimeout = true;
		validateHtml = true;
		confirmDownload = false;
		this.callback = callback;
		multipart = false;
		useUdp = false;
	}

	/**
	 * Keeps the application context of the first non-null context passed; later calls change
	 * nothing.
	 */
	public static final void initContext(final Context context) {
		if (context != null && appContext == null)
			appContext = context.getApplicationContext();
	}

	/**
	 * Returns true for failure: no context, a non-200 status, or an HTML reply. Returns false when
	 * the reply was delivered, when the call was a GET whose reply is ignored, when the task was
	 * cancelled, or when a download confirmation was sent instead of reading.
	 */
	private final boolean executeHttp(final String url, final boolean get)
            throws IOException, JSONException {
		if (appContext == null)
			return true;
		EchoHttpClient httpclient = new EchoHttpClient(
		        this.appContext, new ClientConfig(this.appContext));
		HttpUriRequest request;
		final StringBuilder buf = new StringBuilder(url);
		// Unless taskType is 36, the device id is appended as a further query part. A URL with no
		// '?' (or with '?' at index 0) gets '?' first; one that already has a query gets '&'.
		if (AppState.deviceId != null && taskType != 36) {
			final int index = url.indexOf('?');
			if (index <= 0)
				buf.append('?');
			else
				buf.append('&');

			buf.append(AppState.deviceId);
			if (AppState.deviceModel != null)
				buf. append("&pm2=")
				    .append(AppState.deviceModel);
		}

		int timeout = longTimeout ? 10000 : 5000;
		final byte[] postData = get ? null : buildPostData();
		if (postData == null)
			request = new HttpGet(buf.toString());
		else {
			request = new HttpPost(buf.toString());
			final ByteArrayEntity ent = new ByteArrayEntity(postData);
			if (multipart)
				ent.setContentType("multipart/form-data; boundary=6261696475696D65");
			else
				ent.setContentType("application/x-www-form-urlencoded");
			((HttpPost) request).setEntity(ent);
		}
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
		        timeout);

		final HttpResponse resp = httpclient.execute(request);
		if (get || cancelled) {
			httpclient.release();
			return false;
		}
		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			final HttpEntity ent = resp.getEntity();
			final InputStream iStream = ent.getContent();
			final int len = (int) ent.getContentLength();
			if (confirmDownload) {
				callback.toUI(39,
					new String[]{Integer.toString(len), filePath});
				return false;
			}
			int byteLen;
			byte[] data;
			
			final OutputStream outStream;
			if (filePath != null)
				outStream = new FileOutputStream(filePath);
			else
				outStream = new ByteArrayOutputStream();
			data = new byte[1024];

			int total = 0;
			int prevRate = 1;
			int blockSize = data.length;
			// block is one percent of the declared length. Progress is only reported when len is
			// at least the 1024-byte read size, which keeps block at 10 or more so the division
			// below never divides by zero.
			int block = len / 100;
			
			while ((byteLen = iStream.read(data)) != -1) {
				if (cancelled) {
					outStream.close();
					iStream.close();
					httpclient.release();
					return false;
				}
				outStream.write(data, 0, byteLen);
				if (reportProgress) {
					total += byteLen;
					// Example: len 10000 gives block 100. After the first 1024 bytes, 1024 > 100,
					// so 10 percent is reported, prevRate becomes 11, and the next report waits
					// until more than 1100 bytes have arrived.
					if (total > block * prevRate && len >= blockSize) {
						final int curRate = total / block;
						callback.toUI(40, 
							new String[]{Integer.toString(curRate)});
						prevRate = curRate + 1;
					}
				}
			}
			if (filePath == null)
				data = ((ByteArrayOutputStream)outStream).toByteArray();

			outStream.close();
			iStream.close();
			
			httpclient.release();
			// An HTML page in the first half of the reply means an error page
			boolean isHtml = false;
			if (validateHtml) {
				int dataLen = 0;
				int start = 0;
				if (data != null)
					dataLen = data.length;
				// Replies of 150 bytes or less are never checked. A 400-byte reply is scanned at
				// positions 0 to 199 for exactly '<htm' or '<HTM'.
				final int THRESHOLD = 150;
				if (dataLen > THRESHOLD) {
					final int size = dataLen >> 1;
					while (!isHtml && start < size) {
						if (cancelled) {
							return false;
						}
						if (data[start] == '<') {
							if (data[start + 1] == 'h'
							        && data[start + 2] == 't'
							        && data[start + 3] == 'm')
								isHtml = true;
							else if (data[start + 1] == 'H'
							        && data[start + 2] == 'T'
							        && data[start + 3] == 'M')
								isHtml = true;
						}
						start++;
					}
				}
			}
			if (isHtml)
				return true;
			if (reportProgress) {
				callback.toUI(40, new String[]{Integer.toString(100)});
			}
			dispatchResult(data);
			return false;
		}
		httpclient.release();
		return true;
	}

	/**
	 * Returns false when there is nothing to send or a reply arrived. Returns true when no packet
	 * could be built, or when sending, receiving (5 s timeout) or allocating failed.
	 */
	private final boolean sendUdp() {
		byte[] data = buildUdpData();
		if (data != null) {
			try {
				DatagramPacket sendPacket;
				sendPacket = buildUdpPacket(data);
				if (sendPacket == null)
					return true;
				final int timeout = 5000;
				DatagramSocket datagramSocket;

				datagramSocket = new DatagramSocket();
				datagramSocket.setSoTimeout(timeout);
				datagramSocket.send(sendPacket);
				byte[] recByte = new byte[1024];
				DatagramPacket rePacket = new DatagramPacket(recByte,
				        recByte.length);

				// The whole 1024-byte buffer is handed to onUdpReply, whatever the received
				// length.
				datagramSocket.receive(rePacket);
				onUdpReply(recByte);
			} catch (Exception e) {
                return true;
            } catch (OutOfMemoryError e) {
                return true;
            }
		}
		return false;
	}

	public final void setCancelled(final boolean c) {
		cancelled = c;
	}

	/**
	 * Splits the reply on '|' into UTF-8 strings. A '|' at the very end adds no empty field, so
	 * 'a|b|' gives ["a","b"] while 'a||b' gives ["a","","b"]. Null or empty input is delivered as
	 * null, and nothing is sent without a callback.
	 */
	protected void dispatchResult(final byte[] result) throws IOException, JSONException {
		String data[];
		if (callback == null)
			return;
		if (result == null || result.length <= 0)
			data = null;
		else {
			final int length = result.length;
			int i;
			int block = 1;
			for (i = 0; i < length; i++) {
				if (result[i] == '|') {
					if (i + 1 < length)
						block++;
					else if (result[i] == '\r' && i + 1 < length && result[i] == '\n')
						result[i] = ' ';
				}
			}

			int start = 0;
			int k = 0;
			data = new String[block];
			for (i = 0; i < length; i++) {
				if (result[i] == '|') {
					data[k++] = new String(result, start, i - start, "UTF-8");
					start = i + 1;
				}
			}
			if (i > start)
				data[k++] = new String(result, start, i - start, "UTF-8");
		}
		callback.toUI(taskType, data);
	}

	public final void setReportProgress(final boolean state) {
		reportProgress = state;
	}

	// Returns false when the file was written, true otherwise.
	protected final boolean inflateToFile(final byte[] fileBytes, final boolean utf16, final String fname) {
	    boolean fLoad = true;
	    Inflater decompresser;
	    int size;
		// Input is a four-byte little-endian uncompressed size followed by a zlib stream.
		// Inflation stops at that size, at the end of the stream, or when the inflater needs more
		// input or a dictionary.
		if (fileBytes != null && fileBytes.length >= 5) {
			try {
				decompresser = new Inflater();
				size = (fileBytes[0] & 0xFF)
						+ ((fileBytes[1] & 0xFF) << 8)
						+ ((fileBytes[2] & 0xFF) << 16)
						+ ((fileBytes[3] & 0xFF) << 24);
				decompresser.setInput(fileBytes, 4, fileBytes.length - 4);
				final ByteArrayOutputStream inflated = new ByteArrayOutputStream();
				final byte[] chunk = new byte[4096];
				while (inflated.size() < size && !decompresser.finished()) {
					final int n = decompresser.inflate(chunk, 0,
							Math.min(chunk.length, size - inflated.size()));
					if (n == 0 && (decompresser.needsInput()
							|| decompresser.needsDictionary()))
						break;
					inflated.write(chunk, 0, n);
				}
				decompresser.end();
				byte[] buffer = inflated.toByteArray();
				size = buffer.length;
				FileOutputStream writer =  new FileOutputStream(fname);
				int i;
				if (utf16) {
					String line = null;
					int start = 0;
					if ((buffer[0] & 0xFF) == 0xEF
						&& (buffer[1] & 0xFF) == 0xBB
						&& (buffer[2] & 0xFF) == 0xBF)
						start = 3;
					// UTF-16 output starts with the FF FE byte order mark, after any leading UTF-8
					// mark has been dropped. A line is only flushed at a newline at least five
					// bytes past the pending start, so shorter lines join the next one:
					// 'ab\ncdefg\n' is written as one piece. A final tail under five bytes is not
					// written.
					writer.write(0xFF);
					writer.write(0xFE);
					for (i = start; i < size; i++) {
						if (buffer[i] == '\n'
							&& (start + 5 <= i)) {
							line = new String(buffer, start, i - start + 1,
									"UTF-8");
							start = i + 1;
							writer.write(line.getBytes("UTF-16LE"));
						}
					}
					if (start + 5 <= i) {
						line = new String(buffer, start, i - start, "UTF-8");
						writer.write(line.getBytes("UTF-16LE"));
					}
				} else {
					int start = 0;
					if ((buffer[0] & 0xFF) == 0xEF
						&& (buffer[1] & 0xFF) == 0xBB
						&& (buffer[2] & 0xFF) == 0xBF)
						start = 3;
					writer.write(buffer, start, size - start);
				}
				System.gc();
				writer.close();
				fLoad = false;
			} catch (Exception e) {
			}

		}
		return fLoad;
	}

	
	/**
	 * Returning null, as this default does, makes executeHttp send a GET.
	 */
	protected byte[] buildPostData() {
		return null;
	}

	protected DatagramPacket buildUdpPacket(byte[] data) {
		return null;
	}

	protected void onUdpReply(byte[] reply) {
	}

	/**
	 * Runs the task on a new thread. cancelled is reset at the start of run, so calling
	 * setCancelled(true) before that point has no effect.
	 */
	public final void start2() {
		new Thread(this).start();
	}

	protected byte[] buildUdpData() {
		return null;
	}

	/**
	 * Exceptions and OutOfMemoryError are swallowed with fOk still true, so the callback then
	 * receives null. reportProgress is cleared afterwards whatever the outcome.
	 */
	@Override
	public final void run() {
		boolean fOk = true;
		cancelled = false;

		if (!this.useUdp) {
			try {
				if (this.longTimeout) {
					// Long-timeout tasks wait 511 ms before any request.
					Thread.sleep(511);
				}
				// The first task run while usage flag 23 is unset sets the flag and first sends a
				// one-off GET to a configured URL, whose reply is discarded.
				if (!AppState.usageStore.isFlagSet(23)) {
					AppState.usageStore.setFlag(23, true);
					executeHttp(ResourceStrings.tabLabels[9], true);
				}
				fOk = executeHttp(this.url, false);
			} catch (SocketTimeoutException e) {
                // A socket timeout gets exactly one retry; if the retry also throws, fOk stays
                // true and the failure callback follows.
                try {
                    fOk = executeHttp(this.url, false);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
			} catch (OutOfMemoryError ex) {
			}
		} else {
			fOk = sendUdp();
		}

		this.reportProgress = false;

		if ((fOk) && (this.callback != null)) {
			callback.toUI(this.taskType, null);
		}
		// Task type 65 ends the whole process after the callback has run.
		if (this.taskType == 65) {
			System.exit(0);
		}
	}
}
