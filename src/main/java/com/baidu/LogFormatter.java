/*
 * Formats java.util.logging records as one line of date, time, milliseconds, caller class and
 * method, line number, level and message, followed by any thrown stack trace. The caller is found
 * by walking a fresh stack trace past the LogHelper frames and is written back into the record
 * before the line is built. format is synchronized because the cached Date, argument array and
 * MessageFormat are reused across calls.
 */
package com.baidu;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter
{
  private static String DATE_PATTERN = "{0,date} {0,time}";
  private MessageFormat me;
  Date date = new Date();
  private Object[] args = new Object[1];

  @Override
  public synchronized String format(LogRecord record)
  {
    String className = null;
    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    int length = stackTrace.length;
    int index = 0;
    boolean insideHelper = false;
    String methodName;
    int lineNumber;
    // The caller is the first frame after the LogHelper frames
    while (true)
    {
      if (index >= length)
      {
        // No frame follows a LogHelper frame, so class and method stay null, the line prints as 0,
        // and the logger name is printed in place of the class.
        lineNumber = 0;
        methodName = null;
        break;
      }
      StackTraceElement element = stackTrace[index];
      if (element.getClassName().startsWith(LogHelper.class.getName()))
      {
        insideHelper = true;
      }
      else if (insideHelper)
      {
        className = element.getClassName();
        methodName = element.getMethodName();
        lineNumber = element.getLineNumber();
        break;
      }
      index++;
    }
    // Overwrites any source the logger set, even with null.
    record.setSourceClassName(className);
    record.setSourceMethodName(methodName);
    StringBuffer buffer = new StringBuffer();
    this.date.setTime(record.getMillis());
    this.args[0] = this.date;
    StringBuffer dateBuffer = new StringBuffer();
    if (this.me == null)
      this.me = new MessageFormat(DATE_PATTERN);
    this.me.format(this.args, dateBuffer, null);
    buffer.append(dateBuffer);
    // Milliseconds are not zero-padded, so 5 ms prints as ".5".
    buffer.append("." + record.getMillis() % 1000L);
    buffer.append(" ");
    if (record.getSourceClassName() != null)
      buffer.append(record.getSourceClassName());
    else
      buffer.append(record.getLoggerName());
    if (record.getSourceMethodName() != null)
    {
      buffer.append(" ");
      buffer.append(record.getSourceMethodName());
    }
    buffer.append(" ");
    buffer.append(lineNumber);
    buffer.append(" ");
    String message = formatMessage(record);
    buffer.append(record.getLevel().getLocalizedName());
    buffer.append(": ");
    buffer.append(message);
    buffer.append("\n");
    if (record.getThrown() != null)
    {
      try
      {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        record.getThrown().printStackTrace(printWriter);
        printWriter.close();
        buffer.append(stringWriter.toString());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return buffer.toString();
  }
}
