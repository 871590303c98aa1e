/*
 * Int constants naming camera choices, also used as an annotation on int fields.
 */
package com.galbera.yqsipcallkit.entity;

public @interface CameraType {
    int NONE = -1;
    int PREPOSITION = 1;
    int POSTPOSITION = 0;
}
