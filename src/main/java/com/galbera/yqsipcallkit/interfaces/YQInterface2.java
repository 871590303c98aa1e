/*
 * Callback contract whose invoke takes two values, typed A and B.
 */
package com.galbera.yqsipcallkit.interfaces;

public interface YQInterface2<A, B> {
    void invoke(A first, B second);
}
