/*
 * Null check that throws a NullPointerException, else returns its argument.
 */
package com.pelbetix.lib.std;

public class Objects {

    public static <T> T requireNonNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

}
