/*
 * Marker interface tying a storage to its parameter type.
 */
package app.params;

public interface ParamsStorage<T extends Params<T>> {
  
}
