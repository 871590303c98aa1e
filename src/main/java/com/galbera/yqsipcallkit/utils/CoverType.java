/*
 * IntDef constants telling FileCreator.creatFile how to treat an existing file: keep it, replace
 * it with an empty one, or take a new name.
 */
package com.galbera.yqsipcallkit.utils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({CoverType.TYPE_NORMAL, CoverType.TYPE_COVER, CoverType.TYPE_NEW_FILE})
@Retention(RetentionPolicy.SOURCE)
public @interface CoverType {
    int TYPE_NORMAL = 0;
    int TYPE_COVER = 1;
    int TYPE_NEW_FILE = 2;

}
