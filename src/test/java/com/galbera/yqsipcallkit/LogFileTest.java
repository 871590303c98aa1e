/*
 * Checks the file logging set up by buildLogFileConfig. A line goes into a file named
 * name_yyyy-MM-dd.txt under the configured path. Once that file reaches 512 KiB, the next line
 * goes to a _1 file. A path without a trailing slash is rejected with a RuntimeException, and the
 * earlier config stays in place.
 */
package com.galbera.yqsipcallkit;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galbera.yqsipcallkit.entity.YQLogFileConfig;
import com.galbera.yqsipcallkit.utils.FileCreator;
import com.galbera.yqsipcallkit.utils.LogKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logLinesLandInDailyFileAndRoll() throws Exception {
        YQCallSdkManager sdk = YQCallSdkManager.getInstance();
        YQLogFileConfig config = new YQLogFileConfig();
        // The trailing "/" is required. The noSlash case below shows that a path without it
        // throws.
        config.logFilePath = folder.getRoot().getPath() + "/";
        config.logFileName = "app";
        sdk.buildLogFileConfig(config);

        LogKt.Loges("Tag", "first line");
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File daily = new File(folder.getRoot(), "app_" + day + ".txt");
        // (?s) lets .* cross line breaks. The line must follow a newline and read "Tag HH:mm first
        // line".
        assertTrue(FileCreator.getInstance().readStringFile(daily).matches("(?s).*\nTag \\d\\d:\\d\\d first line"));

        try (RandomAccessFile file = new RandomAccessFile(daily, "rw")) {
            // Pads the daily file to 524288 bytes; at this size, the next line goes to the _1 file
            // instead.
            file.setLength(512 * 1024);
        }
        LogKt.Loges("Tag", "second line");
        File rolled = new File(folder.getRoot(), "app_" + day + "_1.txt");
        assertTrue(FileCreator.getInstance().readStringFile(rolled).contains("second line"));

        YQLogFileConfig noSlash = new YQLogFileConfig();
        noSlash.logFilePath = folder.getRoot().getPath();
        assertThrows(RuntimeException.class, () -> sdk.buildLogFileConfig(noSlash));
        // The rejected config does not replace the one already in use.
        assertSame(config, sdk.getYQConfig().logFileConfig);
    }
}
