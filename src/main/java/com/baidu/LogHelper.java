package com.baidu;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's logger: LogConfig switches it on and to a file, LogFormatter writes its lines.
 */
final class LogHelper
{
  private static final Logger logger = Logger.getLogger("com.baidu");

  static
  {
    logger.setUseParentHandlers(false);
    logger.setLevel(LogConfig.isEnabled() ? Level.ALL : Level.OFF);
    Handler handler;
    try
    {
      handler = LogConfig.isFileLogEnabled() ? new FileHandler("%t/padinput.log", true) : new ConsoleHandler();
    }
    catch (Exception e)
    {
      handler = new ConsoleHandler();
    }
    handler.setFormatter(new LogFormatter());
    handler.setLevel(Level.ALL);
    logger.addHandler(handler);
  }

  private LogHelper()
  {
  }

  static void log(Level level, String message)
  {
    logger.log(level, message);
  }
}
