package com.pelbetix.lib.std;

import java.util.Map;

/**
 * Two values, the left being the entry's key and the right its value.
 */
public abstract class Pair<Left, Right> implements Map.Entry<Left, Right> {

    public static <Left, Right> Pair<Left, Right> of(Left left, Right right) {
        return new ImmutablePair<>(left, right);
    }

    public abstract Left getLeft();

    public abstract Right getRight();

    @Override
    public Left getKey() {
        return getLeft();
    }

    @Override
    public Right getValue() {
        return getRight();
    }
}
