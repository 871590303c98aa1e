/* Stand-in for the Linphone SDK's LoggingService, see README: the stand-in's own log lines, to logcat and the collection file. */
package org.linphone.core;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggingService {
    private LogLevel logLevel = LogLevel.Message;
    String domain = "liblinphone";
    boolean logcatEnabled = true;
    boolean collectionEnabled;
    String collectionPath;
    String collectionPrefix = "linphone";

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /** Writes msg when level is at or above the level set. */
    synchronized void log(LogLevel level, String msg) {
        if (level.ordinal() < logLevel.ordinal()) {
            return;
        }
        if (logcatEnabled) {
            int[] priorities = {Log.DEBUG, Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR};
            Log.println(priorities[level.ordinal()], domain, msg);
        }
        if (collectionEnabled && collectionPath != null) {
            try (FileWriter writer = new FileWriter(collectionPath + collectionPrefix + ".txt", true)) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write(time + " " + level + " " + msg + "\n");
            } catch (IOException e) {
                Log.e(domain, "cannot write log collection: " + e);
            }
        }
    }
}
