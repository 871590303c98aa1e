package com.galbera.yqsipcallkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.galbera.yqsipcallkit.entity.YQLogFileConfig;
import com.galbera.yqsipcallkit.entity.YQLogLevel;
import com.galbera.yqsipcallkit.entity.YQTransportType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initBuildsCoreWithSettingsMadeBeforeAndAfter() throws Exception {
        YQCallSdkManager sdk = YQCallSdkManager.getInstance();
        // Each builder returns the manager, so both settings are made before init builds the core.
        sdk.buildLocatLevel(YQLogLevel.INFO).buildHandsFree(false);
        sdk.init(RuntimeEnvironment.getApplication());
        assertEquals(YQLogLevel.INFO, sdk.getYQConfig().logcatLevel);
        assertFalse(sdk.getYQConfig().handsFree);
        List<ShadowLog.LogItem> coreLogs = ShadowLog.getLogsForTag("GalbeRaSipSdk");
        assertTrue(coreLogs.stream().anyMatch(item -> item.msg.equals("Core created")));
        // Passes only if the INFO level was applied when the core was created, since any DEBUG
        // entry under that tag fails it.
        assertTrue(coreLogs.stream().noneMatch(item -> item.type == Log.DEBUG));

        YQLogFileConfig logFileConfig = new YQLogFileConfig();
        logFileConfig.logFilePath = folder.getRoot().getPath() + "/";
        logFileConfig.logFileName = "app";
        sdk.buildLogFileConfig(logFileConfig);
        sdk.loginWithServer("127.0.0.1:5999", YQTransportType.Udp, "1001", "secret");
        // Read right after loginWithServer returns, with no wait, so the registration progress
        // line must already be in the file by then.
        String collected = new String(Files.readAllBytes(new File(folder.getRoot(), "log_coll.txt").toPath()));
        assertTrue(collected.contains("registration Progress"));
    }
}
