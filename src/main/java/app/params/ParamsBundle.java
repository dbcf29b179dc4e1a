package app.params;

import android.os.Bundle;

import app.BundleUtil;

/**
 * Keeps parameter values in an Android Bundle that subclasses reach through getBundle. toString
 * dumps its contents through BundleUtil.
 */
public abstract class ParamsBundle<T extends ParamsBundle<T>> implements Params<T> {
  private Bundle bundle;
  
  public void clear() {
    bundle.clear();
  }
  
  public boolean has(String key) {
    return bundle.containsKey(key);
  }
  
  protected Bundle getBundle() {
    return bundle;
  }
  
  public ParamsBundle() {
    bundle = new Bundle();
  }
  
  @Override
  public String toString() {
    return "ParamsBundle {\n" + BundleUtil.dump(getBundle(), true) + "\n}";
  }
}
