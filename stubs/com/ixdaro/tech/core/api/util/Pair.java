/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.util;

/**
 * Two values.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
