/*
 * Abstract entry point that joins call control and configuration; subclasses also provide init,
 * which takes the Application.
 */
package com.galbera.yqsipcallkit.wrapper;

import android.app.Application;

import androidx.annotation.NonNull;

abstract public class YQSdkWrapper implements YQCoreManager, YQBaseConfig {
    abstract public void init(@NonNull Application context);
}
