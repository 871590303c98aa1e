/*
 * Int log level constants, also used as an annotation marking int fields.
 */
package com.galbera.yqsipcallkit.entity;

public @interface YQLogLevel {
    int NONE = -1;
    int DEBUG = 1;
    int TRACE = 2;
    int INFO = 0;
    int ERROR = 3;
    int WARNING = 4;
}
