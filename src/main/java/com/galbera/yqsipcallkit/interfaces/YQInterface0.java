/*
 * Callback contract with no arguments and no result, run through invoke.
 */
package com.galbera.yqsipcallkit.interfaces;

public interface YQInterface0 {
    void invoke();
}
