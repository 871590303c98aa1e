/*
 * Measures call quality through three sources: the signal-level listener, which reports (delay,
 * rate, loss, level) saved as float arrays; the definition listener; and the audio stats rows held
 * by NetWorkTools. The first call goes through the usual server with establish(..., true). Its
 * stats are checked, and both stats lists must be empty after hangup. The second call goes through
 * a peer started from uas.xml on port 5071, under a German default locale. Its rate and level must
 * come out below the first call's.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbera.yqsipcallkit.entity.StatItemData;
import com.galbera.yqsipcallkit.entity.StatType;
import com.galbera.yqsipcallkit.entity.YQTransportType;
import com.galbera.yqsipcallkit.listeners.YQGetDefinitionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QualityTest extends SdkTest {
    private final List<float[]> reports = new CopyOnWriteArrayList<>();
    private final List<String> definitions = new CopyOnWriteArrayList<>();

    /**
     * Returns the value of the first row with this type, or null if there is none. After hangup
     * the list is empty, so every type gives null.
     */
    private static String stat(StatType type) {
        for (StatItemData item : NetWorkTools.getInstance().getAudioStatsList()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        return null;
    }

    @Test
    public void callQualityIsMeasuredFromTheMedia() throws Exception {
        sdk.setSignalLevelListener((delay, rate, loss, level) -> reports.add(new float[]{delay, rate, loss, level}));
        sdk.setDefinitionListener(new YQGetDefinitionListener() {
            @Override
            public void getSentDefinition(int width, int height) {
                definitions.add("sent " + width + "x" + height);
            }

            @Override
            public void getReceiveDefinition(int width, int height) {
                definitions.add("received " + width + "x" + height);
            }
        });

        String callId = establish("1002", true);
        // At least four reports are awaited, and the last one is used, so the checks do not rest
        // on the first samples.
        await(() -> reports.size() >= 4, 10);
        float[] echoed = reports.get(reports.size() - 1);
        assertTrue("rate " + echoed[1], echoed[1] >= 100);
        // The level travels as a float and is cast to int to compare with the Level constant.
        assertEquals(NetWorkTools.Level.YQCallNetworkStateExcellent, (int) echoed[3]);
        assertEquals("PCMU/8000", stat(StatType.PAYLOAD));
        assertEquals("Speaker", stat(StatType.PLAYBACK));
        // Capture reports the earpiece while playback reports the speaker for this call.
        assertEquals("Earpiece", stat(StatType.CAPTURE));
        assertFalse(stat(StatType.DOWNLOAD_BW).startsWith("0.0"));
        assertEquals("0.0%", stat(StatType.RECEIVER_LOSS));
        assertTrue(stat(StatType.ROUNDTRIPDELAY).endsWith(" ms"));
        assertTrue(stat(StatType.JITTER).endsWith(" ms"));
        await(() -> definitions.contains("sent 1280x720") && definitions.contains("received 1280x720"), 5);
        hangUp(callId);
        // Hanging up empties both the audio and the video stats lists.
        assertTrue(NetWorkTools.getInstance().getAudioStatsList().isEmpty());
        assertTrue(NetWorkTools.getInstance().getVideoStatsList().isEmpty());

        // A locale that writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        // The finally block restores Locale.US even if an assertion fails, so later tests do not
        // run under the German locale.
        try (SipPeer silent = new SipPeer("uas.xml", 5071)) {
            sdk.loginWithServer("127.0.0.1:5071", YQTransportType.Udp, "1001", "secret");
            await(sdk::isLogin, 10);
            reports.clear();
            callId = establish("1002", false);
            await(() -> reports.size() >= 3, 10);
            float[] oneWay = reports.get(reports.size() - 1);
            // The rate must fall below two thirds of the first call's. An echoed rate of 120 means
            // oneWay must be under 80.
            assertTrue("rate " + oneWay[1], oneWay[1] < echoed[1] / 1.5);
            // The level is compared as a float against the first call's level and must be strictly
            // lower.
            assertTrue(oneWay[3] < echoed[3]);
            hangUp(callId);
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
