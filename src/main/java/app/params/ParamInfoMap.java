package app.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Indexes ParamInfo entries by key. Keys must be unique, so a duplicate fails construction.
 * Lookups of unknown keys throw, so callers that may meet such keys check contains first.
 */
public class ParamInfoMap {
  private Map<String, ParamInfo> infos;

  public ParamInfoMap(ParamInfo[] infos) {
    this.infos = new HashMap<String, ParamInfo>(infos.length);
    for (ParamInfo info : infos) {
      if (this.infos.containsKey(info.getKey())) {
        throw new RuntimeException("param with same key already added: " + info.getKey());
      }
      this.infos.put(info.getKey(), info);
    }
  }
  
  public ParamInfo getInfo(String key) {
    ParamInfo info = infos.get(key);
    if (info == null) {
      throw new RuntimeException("Param info not found for key: " + key);
    }
    return info;
  }
  
  public boolean contains(String key) {
    return infos.containsKey(key);
  }
}
