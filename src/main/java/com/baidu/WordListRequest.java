/*
 * Builds the request URL for one of several word-list tasks and parses the reply to the type 3
 * request. The constructor picks a URL prefix by task type; dispatchResult handles only type 3
 * itself, turning the JSON reply into a string array for the UI callback and saving the word list
 * to a file, and hands every other case to the superclass.
 */
package com.baidu;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.AppState;

public final class WordListRequest extends NetworkTask
{
  /**
   * Types 7 and 31 share a query of ver and wid, e.g. version 4 and wid 9 append "ver=4&wid=9"; a
   * type not listed leaves the URL empty.
   */
  public WordListRequest(ListUiCallback listener, byte type, int version, int wid)
  {
    super(listener);
    this.taskType = type;
    StringBuilder builder = new StringBuilder();
    switch (type)
    {
    case 3:
    {
      // Type 3 appends the engine's current cell inner version to its prefix.
      int currentVersion = AppState.engine.getCellInnerVersion();
      builder.append(ResourceStrings.tabLabels[3]);
      builder.append(String.valueOf(currentVersion));
      break;
    }
    case 5:
    {
      builder.append(ResourceStrings.tabLabels[0]);
      builder.append("a9");
      break;
    }
    case 7:
    case 31:
    {
      if (type == 7)
        builder.append(ResourceStrings.tabLabels[1]);
      else
        builder.append(ResourceStrings.tabLabels[16]);
      builder.append("ver=");
      builder.append(String.valueOf(version));
      builder.append('&');
      builder.append("wid=");
      builder.append(String.valueOf(wid));
      break;
    }
    default:
      break;
    }
    this.url = builder.toString();
  }

  @Override
  protected final void dispatchResult(byte[] data)
    throws IOException, JSONException
  {
    // summaryLeft counts how many more words may join the summary; bytePos starts after the
    // two-byte order mark.
    int summaryLeft = 3;
    int bytePos = 2;
    int charPos = 0;
    if (this.taskType == 3 && data != null && data.length > 0)
    {
      JSONObject json = new JSONObject(new String(data));
      if (json != null)
      {
        String status = json.getString("status");
        String[] result;
        // A status starting with '0' is success; result[2] stays null unless at least one word is
        // read.
        if (status != null && status.charAt(0) == '0')
        {
          result = new String[3];
          result[0] = "true";
          result[1] = json.getString("lastversion");
          // Errors from the word list are swallowed, so the success result is still sent; since
          // result[2] is set before the file write, a failed write keeps the summary.
          try
          {
            JSONArray words = json.getJSONArray("words");
            int count = words.length();
            if (count > 0)
            {
              StringBuilder content = new StringBuilder();
              StringBuilder summary = new StringBuilder();
              // Each word adds four CRLF-terminated lines: word, desc, time and url.
              for (int i = 0; i < count; i++)
              {
                JSONObject item = words.getJSONObject(i);
                String word = item.getString("word");
                if (word == null)
                  word = "";
                content.append(word);
                content.append("\r\n");
                // The summary lists the first three words
                if (summaryLeft > 0)
                {
                  summaryLeft--;
                  if (summary.length() > 0)
                    summary.append('，');
                  summary.append(word);
                }
                String desc = item.getString("desc");
                if (desc == null)
                  desc = "";
                content.append(desc);
                content.append("\r\n");
                String time = item.getString("time");
                if (time == null)
                  time = "";
                content.append(time);
                content.append("\r\n");
                String url = item.getString("url");
                if (url == null)
                  url = "";
                content.append(url);
                content.append("\r\n");
              }
              // E.g. words a, b, c, d give "a，b，c…".
              if (summary.length() > 0)
                summary.append('…');
              result[2] = summary.toString();
              // Stored as UTF-16LE with a byte order mark
              int length = content.length();
              char[] chars = new char[length];
              content.getChars(0, length, chars, 0);
              byte[] bytes = new byte[(length << 1) + 2];
              // 0xFF then 0xFE marks little-endian order; 'A' (0x41) is then written as 41 00.
              bytes[0] = -1;
              bytes[1] = -2;
              for (; charPos < length; charPos++)
              {
                bytes[bytePos] = (byte) (chars[charPos] & 0xFF);
                bytePos++;
                bytes[bytePos] = (byte) (chars[charPos] >> 8 & 0xFF);
                bytePos++;
              }
              FileUtil.writeFile(AppState.dataDir + ResourceStrings.mainLabels[40], bytes);
            }
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          // A failed status yields a two-element array of "false" and the server's error text.
          result = new String[] { "false", json.getString("errorinfo") };
        }
        this.callback.toUI(this.taskType, result);
        return;
      }
    }
    // Any other task type, or null or empty data, goes to the superclass's handling.
    super.dispatchResult(data);
  }
}
