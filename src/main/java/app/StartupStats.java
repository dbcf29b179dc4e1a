package app;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds up the time spent loading settings files at start-up.
 */
public class StartupStats {
  /**
   * Atomic, so loads on several threads can add at once without losing time.
   */
  private static final AtomicLong initTimeNanos = new AtomicLong();

  public static void addInitTime(long nanos) {
    initTimeNanos.addAndGet(nanos);
  }
}
