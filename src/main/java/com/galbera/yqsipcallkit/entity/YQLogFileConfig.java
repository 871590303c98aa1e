/*
 * Holds where log output is written, as a directory path and a file name.
 */
package com.galbera.yqsipcallkit.entity;

public class YQLogFileConfig {
    public String logFilePath = "";
    public String logFileName = "";
}
