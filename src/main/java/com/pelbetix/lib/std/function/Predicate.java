/*
 * Generic marker interface that declares no methods.
 */
package com.pelbetix.lib.std.function;

public interface Predicate<T> {

}
