package lib.common.core.util;

import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.BundleUtil;

/**
 * Debug text helpers: timings, intents, errors and dates as they go into logs and reports.
 */
public class DebugText {
  public static long elapsedMillis(long nanos) {
    // Truncates: 1,999,999 ns gives 1 ms.
    return TimeUnit.NANOSECONDS.toMillis(nanos);
  }

  /**
   * Sorts a duration into a bucket for analytics: "<1d", "1d-2d" ... up to the scale, past it
   * ">" and the scale in days.
   */
  public static String formatDuration(long millis, long scaleMillis) {
    long day = TimeUnit.DAYS.toMillis(1);
    // Checked before the scale, so a negative value never lands in a bucket.
    if (millis < 0) {
      return "negative";
    }
    if (millis >= scaleMillis) {
      // The scale is floored to whole days: a scale of 36 h gives ">1d".
      return ">" + scaleMillis / day + "d";
    }
    long days = millis / day;
    // With a scale of 7 days, 36 h gives "1d-2d" and 12 h gives "<1d".
    return days == 0 ? "<1d" : days + "d-" + (days + 1) + "d";
  }

  public static String intentToString(Intent intent) {
    if (intent == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder("Intent {");
    sb.append("action=").append(intent.getAction());
    if (intent.getData() != null) {
      sb.append(", data=").append(intent.getData());
    }
    if (intent.getComponent() != null) {
      sb.append(", component=").append(intent.getComponent().flattenToShortString());
    }
    if (intent.getExtras() != null) {
      sb.append(", extras={").append(BundleUtil.dump(intent.getExtras(), false)).append('}');
    }
    return sb.append('}').toString();
  }

  public static String stackTrace(Throwable throwable) {
    StringWriter writer = new StringWriter();
    // The throwable must not be null. The printed trace includes its causes.
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  public static String formatDate(long millis) {
    // A new format is made on each call because SimpleDateFormat is not thread-safe. Locale.US
    // keeps the digits ASCII on any device, and Z appends the UTC offset.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(millis));
  }
}
