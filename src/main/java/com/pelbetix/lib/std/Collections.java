/*
 * Maps every element of a collection into a new collection of the same runtime class, keeping the
 * source's iteration order.
 */
package com.pelbetix.lib.std;

import com.pelbetix.lib.std.function.Function;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public class Collections {

    public static <From, To> Collection<To> map(Collection<From> from, Function<From, To> mapper) {
        Collection<To> to = null;
        try {
            // The result is created through the source class's public no-argument constructor;
            // reflection failures are swallowed, so such classes yield null.
            to = (Collection<To>) Objects.requireNonNull(from).getClass().getConstructor().newInstance();
            Objects.requireNonNull(mapper);
            for (From source: from) {
                to.add(Objects.requireNonNull(mapper.apply(source)));
            }
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ignore) { }
        return to;
    }

}
