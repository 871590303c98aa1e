/*
 * Callback with no arguments, fired when configuration changes.
 */
package com.galbera.yqsipcallkit.wrapper;

public interface YQConfigUpdateListener {
    void updateConfig();
}
