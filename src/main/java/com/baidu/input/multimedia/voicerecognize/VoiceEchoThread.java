/*
 * Runs a worker thread that takes queued AudioChunks from the shared
 * BaiduVoiceRecognizer.resultStrings list. It posts each chunk as a multipart form to the URL in
 * ResourceStrings.tabLabels[29], parses the JSON reply into a RecognizeResult, and passes that
 * result or an error code to the RecognizeThreadManager. The producer and this thread share the
 * list, and both must lock on the list itself. Another thread ends the loop with setActive(false),
 * or with setStatus(3) while a chunk is being sent. On exit the thread always calls
 * onThreadFinished.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.content.Context;
import android.os.Build;

import com.baidu.EchoHttpClient;
import com.baidu.ClientConfig;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ResourceStrings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceEchoThread extends Thread
{
  private Context context;
  private RecognizeThreadManager callback;
  public static volatile boolean isRunning = false;
  /**
   * Static, so all instances share it. The first empty response re-queues its chunk and clears
   * this flag, and any later empty response is reported as -12. Nothing in this class sets it back
   * to true.
   */
  public static boolean retryEnabled = true;
  private static String identityCache = null;
  private static String productCache = null;
  /**
   * Volatile so that setActive(false) from another thread is seen at the next loop check.
   */
  private volatile boolean active = false;
  /**
   * Holds 0 before the first chunk, 1 while sending, 2 while waiting and 3 when a stop is
   * requested. Only setStatus writes 3.
   */
  private volatile int state = 0;
  
  public int getStatus()
  {
    return this.state;
  }
  
  /**
   * Calling setStatus(3) during a send makes the loop exit once that send has been handled.
   */
  public void setStatus(int paramInt)
  {
    this.state = paramInt;
  }
  
  public VoiceEchoThread(RecognizeThreadManager paramRecognizeThreadManager, Context paramContext)
  {
    this.callback = paramRecognizeThreadManager;
    this.context = paramContext;
  }
  
  public void setActive(boolean paramBoolean)
  {
    this.active = paramBoolean;
  }
  
  public boolean isActive()
  {
    return this.active;
  }

  @Override
  public void run() {
    // run sets active itself, so a setActive(false) call made before start() has no effect.
    this.active = true;
    isRunning = false;
    
    long lastActivityTime = 0;

    while (this.active == true) {
        AudioChunk audioChunk = null;
        // Taking the chunk under the list's lock means the producer and any retry adds cannot
        // corrupt the list. remove(0) always takes the oldest chunk.
        synchronized (BaiduVoiceRecognizer.resultStrings) {
            if (BaiduVoiceRecognizer.resultStrings.size() > 0) {
                if (lastActivityTime == 0) {
                    lastActivityTime = System.currentTimeMillis();
                }
                audioChunk = (AudioChunk) BaiduVoiceRecognizer.resultStrings.remove(0);
            }
        }

        int heardMyVoice = 0;

        // Chunks of length 0 are dropped without being sent.
        if (audioChunk != null && audioChunk.length > 0) {
            // active is checked again after the chunk is taken, so a chunk dequeued after
            // deactivation is discarded rather than sent.
            if (this.active == true) {
                heardMyVoice = 1;
                // 1: a chunk is being sent
                this.state = 1;

                String responseString = sendAudio(audioChunk.sequence, audioChunk.data, audioChunk.length, audioChunk.label);

                // postMultipart returns null only when closing its streams fails, and that is
                // reported as -12.
                if (responseString == null) {
                    this.callback.reportError(this, -12);
                } else if (!responseString.equals("EOFException")) {
                    // An empty string means the request threw an exception.
                    if (responseString.equals("")) {
                        if (VoiceEchoThread.retryEnabled == false) {
                            this.callback.reportError(this, -12);
                        } else {
                            synchronized (BaiduVoiceRecognizer.resultStrings) {
                                // add appends at the tail, so the retried chunk is sent after any
                                // chunks already waiting.
                                BaiduVoiceRecognizer.resultStrings.add(audioChunk);
                            }
                            VoiceEchoThread.retryEnabled = false;
                        }
                    } else {
                        // Segments are set only when the reply has content.item. A reply without
                        // them is reported as an error only if errorCode is nonzero; otherwise it
                        // is dropped silently.
                        RecognizeResult recognizeResult = parseResult(responseString);
                        if (recognizeResult != null) {
                            if (recognizeResult.segments != null) {
                                this.callback.reportResult(recognizeResult);
                            } else {
                                if (recognizeResult.errorCode != 0) {
                                    this.callback.reportError(this, recognizeResult.errorCode);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The state changes only in iterations that took a chunk, so an empty queue leaves it as
        // it was.
        if (heardMyVoice == 1) {
            // 3: stop was requested while sending
            if (this.state == 3) {
                break;
            }
            // 2: waiting for the next chunk
            this.state = 2;
        }
    }
    
    long endTime = System.currentTimeMillis();

    // active is cleared before the callback, so onThreadFinished sees the thread as inactive.
    this.active = false;

    this.callback.onThreadFinished(this);
  }

  /**
   * Returns true for any non-empty text containing "item" or "backend". For example, {"backend":1}
   * gives true, while "" and null give false.
   */
  public static boolean isValidResult(String paramString)
  {
    if (paramString == null)
      return false;
    if (paramString.length() == 0)
      return false;
    if ((paramString.contains("item")) || (paramString.contains("backend")))
      return true;
    return false;
  }
  
  /**
   * Copies err_no, sn, idx and corpus_no from the "result" object, with corpus_no going into
   * resultText. vtln is passed to saveCharactor. Any JSONException sets errorCode to -16 but keeps
   * fields parsed before the error, and the returned object is never null.
   */
  public static RecognizeResult parseResult(String paramString)
  {
    RecognizeResult localRecognizeResult = new RecognizeResult();
    try
    {
      JSONObject localJSONObject1 = new JSONObject(paramString);
      if (localJSONObject1.has("result"))
      {
        JSONObject resultObject = localJSONObject1.getJSONObject("result");
        if (resultObject.has("err_no"))
          localRecognizeResult.errorCode = resultObject.getInt("err_no");
        if (resultObject.has("sn"))
        {
          localRecognizeResult.serialNumber = resultObject.getString("sn");
          extractSerial(localRecognizeResult, localRecognizeResult.serialNumber);
        }
        if (resultObject.has("idx"))
           localRecognizeResult.index = resultObject.getInt("idx");
        if (resultObject.has("vtln"))
        {
          BaiduVoiceRecognizer.saveCharactor(resultObject.getString("vtln"));
        }
        if (resultObject.has("corpus_no"))
          localRecognizeResult.resultText = resultObject.getString("corpus_no");

      }

      if (!localJSONObject1.has("content"))
        return localRecognizeResult;

      JSONObject localJSONObject2 = localJSONObject1.getJSONObject("content");
      if (!localJSONObject2.has("item"))
        return localRecognizeResult;

      JSONArray localJSONArray = localJSONObject2.getJSONArray("item");

      int j = localJSONArray.length();
      // segments stays null when content or item is missing, which is how run tells a transcript
      // apart from an error reply.
      localRecognizeResult.segments = new ArrayList();
      for (int i = 0; i < j; i++)
      {
        // optString turns non-string items into text and turns missing ones into an empty string.
        String localObject = localJSONArray.optString(i);
        localRecognizeResult.segments.add(localObject);
      }
    } catch (JSONException localJSONException)
    {
      localRecognizeResult.errorCode = -16;
    }
    return (RecognizeResult)localRecognizeResult;
  }

  private static void extractSerial(RecognizeResult recognizeResult, String paramString)
  {
    // Copies bytes 12 to 15 of sn, in the default charset, into a 4-byte errorMessage. An sn
    // shorter than 16 bytes throws ArrayIndexOutOfBoundsException, which is swallowed and leaves
    // errorMessage as it was.
    if (paramString == null) {
      return;
    }
    byte[] arrayOfByte = paramString.getBytes();
    try {
      byte[] arrayOfByte1 = new byte[4];
      arrayOfByte1[0] = arrayOfByte[12];
      arrayOfByte1[1] = arrayOfByte[13];
      arrayOfByte1[2] = arrayOfByte[14];
      arrayOfByte1[3] = arrayOfByte[15];
      recognizeResult.errorMessage = new String(arrayOfByte1);
    }
    catch (Exception e) {
    }
  }

  private String sendAudio(int paramInt, byte[] dataBuffer, int paramInt2, String paramGlobalKey)
  {
    // The chunk sequence becomes the idx field and its label becomes global_key. Only the first
    // paramInt2 bytes of the buffer are sent.
    return postMultipart(ResourceStrings.tabLabels[29], dataBuffer, paramInt2, paramInt, paramGlobalKey);
  }

  /**
   * A new client is built for each request, with a 30 s connect timeout and a 40 s read timeout.
   */
  private EchoHttpClient createHttpClient()
  {
    ClientConfig localNetworkConfig = new ClientConfig(this.context);
    EchoHttpClient localEchoHttpClient = new EchoHttpClient(this.context, localNetworkConfig);
    HttpConnectionParams.setConnectionTimeout(localEchoHttpClient.getParams(), 30000);
    HttpConnectionParams.setSoTimeout(localEchoHttpClient.getParams(), 40000);
    return localEchoHttpClient;
  }

  private String postMultipart(String s, byte[] dataBuffer, int paramInt1, int paramInt2, String paramGlobalKey)
  {
    EchoHttpClient httpClient = null;
    BufferedReader localBufferedReader = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      StringBuilder requestBuilder = new StringBuilder();
      appendFormFields(requestBuilder, paramInt2, paramGlobalKey);

      // The content part holding the raw audio is added only when there is data with a positive
      // length. The closing boundary below is written either way.
      if (dataBuffer != null && (paramInt1 > 0)) {
        ((StringBuilder)requestBuilder.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
        ((StringBuilder)requestBuilder.append("Content-Disposition: form-data; name=\"").append("content").append("\"")).append("\r\n");
        requestBuilder.append("\r\n");
        // The header text is converted with the platform default charset, while the audio bytes
        // are copied unchanged.
        bos.write(requestBuilder.toString().getBytes());

        bos.write(dataBuffer, 0, paramInt1);
        bos.write("\r\n".toString().getBytes());
      }
      bos.write("--****************fD4fH3gL0hK7aI6--\r\n".getBytes());

      ByteArrayEntity localByteArrayEntity = new ByteArrayEntity(bos.toByteArray());

      localByteArrayEntity.setContentType("multipart/form-data; boundary=****************fD4fH3gL0hK7aI6");
      httpClient = createHttpClient();
      HttpPost requester = new HttpPost(s);
      requester.setEntity(localByteArrayEntity);

      HttpResponse httpResponse = httpClient.execute(requester);
      InputStream contentStream = httpResponse.getEntity().getContent();
      localBufferedReader = new BufferedReader(new InputStreamReader(contentStream));
      StringBuilder responseBuilder = new StringBuilder();
      String responseString = null;
      // readLine strips line endings, and each line is re-appended with CRLF, so a non-empty body
      // always ends with "\r\n".
      while ((responseString = localBufferedReader.readLine()) != null) {
        responseBuilder.append(responseString + "\r\n");
      }
      return responseBuilder.toString();
    } catch (Exception e) {
      return new String("");
    } finally {
      // The client is released on every path, including failures.
      if (httpClient != null) {
        httpClient.release();
      }
      try {
        if (bos != null) {
          bos.close();
        }
        if (localBufferedReader != null) {
          localBufferedReader.close();
        }
      } catch (IOException e) {
        // A return inside finally overrides the earlier return. If a close throws IOException, the
        // caller gets null even when the body was read.
        return null;
      }
    }
  }

  /**
   * Writes each field as a boundary line, a Content-Disposition line, a blank line and then the
   * value plus CRLF. The fields come in the order identity, idx, product, global_key, encode,
   * return_type, version and protocol. StringBuilder writes a null value as the text "null".
   */
  private void appendFormFields(StringBuilder stringBuffer, int paramInt, String paramGlobalKey)
  {
    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("identity").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append(this.callback.getDeviceId2())).append("\r\n");

    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("idx").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append(paramInt)).append("\r\n");

    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("product").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append(this.callback.getAppKey())).append("\r\n");

    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("global_key").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append(paramGlobalKey)).append("\r\n");

    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("encode").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append("utf-8")).append("\r\n");

    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("return_type").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append("json")).append("\r\n");

    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("version").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append(AppState.versionName)).append("\r\n");

    ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
    ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("protocol").append("\"")).append("\r\n");
    stringBuffer.append("\r\n");
    ((StringBuilder)stringBuffer.append(2)).append("\r\n");

    // platform and statistics are sent only when infoParts is non-null, and they read infoParts[3]
    // and infoParts[2], so it needs at least four entries.
    if (DeviceInfo.infoParts != null) {
      String platformString = null;
      try {
        ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
        ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("platform").append("\"")).append("\r\n");
        stringBuffer.append("\r\n");

        // The value is "Android&<encoded part>&<release>&<sdk>". URLEncoder turns spaces into '+',
        // so "a b" is sent as "a+b".
        stringBuffer.append("Android");
        stringBuffer.append("&");
        // UTF-8 is a charset every Java platform must support, so this catch is not reached in
        // practice.
        platformString = URLEncoder.encode(DeviceInfo.infoParts[3], "UTF-8");
        stringBuffer.append(platformString);
        stringBuffer.append("&");
        String osVersion = Build.VERSION.RELEASE;
        stringBuffer.append(osVersion);
        stringBuffer.append("&");
        String osLevel = Build.VERSION.SDK;
        stringBuffer.append(osLevel);
        stringBuffer.append("\r\n");
      } catch (UnsupportedEncodingException e) {
      }
      ((StringBuilder)stringBuffer.append("--").append("****************fD4fH3gL0hK7aI6")).append("\r\n");
      ((StringBuilder)stringBuffer.append("Content-Disposition: form-data; name=\"").append("statistics").append("\"")).append("\r\n");
      stringBuffer.append("\r\n");
      // The one-argument encode uses the platform default charset, unlike the explicit UTF-8 call
      // above.
      String statsString = URLEncoder.encode(DeviceInfo.infoParts[2]);
      ((StringBuilder)stringBuffer.append(statsString)).append("\r\n");
    }
  }
}
