/*
 * Persists log entries to an SQLite table through a background thread. append only queues a row in
 * the shared pending list, and the Dispatcher thread, started by the constructor, drains that list
 * in batches and inserts each batch in one transaction, sometimes trimming the table to the newest
 * maxRows rows. dump first calls waitForPending so that queued entries are stored, then queries
 * under the helper lock. That lock keeps the Dispatcher's writes and dump's reads from
 * overlapping, while pending guards the queue and its wait/notify handshake.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.StringUtil;

public class DatabaseAppender implements Appender {
  private final static int MAX_TAG_LENGTH = 20;
  private final static int MAX_MESSAGE_LENGTH = 5000;
  private final static long MAX_FLUSH_WAIT_SECONDS = 30;

  private final static int COMPRESS_MIN_COUNT = 100;

  private int maxRows;
  private final DatabaseHelper helper;
  
  /**
   * Entries waiting for the Dispatcher; also the monitor that both append and waitForPending wait
   * or notify on.
   */
  private final List<ContentValues> pending;
  /**
   * Latch for the batch the Dispatcher most recently took; null until the first batch.
   */
  private CountDownLatch flushLatch;
  
  private Random random = new Random();
  
  private class Dispatcher implements Runnable {
    @Override
    public void run() {
      try {
        while (true) {
          ContentValues[] newItems;
          synchronized (pending) {
            // The Dispatcher sleeps only while the list is empty, which is why append notifies
            // only on the empty-to-non-empty step.
            while (pending.size() == 0) {
              pending.wait();
            }
            // Created under the pending lock before the list is cleared, so a waiter that then
            // finds the list empty reads this batch's latch.
            flushLatch = new CountDownLatch(1);
            newItems = new ContentValues[pending.size()];
            pending.toArray(newItems);
            pending.clear();
            // Wakes waitForPending callers blocked on a non-empty list.
            pending.notifyAll();
          }
          try {
            synchronized (helper) {
              SQLiteDatabase db = helper.getWritableDatabase();
              try {
                db.beginTransaction();
                for (ContentValues values : newItems) {
                  db.insertOrThrow("log", null, values);
                }
                // trim old rows now and then, more often for larger batches
                if (random.nextInt(Math.max(1, COMPRESS_MIN_COUNT / newItems.length)) < 1) {
                  trimOldRows(db);
                }
                db.setTransactionSuccessful();
              } finally {
                db.endTransaction();
              }
            }
          } catch (RuntimeException e) {
            // A batch that can't be written (disk full, unwritable database) is dropped, and the
            // thread goes on with the next one.
          } finally {
            // Counted down only after the commit or the failure, so waiters know this batch is
            // done with.
            flushLatch.countDown();
          }
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag; the thread ends, so later entries stay queued.
        Thread.currentThread().interrupt();
      }
    }
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    private final static int VERSION = 5;
    
    public DatabaseHelper(Context context, String name) {
      super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Rows carry no key column; SQLite's implicit rowid gives insertion order, used for
      // trimming, limits and sorting.
      db.execSQL("CREATE TABLE log (date INTEGER, tag TEXT, message TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // A version change discards all stored log rows instead of migrating them.
      db.execSQL("DROP TABLE IF EXISTS log;");
      onCreate(db);
    }
  }
  
  public DatabaseAppender(Context context, String dbName, int maxRowsLimit) {
    new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    helper = new DatabaseHelper(context.getApplicationContext(), dbName);
    pending = new ArrayList<ContentValues>();
    maxRows = maxRowsLimit;
    new Thread(new Dispatcher(), "app_log_dispatcher").start();
  }
  
  /**
   * Reads the rowids of the newest count rows, optionally only those with the given tag, and
   * returns the smallest. For example, with rowids 1 to 500 and count 100, the result is 401.
   */
  private long findMinRowId(SQLiteDatabase db, String tag, int count) {
    String limitString = String.valueOf(count);
    Cursor cursor = db.rawQuery(
    		"select min(rowid) from (select rowid from log" +
    				(tag != null ? " where tag=?" : "") +
    				" order by rowid desc limit ?)",
            tag == null ? new String[] {limitString} : new String[] {tag, limitString});
    cursor.moveToFirst();
    long ret = cursor.getLong(0);
    cursor.close();
    return ret;
  }
  
  private void trimOldRows(SQLiteDatabase db) {
    long minId = findMinRowId(db, null, maxRows);
    // Deletes everything older than the newest maxRows rows.
    db.delete("log", "rowid < " + minId, null);
  }
  
  /**
   * Blocks until the queue is empty and the batch last taken is committed or dropped. The time
   * left is tracked in nanoseconds against one deadline, so repeated wake-ups share the budget. A
   * 30-second timeout starts as wait(30000, 0).
   */
  public void waitForPending(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
    long start = System.nanoTime();
    long left = unit.toNanos(timeout);
    long deadline = start + left;
    synchronized (pending) {
      while (pending.size() > 0) {
        // Splits the remaining nanoseconds into the millisecond and nanosecond arguments that
        // Object.wait takes.
        pending.wait(left / 1000000, (int) (left % 1000000));
        left = deadline - System.nanoTime();
        if (left < 0) {
          throw new TimeoutException();
        }
      }
    }
    CountDownLatch flushLatch = this.flushLatch;
    if (flushLatch != null) {
      // The latch wait gets whatever time the queue wait left over.
      if (!flushLatch.await(left, TimeUnit.NANOSECONDS)) {
        throw new TimeoutException();
      }
    }
  }
  
  @Override
  public void dump(Appendable out, Formatter2 f, String tag, int limit, boolean reverse) throws IOException {
    Cursor cursor = null;
    try {
      // Entries appended before dump are flushed first, for up to 30 seconds; a timeout or
      // interrupt surfaces as a RuntimeException.
      waitForPending(MAX_FLUSH_WAIT_SECONDS, TimeUnit.SECONDS);
      synchronized (helper) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> args = new ArrayList<String>();;
        String where = null;
        if (tag != null) {
          where = "tag = ?";
          args.add(tag);
        }
        // A limit keeps only the newest limit rows, of this tag if one is given, by bounding rowid
        // from below with the value findMinRowId returns.
        if (limit > 0) {
          if (where != null) {
            where += " and ";
          } else {
            where = "";
          }
          where += "rowid >= ?";
          args.add(String.valueOf(findMinRowId(db, tag, limit)));
        }
        String[] argsArray = args.toArray(new String[args.size()]);
        // reverse lists newest first; otherwise rows come in insertion order.
        cursor = db.query("log", new String[] {"date", "tag", "message"}, where, argsArray, null, null, "rowid" +
          (reverse ? " desc" : ""));
      }
      if (cursor != null && cursor.getCount() > 0) {
        // Each row goes through the formatter and is followed by a newline.
        while (cursor.moveToNext()) {
          f.format(
        	out,
            cursor.getLong(cursor.getColumnIndex("date")),
            cursor.getString(cursor.getColumnIndex("tag")),
            cursor.getString(cursor.getColumnIndex("message")));
          out.append("\n");
        }
      }
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } catch (TimeoutException e) {
      throw new RuntimeException(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
  
  @Override
  public void append(String tag, String message) {
    long date = System.currentTimeMillis();
    // Message and tag are cut to 5000 and 20 characters through StringUtil before they are queued.
    String adjustedMessage = StringUtil.truncate(message, MAX_MESSAGE_LENGTH);
    String adjustedTag = StringUtil.shorten(tag, MAX_TAG_LENGTH);
    
    ContentValues values = new ContentValues();
    values.put("date", date);
    values.put("tag", adjustedTag);
    values.put("message", adjustedMessage);
    synchronized (pending) {
      if (pending.size() == 0) {
        pending.notifyAll();
      }
      pending.add(values);
    }
  }
}
