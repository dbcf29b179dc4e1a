/*
 * Fills TypedParams from a UTF-8 JSON object file. Each top-level key that the params' info map
 * declares is read with the JSON accessor that matches its declared type code and stored through
 * the typed setter. Keys the map doesn't know are skipped. Any JSON error becomes a
 * ParseException, which makes the base class delete the file.
 */
package app.params;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParamsStorage extends FileParamsStorage<TypedParams> {

  public JsonParamsStorage(Context context, String fileName) {
    super(context, fileName);
  }
  
  private String[] toStringArray(JSONArray jsonArray) throws JSONException {
    String[] ret = new String[jsonArray.length()];
    for (int i = 0; i < jsonArray.length(); ++i) {
      ret[i] = jsonArray.getString(i);
    }
    return ret;
  }

  @Override
  protected void parse(TypedParams data, byte[] rawData) throws ParseException {
    // Existing values are dropped first, so keys absent from the file end up absent from the
    // params.
    data.clear();
    String rawString;
    try {
      rawString = new String(rawData, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this catch is not expected to run.
      throw new RuntimeException(e);
    }
    try {
      JSONObject object = new JSONObject(rawString);
      for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
        String key = iterator.next();
        if (!data.getInfoMap().contains(key)) {
          continue;
        }
        ParamInfo info = data.getInfoMap().getInfo(key);
        // type codes: 0 string, 1 int, 2 long, 3 bool, 5 string array
        switch (info.getType()) {
          case 0:
            // A JSON null is kept as a null string instead of failing the lookup.
            data.setString(key, object.isNull(key) ? null : object.getString(key));
            break;
          case 1:
            data.setInt(key, object.getInt(key));
            break;
          case 2:
            data.setLong(key, object.getLong(key));
            break;
          case 3:
            data.setBoolean(key, object.getBoolean(key));
            break;
          case 5:
            data.setStringArray(key, toStringArray(object.getJSONArray(key)));
            break;
          // A declared code outside 0, 1, 2, 3 and 5 throws a RuntimeException, which is not
          // turned into a parse error, so the file is kept.
          default:
            throw new RuntimeException("Unknown type: " + info.getType());
        }
      }
    } catch (JSONException e) {
      throw new ParseException(e);
    }
  }
}
