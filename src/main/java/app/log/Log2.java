package app.log;

/**
 * Holds a single process-wide Appender through static state. setAppender must be called before
 * log, or getAppender throws.
 */
public class Log2 {
  private static Appender appender;
  
  public static Appender getAppender() {
    Appender appender = Log2.appender;
    if (appender == null) {
      throw new RuntimeException("appender not set");
    }
    return appender;
  }

  public static void setAppender(Appender appender) {
    Log2.appender = appender;
  }
  
  public static void log(String tag, String message) {
    getAppender().append(tag, message);
  }
}
