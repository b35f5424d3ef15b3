/*
 * Turns short ASCII byte buffers into numbers, colors and character codes, and splits strings on
 * spaces. The methods keep no state between calls, so they can be used in any order; each byte
 * method takes the buffer together with a length of bytes to consider.
 */
package com.baidu;

import java.util.ArrayList;

public abstract class AsciiParser
{
  /**
   * Reads comma-separated unsigned decimals into count slots, ignoring other bytes and returning
   * as soon as count commas are seen; "12,3" with count 2 stores 12 at the comma and 3 at the end,
   * giving [12, 3].
   */
  public static final int[] parseIntList(byte[] data, int length, int count)
  {
    int last = 0;
    int[] values = new int[count];
    int pos = 0;
    int index = 0;
    int value = 0;
    while (true)
    {
      if (pos >= length)
      {
        last = value;
        break;
      }
      byte ch = data[pos];
      if (ch >= 48 && ch <= 57 || ch == 44)
      {
        if (ch == 44)
        {
          values[index] = value;
          index++;
          index = (byte) index;
          if (index >= count)
            return values;
          value = 0;
        }
        else
        {
          value = value * 10 + (ch & 0xF);
        }
      }
      pos++;
      pos = (byte) pos;
    }
    values[index] = last;
    return values;
  }

  /**
   * A '-' anywhere in a field negates that field when its comma or the end of input is reached, so
   * "-5,7" gives [-5, 7].
   */
  protected static final int[] parseSignedIntList(byte[] data, int length, int count)
  {
    int[] values = new int[count];
    int value = 0;
    int index = 0;
    boolean negative = false;
    for (int pos = 0; pos < length; pos++)
    {
      if (data[pos] == 45)
        negative = true;
      if (data[pos] == 44)
      {
        if (negative)
        {
          value = -value;
          negative = false;
        }
        values[index] = value;
        index++;
        value = 0;
      }
      else if (48 <= data[pos] && data[pos] <= 57)
      {
        value = value * 10 + data[pos] - 48;
      }
    }
    values[index] = negative ? -value : value;
    return values;
  }

  /**
   * Stops at the first non-hex byte; for letters the low nibble is 1..6, so adding 9 gives 10..15,
   * e.g. 'C' (67) gives 3 + 9 = 12.
   */
  protected final int parseHexColor(byte[] data, int length)
  {
    int color = 0;
    for (int pos = 0; pos < length; pos++, pos = (byte) pos)
    {
      if (data[pos] >= 65 && data[pos] <= 70)
      {
        color = (color << 4) + 9 + (data[pos] & 0xF);
      }
      else if (data[pos] >= 97 && data[pos] <= 102)
      {
        color = (color << 4) + 9 + (data[pos] & 0xF);
      }
      else
      {
        if (data[pos] < 48 || data[pos] > 57)
          break;
        color = (color << 4) + (data[pos] & 0xF);
      }
    }
    // Colors without an alpha part become fully opaque
    return (color & ~0xFFFFFF) == 0 ? color | 0xFF000000 : color;
  }

  /**
   * A space ends a word only after a non-space, so a second space starts the next word: "a  b"
   * gives "a" and " b". An empty string gives null rather than an empty array.
   */
  public String[] splitWords(String text)
  {
    byte index = 0;
    char[] chars = text.toCharArray();
    int length = chars.length;
    String[] words;
    if (length > 0)
    {
      ArrayList list = new ArrayList<>();
      StringBuilder builder = new StringBuilder();
      boolean atSeparator = true;
      for (int pos = 0; pos < length; pos++, pos = (byte) pos)
      {
        if (chars[pos] == ' ' && !atSeparator)
        {
          list.add(builder.toString());
          builder = new StringBuilder();
          atSeparator = true;
        }
        else
        {
          builder.append(chars[pos]);
          atSeparator = false;
        }
      }
      if (builder.length() > 0)
        list.add(builder.toString());
      int size = list.size();
      if (size > 0)
      {
        words = new String[size];
        for (; index < size; index++)
          words[index] = (String) list.get(index);
      }
      else
      {
        words = null;
      }
    }
    else
    {
      words = null;
    }
    return words;
  }

  /**
   * Skips non-digits, so "1a2" gives 12 and a '-' is ignored.
   */
  protected final int parseDecimal(byte[] data, int length)
  {
    int value = 0;
    for (int pos = 0; pos < length; pos++, pos = (byte) pos)
    {
      if (data[pos] >= 48 && data[pos] <= 57)
        value = value * 10 + (data[pos] & 0xF);
    }
    return value;
  }

  /**
   * Expects at least one byte; a digit in the second byte starts a one- or two-digit number read
   * from bytes 1 and 2, otherwise the bytes are decoded as UTF-8.
   */
  protected final int decodeChar(byte[] data, int length)
  {
    int code;
    if (data[0] == 90 && length > 2)
    {
      code = 131072;
    }
    else if (length == 1)
    {
      code = data[0];
    }
    else if (data[1] >= 48 && data[1] <= 57)
    {
      code = data[1] & 0xF;
      if (length > 2 && data[2] >= 48 && data[2] <= 57)
        code = code * 10 + (data[2] & 0xF);
      // A leading 'F' puts the number above 0xF0000, so "F12" gives 0xF000C; a leading 'B' uses
      // the raw second byte instead of its digit value.
      switch (data[0])
      {
      case 66:
        code = data[1] | 0xB0000;
        break;
      case 70:
        code |= 0xF0000;
        break;
      default:
        break;
      }
    }
    else
    {
      // Stays 0 if decoding fails; text longer than one char gives 65536.
      code = 0;
      try
      {
        String str = new String(data, 0, length, "UTF-8");
        if (str.length() == 1)
          code = str.charAt(0);
        else
          code = 65536;
      }
      catch (Exception e)
      {
      }
    }
    return code;
  }
}
