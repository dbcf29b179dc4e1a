package app;

import android.os.Bundle;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Text form of a Bundle for logs and error reports.
 */
public class BundleUtil {
  /**
   * Lists the bundle's keys in order with their values, one a line when multiline is true, else
   * on one line separated by commas.
   */
  public static String dump(Bundle bundle, boolean multiline) {
    // A null bundle prints as the text "null" rather than throwing, so callers can log whatever
    // they get.
    if (bundle == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    // Keys are sorted so the same contents always give the same text, whatever order the bundle
    // keeps them in.
    for (String key : new TreeSet<>(bundle.keySet())) {
      if (sb.length() > 0) {
        sb.append(multiline ? "\n" : ", ");
      }
      Object value = bundle.get(key);
      if (value instanceof int[]) {
        value = Arrays.toString((int[]) value);
      } else if (value instanceof Object[]) {
        value = Arrays.toString((Object[]) value);
      } else if (value instanceof Bundle) {
        // Nested bundles always go on one line in braces, even in multiline mode.
        value = "{" + dump((Bundle) value, false) + "}";
      }
      sb.append(multiline ? "  " : "").append(key).append('=').append(value);
    }
    return sb.toString();
  }
}
