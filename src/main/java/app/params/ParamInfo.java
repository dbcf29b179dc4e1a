/*
 * Pairs a parameter key with its numeric type code.
 */
package app.params;

public class ParamInfo {
  
  private String key;
  private int type;
  
  public ParamInfo(String key, int type, int unused) {
    this.key = key;
    this.type = type;
  }
  
  public String getKey() {
    return key;
  }
  
  public int getType() {
    return type;
  }
}
