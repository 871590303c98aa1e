/*
 * Callback contract whose invoke takes one value of type A.
 */
package com.galbera.yqsipcallkit.interfaces;

public interface YQInterface1<A> {
    void invoke(A first);
}
