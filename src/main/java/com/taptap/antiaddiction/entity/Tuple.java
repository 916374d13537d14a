/*
 * Immutable pair; AntiAddictionSettings returns a tip's title and description in one.
 */
package com.taptap.antiaddiction.entity;

public class Tuple<A, B> {
    public final A firstParam;
    public final B secondParam;

    public Tuple(A firstParam, B secondParam) {
        this.firstParam = firstParam;
        this.secondParam = secondParam;
    }
}
