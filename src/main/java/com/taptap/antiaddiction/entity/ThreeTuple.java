/*
 * Immutable holder of three values, built only through create so Java infers the type arguments;
 * the fields are final, but the objects they hold may still be mutable.
 */
package com.taptap.antiaddiction.entity;

public class ThreeTuple<A, B, C> {
    public final A firstParam;
    public final B secondParam;
    public final C thirdParam;

    private ThreeTuple(A firstParam, B secondParam, C thirdParam) {
        this.firstParam = firstParam;
        this.secondParam = secondParam;
        this.thirdParam = thirdParam;
    }

    public static <A, B, C> ThreeTuple<A, B, C> create(A firstParam, B secondParam, C thirdParam) {
        return new ThreeTuple<>(firstParam, secondParam, thirdParam);
    }
}
