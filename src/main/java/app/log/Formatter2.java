package app.log;

import java.io.IOException;

/**
 * Renders one log entry into out and returns out.
 */
public interface Formatter2 {
  Appendable format(Appendable out, long date, String tag, String message) throws IOException;
}
