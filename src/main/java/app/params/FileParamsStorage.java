/*
 * Loads parameters from an app-private file: readFile pulls the whole file into memory and a
 * subclass's parse fills the given params. load separates the outcomes: a missing file returns
 * false, a read error throws, and a parse error deletes the file and then throws, so the next load
 * finds no file and returns false.
 */
package app.params;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.log.Log2;

public abstract class FileParamsStorage<T extends Params<T>> implements ParamsStorage<T> {
  
  private Context context;
  private String fileName;

  public FileParamsStorage(Context context, String fileName) {
    this.context = context;
    this.fileName = fileName;
  }

  /**
   * Copies the stream in 1024-byte chunks into a byte array; a failure while closing is only
   * printed.
   */
  private byte[] readFile() throws IOException {
    FileInputStream inputStream = null;
    try {
      inputStream = context.openFileInput(fileName);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, n);
      }
      return outputStream.toByteArray();
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  public void delete() {
    context.deleteFile(fileName);
  }
  
  public static class ParseException extends Exception {
    public ParseException(Throwable throwable) {
      super(throwable);
    }
  }  
  
  protected abstract void parse(T params, byte[] rawData) throws ParseException;

  public boolean load(T params) {
    byte[] rawData;
    try {
      rawData = readFile();
      // Each successful read is logged through Log2, so an appender must already be set.
      Log2.log("ParamsStorageFile", fileName + ", read: " + rawData.length);
    } catch (FileNotFoundException e) {
      return false;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    try {
      parse(params, rawData);
    } catch (ParseException e) {
      // The file is removed before rethrowing, so the same unparsable data is not read again.
      delete();
      throw new RuntimeException("Parsing error. File deleted.", e);
    }
    
    return true;
  }
}
