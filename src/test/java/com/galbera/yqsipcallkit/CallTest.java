/*
 * Runs the call lifecycle against SIP peers on localhost: outgoing and refused calls, incoming
 * calls answered, rejected or declined as a second call, hold, DTMF and INFO, per-call duration,
 * and listener removal. The converse listener `events` records each callback as a string of the
 * form kind:callId with extra fields. Tests await those strings with timeouts and use
 * events.lastId as the current call id. tearDown detaches the listener first, then hangs up and
 * waits until no call is left, so each test starts with zero calls.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends SdkTest {
    @After
    public void tearDown() {
        // Detached before hanging up, so teardown's own ended events do not land in the list.
        sdk.removeConverseListener(events);
        if (sdk.getCallsNumber() > 0) {
            // "any" is not a real call id. As unknownCallIdFallsBackToCurrentCall shows, an
            // unknown id falls back to the current call.
            sdk.hangup("any");
            await(() -> sdk.getCallsNumber() == 0, 10);
        }
    }

    @Test
    public void outgoingCallIsEstablishedAndHungUp() {
        String callId = establish("1002", false);
        // The first three events must arrive in exactly this order, all for the same call id.
        assertEquals(java.util.Arrays.asList("created:" + callId, "started:" + callId, "established:" + callId),
                events.list.subList(0, 3));
        assertTrue(server.messages().contains("INVITE sip:1002@127.0.0.1:5070"));
        sdk.hangup(callId);
        // A local hangup ends with reason NONE. A hangup by the peer ends with CALL_DISCONNECTED,
        // as in the incoming-call test.
        await(() -> events.has("ended:" + callId + ":NONE"), 10);
        await(() -> server.messages().contains("BYE sip:1002@127.0.0.1:5070"), 5);
    }

    @Test
    public void outgoingCallRefusals() {
        sdk.call("1603");
        await(() -> events.has("ended"), 10);
        assertTrue(events.has("denied"));
        // A declined call reports denied first, and its final event is the ended one carrying
        // DECLINED.
        assertTrue(events.has("ended") && events.list.get(events.list.size() - 1).endsWith("DECLINED"));
        events.list.clear();
        sdk.call("1486");
        await(() -> events.has("ended"), 10);
        assertTrue(events.list.get(events.list.size() - 1).endsWith("BUSY"));
        events.list.clear();
        sdk.call("1404");
        await(() -> events.has("ended"), 10);
        // Not-found produces a failed event with reason NOTFOUND for the same id, and the ended
        // event also carries NOTFOUND.
        assertTrue(events.has("failed") && events.list.contains("failed:" + events.lastId + ":NOTFOUND"));
        assertTrue(events.list.get(events.list.size() - 1).endsWith("NOTFOUND"));
    }

    @Test
    public void incomingCallIsAnsweredHeldAndEndedByPeer() throws Exception {
        try (SipPeer caller = new SipPeer("uac.xml", 5080, "-m", "1", "127.0.0.1:5060")) {
            await(() -> events.has("incoming"), 10);
            String callId = events.lastId;
            // The incoming event joins the remote address, the user part, the display name and a
            // boolean, separated by "|".
            assertTrue(events.list.get(0).endsWith(":sip:2002@127.0.0.1:5080|2002|Peer Two|false"));
            sdk.answer(callId);
            await(() -> events.has("established:" + callId), 10);
            // The test waits for the caller's SDP before it expects the remote hold.
            await(() -> caller.messages().contains("m=audio"), 5);
            await(() -> events.has("heldRemotely:" + callId), 10);
            VideoTest.Result mute = new VideoTest.Result();
            sdk.muteAudio(callId, true, mute);

            try (SipPeer second = new SipPeer("uac.xml", 5081, "-m", "1", "127.0.0.1:5060")) {
                // A second caller is refused with 603 while a call is active, and it is never
                // reported as incoming.
                await(() -> second.messages().contains("SIP/2.0 603"), 10);
                assertEquals(1, events.list.stream().filter(e -> e.startsWith("incoming")).count());
            }
            // The declined second call leaves the first one's counter, stats and mute as they were.
            long counted = lastDuration();
            // The first call's duration must keep growing after the second call is refused.
            await(() -> lastDuration() > counted, 3);
            assertFalse(NetWorkTools.getInstance().getAudioStatsList().isEmpty());
            assertTrue(audioManager.isMicrophoneMute());
            await(() -> events.has("ended:" + callId + ":CALL_DISCONNECTED"), 10);
        }
    }

    /**
     * Returns the highest duration number seen so far, or 0 if there is none. With "duration:1"
     * and "duration:3" in the list, it returns 3.
     */
    private long lastDuration() {
        return events.list.stream().filter(e -> e.startsWith("duration:"))
                .mapToLong(e -> Long.parseLong(e.substring("duration:".length()))).max().orElse(0);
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
        String first = establish("1002", false);
        // Durations are reported once per second, starting from 1.
        await(() -> events.list.contains("duration:2"), 5);
        assertTrue(events.list.contains("duration:1"));
        sdk.hangup(first);
        await(() -> events.has("ended"), 5);
        events.list.clear();
        establish("1002", false);
        await(() -> events.has("duration"), 5);
        // After the list is cleared, the new call's first duration is 1 again, not a continuation
        // of the previous call.
        assertEquals("duration:1", events.list.stream().filter(e -> e.startsWith("duration")).findFirst().get());
    }

    @Test
    public void holdAndResume() {
        String callId = establish("1002", false);
        sdk.pauseCall(callId);
        await(() -> events.has("held:" + callId), 10);
        // Holding the call sends SDP marked sendonly to the peer.
        assertTrue(server.messages().contains("a=sendonly"));
        sdk.restoreCall(callId);
        await(() -> events.has("unheld:" + callId), 10);
    }

    @Test
    public void dtmfAndInfoMessagesReachThePeer() {
        String callId = establish("1002", false);
        sdk.sendDTMF(callId, '5');
        await(() -> server.messages().contains("Signal=5"), 5);
        assertTrue(server.messages().contains("application/dtmf-relay"));
        // The type and subtype arguments become the Content-Type header, "application/json". The
        // map entry is sent as a header line.
        sdk.sendInfoMessage(callId, Collections.singletonMap("X-Event", "ring"), null, "application", "json",
                "{\"event\":1}", null);
        await(() -> server.messages().contains("{\"event\":1}"), 5);
        assertTrue(server.messages().contains("X-Event: ring"));
        assertTrue(server.messages().contains("Content-Type: application/json"));
    }

    @Test
    public void unknownCallIdFallsBackToCurrentCall() {
        String callId = establish("1002", false);
        sdk.hangup("no-such-call");
        await(() -> events.has("ended:" + callId), 10);
    }

    @Test
    public void removedConverseListenerHearsNothing() {
        sdk.removeConverseListener(events);
        sdk.call("1002");
        // The call is still created; only the callbacks are gone. The pause gives any stray event
        // time to show up.
        await(() -> sdk.getCallsNumber() == 1, 5);
        SipPeer.idle(1500);
        assertTrue(events.list.isEmpty());
    }
}
