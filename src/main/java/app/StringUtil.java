package app;

/**
 * String helpers for log and analytics text.
 */
public class StringUtil {
  /**
   * Cuts the text to at most maxLength characters; null stays null.
   */
  public static String truncate(String text, int maxLength) {
    if (text == null || text.length() <= maxLength) {
      return text;
    }
    return text.substring(0, maxLength);
  }

  /**
   * Cuts the text to at most maxLength characters, ending a cut text with "~" so it shows.
   */
  public static String shorten(String text, int maxLength) {
    if (text == null || text.length() <= maxLength) {
      return text;
    }
    // One character is kept free for the "~", so a cut result is exactly maxLength long; e.g.
    // "abcdef" with 4 gives "abc~".
    return truncate(text, maxLength - 1) + "~";
  }
}
