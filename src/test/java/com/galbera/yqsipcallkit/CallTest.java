package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbera.yqsipcallkit.entity.YQCallEndReason;
import com.galbera.yqsipcallkit.entity.YQTransportType;
import com.galbera.yqsipcallkit.error.YQCallException;
import com.galbera.yqsipcallkit.listeners.defaultimpl.YQDefaultConverseListenerImpl;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static SipPeer server;
    private final YQCallSdkManager sdk = YQCallSdkManager.getInstance();
    private final Events events = new Events();

    /** Records each converse event as "name:callId[:detail]". */
    static class Events extends YQDefaultConverseListenerImpl {
        final List<String> list = new CopyOnWriteArrayList<>();
        volatile String lastId;

        boolean has(String event) {
            return list.stream().anyMatch(e -> e.startsWith(event));
        }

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
            add("incoming", callId, uri + "|" + username + "|" + displayName + "|" + video);
        }

        @Override
        public void onDurationCount(long count) {
            list.add("duration:" + count);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SipPeer("uas.xml", 5070);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void setUp() {
        sdk.init(RuntimeEnvironment.getApplication());
        sdk.addConverseListener(events);
        if (!sdk.isLogin()) {
            sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
            await(sdk::isLogin, 10);
        }
    }

    @After
    public void tearDown() {
        sdk.removeConverseListener(events);
        if (sdk.getCallsNumber() > 0) {
            sdk.hangup("any");
            await(() -> sdk.getCallsNumber() == 0, 10);
        }
    }

    private String establish(String number) {
        sdk.call(number);
        await(() -> events.has("established"), 10);
        return events.lastId;
    }

    @Test
    public void outgoingCallIsEstablishedAndHungUp() {
        String callId = establish("1002");
        assertEquals(java.util.Arrays.asList("created:" + callId, "started:" + callId, "established:" + callId),
                events.list.subList(0, 3));
        assertTrue(server.messages().contains("INVITE sip:1002@127.0.0.1:5070"));
        sdk.hangup(callId);
        await(() -> events.has("ended:" + callId + ":NONE"), 10);
        await(() -> server.messages().contains("BYE sip:1002@127.0.0.1:5070"), 5);
    }

    @Test
    public void outgoingCallRefusals() {
        sdk.call("1603");
        await(() -> events.has("ended"), 10);
        assertTrue(events.has("denied"));
        assertTrue(events.has("ended") && events.list.get(events.list.size() - 1).endsWith("DECLINED"));
        events.list.clear();
        sdk.call("1486");
        await(() -> events.has("ended"), 10);
        assertTrue(events.list.get(events.list.size() - 1).endsWith("BUSY"));
        events.list.clear();
        sdk.call("1404");
        await(() -> events.has("ended"), 10);
        assertTrue(events.has("failed") && events.list.contains("failed:" + events.lastId + ":NOTFOUND"));
        assertTrue(events.list.get(events.list.size() - 1).endsWith("NOTFOUND"));
    }

    @Test
    public void incomingCallIsAnsweredHeldAndEndedByPeer() throws Exception {
        try (SipPeer caller = new SipPeer("uac.xml", 5080, "-m", "1", "127.0.0.1:5060")) {
            await(() -> events.has("incoming"), 10);
            String callId = events.lastId;
            assertTrue(events.list.get(0).endsWith(":sip:2002@127.0.0.1:5080|2002|Peer Two|false"));
            sdk.answer(callId);
            await(() -> events.has("established:" + callId), 10);
            await(() -> caller.messages().contains("m=audio"), 5);
            await(() -> events.has("heldRemotely:" + callId), 10);

            try (SipPeer second = new SipPeer("uac.xml", 5081, "-m", "1", "127.0.0.1:5060")) {
                await(() -> second.messages().contains("SIP/2.0 603"), 10);
                assertEquals(1, events.list.stream().filter(e -> e.startsWith("incoming")).count());
            }
            await(() -> events.has("ended:" + callId + ":CALL_DISCONNECTED"), 10);
        }
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        try (SipPeer caller = new SipPeer("uac.xml", 5082, "-m", "1", "127.0.0.1:5060")) {
            await(() -> events.has("incoming"), 10);
            sdk.reject(events.lastId);
            await(() -> caller.messages().contains("SIP/2.0 603"), 10);
            await(() -> events.has("ended"), 5);
        }
    }

    @Test
    public void durationCountsFromOneOnEachCall() {
        String first = establish("1002");
        await(() -> events.list.contains("duration:2"), 5);
        assertTrue(events.list.contains("duration:1"));
        sdk.hangup(first);
        await(() -> events.has("ended"), 5);
        events.list.clear();
        establish("1002");
        await(() -> events.has("duration"), 5);
        assertEquals("duration:1", events.list.stream().filter(e -> e.startsWith("duration")).findFirst().get());
    }

    @Test
    public void holdAndResume() {
        String callId = establish("1002");
        sdk.pauseCall(callId);
        await(() -> events.has("held:" + callId), 10);
        assertTrue(server.messages().contains("a=sendonly"));
        sdk.restoreCall(callId);
        await(() -> events.has("unheld:" + callId), 10);
    }

    @Test
    public void dtmfAndInfoMessagesReachThePeer() {
        String callId = establish("1002");
        sdk.sendDTMF(callId, '5');
        await(() -> server.messages().contains("Signal=5"), 5);
        assertTrue(server.messages().contains("application/dtmf-relay"));
        sdk.sendInfoMessage(callId, Collections.singletonMap("X-Event", "ring"), null, "application", "json",
                "{\"event\":1}", null);
        await(() -> server.messages().contains("{\"event\":1}"), 5);
        assertTrue(server.messages().contains("X-Event: ring"));
        assertTrue(server.messages().contains("Content-Type: application/json"));
    }

    @Test
    public void unknownCallIdFallsBackToCurrentCall() {
        String callId = establish("1002");
        sdk.hangup("no-such-call");
        await(() -> events.has("ended:" + callId), 10);
    }

    @Test
    public void removedConverseListenerHearsNothing() {
        sdk.removeConverseListener(events);
        sdk.call("1002");
        await(() -> sdk.getCallsNumber() == 1, 5);
        SipPeer.idle(1500);
        assertTrue(events.list.isEmpty());
    }
}
