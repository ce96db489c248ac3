/*
 * Produces a value on demand without taking any argument.
 */
package com.pelbetix.lib.std.function;

public interface Supplier<T> {

    T get();

}
