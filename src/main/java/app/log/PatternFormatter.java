/*
 * Renders a log entry as an optional date, a bracketed tag and a message. The message has its
 * string replacements applied in order and is then optionally truncated.
 */
package app.log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.StringUtil;

public class PatternFormatter implements Formatter2 {

  private SimpleDateFormat dateFormat;
  private int maxLength;
  private boolean showTag;
  /**
   * Flat list of pairs: each even index is the search text and the following odd index is its
   * replacement.
   */
  private List<String> replacements;

  public PatternFormatter(String pattern) {
    if (pattern != null) {
      dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
    }
    maxLength = -1;
    showTag = true;
    replacements = new ArrayList<String>();
    // The default pair indents continuation lines, so "a\nb" is written as "a\n\tb".
    addReplacement("\n", "\n\t");
  }

  @Override
  public Appendable format(
    Appendable out, long date, String tag, String message) throws IOException {
    SimpleDateFormat dateFormat = this.dateFormat;
    if (dateFormat != null) {
      out.append(dateFormat.format(new Date(date)));
      out.append(" ");
    }
    if (tag != null && showTag) {
      out.append("[").append(tag).append("] ");
    }
    if (message != null) {
      for (int i = 0; i < replacements.size() / 2; ++i) {
        message = message.replace(replacements.get(i * 2), replacements.get(i * 2 + 1));
      }
      int maxLength = this.maxLength;
      // A maxLength of zero or less, the default -1 included, leaves the message untruncated.
      out.append(maxLength > 0 ? StringUtil.truncate(message, maxLength) : message);
    }
    return out;
  }
  
  public void setMaxLength(int max) {
    maxLength = max;
  }

  public void addReplacement(String s, String r) {
    replacements.add(s);
    replacements.add(r);
  }
}
