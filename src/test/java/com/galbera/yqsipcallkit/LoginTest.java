/*
 * Covers registration against the local SIP server on port 5070: digest login with a custom
 * User-Agent, a wrong password with limited retries, logout and shutdown unregistering, duplicate
 * states reported once, re-login replacing the account, a removed listener, and TCP transport. The
 * anonymous listener turns each callback into a short string in sipEvents, and tests assert their
 * order and counts. Server traffic is counted by splitting the server's message log on a marker
 * string.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbera.yqsipcallkit.entity.YQTransportType;
import com.galbera.yqsipcallkit.listeners.defaultimpl.YQDefaultSipStateChangeListenerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTest {
    /**
     * Filled from SDK callbacks and read by polling in the test, so a copy-on-write list is used.
     */
    private final List<String> sipEvents = new CopyOnWriteArrayList<>();
    private final YQDefaultSipStateChangeListenerImpl listener = new YQDefaultSipStateChangeListenerImpl() {
        @Override
        public void userLogining() {
            sipEvents.add("logining");
        }

        @Override
        public void userDidRegisteSuccess(String message) {
            sipEvents.add("success");
        }

        @Override
        public void userDidRegisteFail(String message) {
            // The message is kept so a test can tell the failure reason, for example
            // "fail:Forbidden".
            sipEvents.add("fail:" + message);
        }

        @Override
        public void createUserFail(String message) {
            sipEvents.add("createFail");
        }

        @Override
        public void userDeleting() {
            sipEvents.add("deleting");
        }

        @Override
        public void userLogoutSuccess() {
            sipEvents.add("logout");
        }

        @Override
        public void userClientShutdown() {
            sipEvents.add("shutdown");
        }
    };

    @Before
    @Override
    public void setUp() {
        sdk.init(context);
        sdk.addSipStateChangeListener(listener);
    }

    @After
    public void tearDown() {
        // Removed so the shared SDK instance stops calling into this test instance's list after
        // the test ends.
        sdk.removeSipStateChangeListener(listener);
    }

    @Test
    public void loginRegistersWithDigestAndUserAgent() {
        // The fifth argument becomes the User-Agent header of the REGISTER.
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret", "LoginTestAgent");
        await(() -> sipEvents.contains("success"), 10);
        assertTrue(sdk.isLogin());
        assertEquals("logining", sipEvents.get(0));
        assertTrue(server.messages().contains("User-Agent: LoginTestAgent"));
        assertTrue(server.messages().contains("Authorization: Digest"));
    }

    @Test
    public void wrongPasswordFailsAndRetries() {
        int before = refusals();
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "wrong");
        await(() -> sipEvents.contains("fail:Forbidden"), 10);
        // A refused registration also reports createFail alongside the fail callback.
        assertTrue(sipEvents.contains("createFail"));
        assertFalse(sdk.isLogin());
        // The first refusal brings one new REGISTER; the second, within 3 s of it, brings none.
        await(() -> refusals() == before + 2, 10);
        SipPeer.idle(2000);
        // No third refusal arrives within the next 2 s.
        assertEquals(before + 2, refusals());
    }

    private int refusals() {
        // A limit of -1 keeps trailing empty parts, so parts minus one equals occurrences. "a 403
        // Forbidden b 403 Forbidden" splits into 3 parts, giving 2.
        return server.messages().split("403 Forbidden", -1).length - 1;
    }

    @Test
    public void logoutAndShutDownUnregister() {
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
        await(sdk::isLogin, 10);
        sipEvents.clear();
        sdk.loginOut();
        await(() -> sipEvents.contains("logout"), 10);
        // deleting is reported before logout.
        assertEquals("deleting", sipEvents.get(0));
        assertFalse(sdk.isLogin());
        // Logging out sends a REGISTER with Expires: 0.
        assertTrue(server.messages().contains("Expires: 0"));

        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
        await(sdk::isLogin, 10);
        sipEvents.clear();
        // Here the part count is kept, not the occurrence count. Waiting for length > unregisters
        // + 1 therefore needs at least two new occurrences: with 3 before, unregisters is 4, and
        // the wait ends at 6 parts, which is 5 occurrences.
        int unregisters = server.messages().split("Expires: 0", -1).length;
        sdk.shutDown();
        // shutDown reports the shutdown callback before returning; only the unregister traffic
        // needs waiting for.
        assertTrue(sipEvents.contains("shutdown"));
        await(() -> server.messages().split("Expires: 0", -1).length > unregisters + 1, 10);
    }

    @Test
    public void repeatedStateIsReportedOnce() {
        int answered = server.messages().split("SIP/2.0 200 OK", -1).length;
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
        // answered is occurrences plus one, so length > answered means at least one new 200 OK.
        await(() -> server.messages().split("SIP/2.0 200 OK", -1).length > answered, 10);
        SipPeer.idle(500);
        // Two logins in a row that reach the registered state report success only once.
        assertEquals(1, sipEvents.stream().filter("success"::equals).count());
    }

    @Test
    public void loginAgainReplacesTheAccount() {
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
        await(() -> sipEvents.contains("success"), 10);
        int unregisters = server.messages().split("Expires: 0", -1).length;
        sipEvents.clear();
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
        await(() -> server.messages().split("Expires: 0", -1).length > unregisters + 1, 10);
        await(() -> sipEvents.contains("success"), 10);
        SipPeer.idle(500);
        assertTrue(sdk.isLogin());
        // Re-login unregisters the old account on the wire but reports neither deleting nor
        // logout.
        assertFalse(sipEvents.contains("deleting") || sipEvents.contains("logout"));
    }

    @Test
    public void removedListenerHearsNothing() {
        sdk.loginWithServer("127.0.0.1:5070", YQTransportType.Udp, "1001", "secret");
        await(sdk::isLogin, 10);
        sdk.removeSipStateChangeListener(listener);
        sipEvents.clear();
        sdk.loginOut();
        await(() -> !sdk.isLogin(), 10);
        SipPeer.idle(500);
        // After removal, the listener receives neither deleting nor logout.
        assertTrue(sipEvents.isEmpty());
    }

    @Test
    public void tcpTransportRegisters() throws Exception {
        // A separate server on 5071 is started with TCP options, and the pause gives it time to
        // start listening.
        try (SipPeer tcpServer = new SipPeer("uas.xml", 5071, "-t", "t1")) {
            SipPeer.idle(300);
            sdk.loginWithServer("127.0.0.1:5071", YQTransportType.Tcp, "1001", "secret");
            await(() -> sipEvents.contains("success"), 10);
            // The Via header shows the REGISTER went over TCP.
            assertTrue(tcpServer.messages().contains("SIP/2.0/TCP"));
        }
    }
}
