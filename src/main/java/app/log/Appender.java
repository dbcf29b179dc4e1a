/*
 * Two-way contract for log sinks: append records entries, dump writes them back out.
 */
package app.log;

import java.io.IOException;

public interface Appender {
  void dump(Appendable out, Formatter2 f, String tag, int limit, boolean reverse) throws IOException;
  void append(String tag, String message);
}
