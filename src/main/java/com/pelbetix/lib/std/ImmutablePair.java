/*
 * Pair whose two values are fixed at construction and exposed both as public final fields and
 * through the getters.
 */
package com.pelbetix.lib.std;

public class ImmutablePair<Left, Right> extends Pair<Left, Right> {

    public final Left left;
    public final Right right;

    public ImmutablePair(Left left, Right right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public Left getLeft() {
        return left;
    }

    @Override
    public Right getRight() {
        return right;
    }

    /**
     * Replacing the right value is refused with an exception.
     */
    @Override
    public Right setValue(Right value) {
        throw new UnsupportedOperationException();
    }

}
