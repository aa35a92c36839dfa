/*
 * Single-method callback that receives one result of type T through onResult.
 */
package cc.eltanix.core;

public abstract class Callback<T> {
    abstract public void onResult(T o);
}
