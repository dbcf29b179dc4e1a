package app.params;

/**
 * Adds type checking to ParamsBundle: each setter and getter looks up the key's declared type in
 * the ParamInfoMap before touching the bundle. An undeclared key throws from getInfo, and a
 * declared type that differs throws with readable type names.
 */
public class TypedParams extends ParamsBundle<TypedParams> {
  private ParamInfoMap info;
  
  public TypedParams(ParamInfoMap infoMap) {
    super();
    this.info = infoMap;
  }
  
  private String typeName(int type) {
    switch (type) {
      case 0: return "string";
      case 1: return "int";
      case 2: return "long";
      case 3: return "bool";
      case 5: return "string_array";
      // Codes without a name print as "type_" plus the code, for example "type_4".
      default: return "type_" + type;
    }
  }
  
  /**
   * For example, setInt on a key declared with code 2 throws "unexpected item type: long (int
   * expected, key = k)".
   */
  private void checkType(String key, int type) {
    ParamInfo info = getInfoMap().getInfo(key);
    if (info.getType() != type) {
      throw new RuntimeException(
          String.format(
              "unexpected item type: %s (%s expected, key = %s)", typeName(info.getType()), typeName(type), key));
    }
  }
  
  public void setInt(String key, int value) {
    checkType(key, 1);
    getBundle().putInt(key, value);
  }
  
  public void setLong(String key, long value) {
    checkType(key, 2);
    getBundle().putLong(key, value);
  }
  
  public void setString(String key, String value) {
    checkType(key, 0);
    getBundle().putString(key, value);
  }
  
  public void setBoolean(String key, boolean value) {
    checkType(key, 3);
    getBundle().putBoolean(key, value);
  }
  
  public void setStringArray(String key, String[] value) {
    checkType(key, 5);
    getBundle().putStringArray(key, value);
  }
  
  public long getLong(String key) {
    checkType(key, 2);
    // Bundle.getLong gives 0 when the key was never set.
    return getBundle().getLong(key);
  }
  
  public String getString(String key) {
    checkType(key, 0);
    // Gives null when the key was never set or was stored as null.
    return getBundle().getString(key);
  }
  
  public ParamInfoMap getInfoMap() {
    return info;
  }
}
