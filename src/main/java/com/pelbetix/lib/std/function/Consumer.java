/*
 * Callback that takes one value and returns nothing.
 */
package com.pelbetix.lib.std.function;

public interface Consumer<T> {

    void accept(T t);

}
