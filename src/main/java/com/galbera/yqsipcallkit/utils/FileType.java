/*
 * IntDef constants for creatFile's fileType; in creatFile only TYPE_LOG changes anything, adding a
 * date and the suffix to the name.
 */
package com.galbera.yqsipcallkit.utils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({FileType.TYPE_NORMAL, FileType.TYPE_LOG, FileType.TYPE_DATA})
@Retention(RetentionPolicy.SOURCE)
public @interface FileType {
    int TYPE_NORMAL = 0;
    int TYPE_LOG = 1;
    int TYPE_DATA = 2;
}
