/*
 * Callback contract whose invoke takes three values, typed A, B and C.
 */
package com.galbera.yqsipcallkit.interfaces;

public interface YQInterface3<A, B, C> {
    void invoke(A first, B second, C third);
}
