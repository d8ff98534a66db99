/*
 * Pairs two values set once in the constructor; the final fields never change afterwards, and
 * either value may be null.
 */
package kd.fi.fa.common.util;

/**
 * Two values kept together.
 */
public class Tuple<A, B> {
    private final A item1;
    private final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }
}
