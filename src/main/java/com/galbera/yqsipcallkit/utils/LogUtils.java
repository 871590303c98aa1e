package com.galbera.yqsipcallkit.utils;

import android.util.Log;

/**
 * Logcat output for messages longer than one logcat entry holds.
 */
public class LogUtils {
    private static final int MAX_LENGTH = 4000;

    /**
     * Logs msg under tag, cut into pieces of at most MAX_LENGTH characters.
     */
    public static void bigStre(String tag, String msg) {
        // An empty message logs nothing; 9000 characters go out as 4000, 4000 and 1000.
        for (int start = 0; start < msg.length(); start += MAX_LENGTH) {
            Log.i(tag, msg.substring(start, Math.min(msg.length(), start + MAX_LENGTH)));
        }
    }
}
