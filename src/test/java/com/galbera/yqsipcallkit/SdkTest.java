package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.galbera.yqsipcallkit.entity.YQCallEndReason;
import com.galbera.yqsipcallkit.entity.YQTransportType;
import com.galbera.yqsipcallkit.error.YQCallException;
import com.galbera.yqsipcallkit.listeners.defaultimpl.YQDefaultConverseListenerImpl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A logged-in SDK with SIPp as registrar and callee on 127.0.0.1:5070, and the converse events it reports.
 */
abstract class SdkTest {
    /**
     * Shared by every test of a subclass: created in startServer and closed in stopServer, so its
     * message log grows across all tests of that class.
     */
    static SipPeer server;
    /**
     * The same instance for every test, so a login from an earlier test is still in place and
     * setUp skips it.
     */
    final YQCallSdkManager sdk = YQCallSdkManager.getInstance();
    final Events events = new Events();
    final Application context = RuntimeEnvironment.getApplication();
    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    /** Records each converse event as "name:callId[:detail]". */
    static class Events extends YQDefaultConverseListenerImpl {
        /**
         * A copy-on-write list lets has() stream over entries while callbacks are still adding to
         * it, without a ConcurrentModificationException.
         */
        final List<String> list = new CopyOnWriteArrayList<>();
        volatile String lastId;

        /**
         * A prefix match: has("ended") is true for any "ended:<callId>:<reason>" entry recorded
         * since the list was last cleared.
         */
        boolean has(String event) {
            return list.stream().anyMatch(e -> e.startsWith(event));
        }

        /**
         * Every call event overwrites lastId, so it names the call of the most recent event, not
         * necessarily the call a test is waiting on.
         */
        private void add(String name, String callId, Object detail) {
            lastId = callId;
            list.add(name + ":" + callId + (detail == null ? "" : ":" + detail));
        }

        @Override
        public void onCallCreated(String callId) {
            add("created", callId, null);
        }

        @Override
        public void onCallStarted(String callId) {
            add("started", callId, null);
        }

        @Override
        public void onCallEstablished(String callId) {
            add("established", callId, null);
        }

        @Override
        public void onCallEnded(String callId, YQCallEndReason reason) {
            add("ended", callId, reason.name());
        }

        @Override
        public void onCallFailed(String callId, YQCallException exception) {
            add("failed", callId, exception.getReason().name());
        }

        @Override
        public void onCallDenied(String callId) {
            add("denied", callId, null);
        }

        @Override
        public void onCallHeld(String callId) {
            add("held", callId, null);
        }

        @Override
        public void onCallUnheld(String callId) {
            add("unheld", callId, null);
        }

        @Override
        public void onCallHeldRemotely(String callId) {
            add("heldRemotely", callId, null);
        }

        @Override
        public void onIncomingCallReceived(String callId, String uri, String username, String displayName, boolean video) {
            // The detail joins four values with "|", so a voice call from 1002 gives
            // "incoming:<callId>:<uri>|1002|<displayName>|false".
            add("incoming", callId, uri + "|" + username + "|" + displayName + "|" + video);
        }

        @Override
        public void onDurationCount(long count) {
            // Carries no call id, so lastId is left unchanged.
            list.add("duration:" + count);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // SIPp plays uas.xml on port 5070 and, by SipPeer's port + 1000 rule, takes media on 6070,
        // echoing the RTP it receives.
        server = new SipPeer("uas.xml", 5070, "-rtp_echo");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void setUp() {
        sdk.init(context);
        sdk.addConverseListener(events);
        // Login is awaited for up to 10 s while the main looper runs; if it never happens, await
        // fails the test with an assertion error.
        if (!sdk.isLogin()) {
            sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
            await(sdk::isLogin, 10);
        }
    }

    String establish(String number, boolean video) {
        // Cleared first so that an "established" entry left by an earlier call cannot end the wait
        // early.
        events.list.clear();
        sdk.call(number, video);
        await(() -> events.has("established"), 10);
        // The id carried by the latest event, which is the new call's id as long as no other call
        // reported anything after it was established.
        return events.lastId;
    }

    /** The device the core last routed the call's sound to, as the library logged it. */
    static String routedTo() {
        // Walks the log from newest to oldest, so the last routing wins; a message "
        // onAudioDeviceChanged Speaker" gives "Speaker", and null means no routing was logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YQCoreManagerImpl");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(" onAudioDeviceChanged ")) {
                return logs.get(i).msg.substring(" onAudioDeviceChanged ".length());
            }
        }
        return null;
    }

    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    void hangUp(String callId) {
        sdk.hangup(callId);
        // Not cleared beforehand, so an "ended" entry from an earlier call in the same list also
        // ends the wait.
        await(() -> events.has("ended"), 10);
    }
}
