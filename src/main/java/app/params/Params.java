/*
 * Self-typed marker interface shared by parameter containers and storages.
 */
package app.params;

public interface Params<T extends Params<T>> {}
