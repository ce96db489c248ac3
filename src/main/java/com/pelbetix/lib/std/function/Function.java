/*
 * Single-method mapping from one value to a result, as Collections.map uses.
 */
package com.pelbetix.lib.std.function;

public interface Function<T, R> {

    R apply(T t);

}
