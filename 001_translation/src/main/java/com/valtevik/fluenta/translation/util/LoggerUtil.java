package com.valtevik.fluenta.translation.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the plug-in's loggers.
 */
public class LoggerUtil {

  private LoggerUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  public static Logger createLogger(Class<?> clazz) {
    return LoggerFactory.getLogger(clazz);
  }

  /**
   * Logs the throwable at debug level, when that level is enabled.
   */
  public static void debugIfEnabled(Logger logger, Throwable t) {
    // The throwable goes out with its stack trace; its message, which may be null, is the log
    // text.
    if (logger.isDebugEnabled()) {
      logger.debug(t.getMessage(), t);
    }
  }
}
