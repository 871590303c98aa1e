/*
 * Robolectric tests that run video calls against the SIPp peer from SdkTest. The first test checks
 * that camera control fails without a call. It then follows each SDP offer in the peer's message
 * log through toggling video (port 0 and back), closing the camera (recvonly) and reopening it
 * (sendrecv), and ends with a camera switch. The second lays out YQPlaneView and
 * YQCaptureTextureView from XML attributes and checks their geometry and rejected flag
 * combinations. It then hands them to the SDK and waits for the preview to take the 1280x720 shape
 * during a video call.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.galbera.yqsipcallkit.error.YQControllException;
import com.galbera.yqsipcallkit.widget.YQCaptureTextureView;
import com.galbera.yqsipcallkit.widget.YQPlaneView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends SdkTest {
    /** What a callback reported: "ok" or the error's class name. */
    static class Result extends YQCallKitConfig.YQControllCallback {
        /**
         * Stays null until a callback runs, so a null outcome means neither onSuccess nor onError
         * was called.
         */
        String outcome;

        @Override
        public void onSuccess() {
            outcome = "ok";
        }

        @Override
        public void onError(Throwable throwable) {
            outcome = throwable.getClass().getSimpleName();
        }
    }

    /** The video part of the last offer the peer got. */
    private static String lastVideoOffer() {
        String log = server.messages();
        // Everything from the last INVITE the peer logged onwards, so the result also holds any
        // later messages in the log.
        String invite = log.substring(log.lastIndexOf("INVITE sip:"));
        // If no "m=video" follows that INVITE, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        return invite.substring(invite.indexOf("m=video"));
    }

    /** Runs an update and waits until the peer has answered its offer and got our ACK. */
    private static void update(Runnable update) {
        int offers = count(server.messages(), "\nINVITE sip:");
        update.run();
        // Done when at least one more INVITE reached the log and every logged INVITE, the first
        // one included, has a matching ACK, i.e. the new offer was answered and acknowledged.
        await(() -> count(server.messages(), "\nINVITE sip:") > offers
                && count(server.messages(), "\nACK sip:") == count(server.messages(), "\nINVITE sip:"), 10);
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty parts, so "aXbX" split on "X" gives ["a", "b", ""] and
        // 3 - 1 = 2 matches; Pattern.quote stops the text being read as a regex.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void videoIsOfferedToggledAndCameraControlled() {
        Result noCall = new Result();
        // With no call in progress the callback gets a YQControllException rather than success.
        sdk.openCamera(noCall);
        assertEquals(YQControllException.class.getSimpleName(), noCall.outcome);
        assertFalse(sdk.isLocalVideoActive("none"));

        String callId = establish("1002", true);
        // (?s) lets .* cross line ends; the first digit 1-9 requires a non-zero video port, i.e.
        // an active video stream.
        assertTrue(lastVideoOffer().matches("(?s)m=video [1-9].*"));

        update(() -> sdk.toggleVideo(callId));
        // Port 0 keeps the video line in the offer but disables it, as the SDP offer/answer model
        // requires once a stream has been offered.
        assertTrue(lastVideoOffer().startsWith("m=video 0 "));
        update(() -> sdk.toggleVideo(callId));
        assertTrue(lastVideoOffer().matches("(?s)m=video [1-9].*"));

        update(() -> sdk.closeCamera(callId));
        // With the camera closed, the video is offered receive-only.
        assertTrue(lastVideoOffer().contains("a=recvonly"));
        Result open = new Result();
        update(() -> sdk.openCamera(callId, open));
        assertEquals("ok", open.outcome);
        assertTrue(sdk.isLocalVideoActive(callId));
        assertTrue(lastVideoOffer().contains("a=sendrecv"));

        Result switched = new Result();
        int before = sdk.getYQConfig().cameraType;
        sdk.switchCamera(switched);
        assertEquals("ok", switched.outcome);
        // 1 - before flips 0 to 1 and 1 to 0, so this expects cameraType to be one of those two
        // values.
        assertEquals(1 - before, sdk.getYQConfig().cameraType);
        sdk.hangup(callId);
        // Waits on the SDK's call count instead of an event, since events.list was not cleared
        // after establish.
        await(() -> sdk.getCallsNumber() == 0, 10);
    }

    private AttributeSet attributes(int attribute, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attribute, value).build();
    }

    private static void measure(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for, and layout at (0, 0)
        // fixes its position.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void videoViewsAreBuiltLaidOutAndHandedToTheCore() {
        YQPlaneView both = new YQPlaneView(context, attributes(R.attr.isOnlyLocal, "false"));
        both.setLocalSize(300, 400);
        measure(both, 1080, 1920);
        View local = both.getLocalTextureView();
        // The local view sits in the bottom-right corner: 1080 - 300 = 780 and 1920 - 400 = 1520.
        assertEquals(780, local.getLeft());
        assertEquals(1520, local.getTop());
        assertEquals(300, local.getWidth());
        assertEquals(1080, both.getRemoteTextureView().getWidth());
        both.setLocalSize(200, 300);
        // A new local size shows only after the container is measured again.
        measure(both, 1080, 1920);
        assertEquals(200, local.getWidth());
        // Lower down in its parent, the small view still sits in the container's bottom-right corner.
        both.layout(0, 100, 1080, 2020);
        // Child positions are relative to the container, so its height 2020 - 100 = 1920 minus the
        // local height 300 gives 1620, not 1720.
        assertEquals(1620, local.getTop());
        assertNull(new YQPlaneView(context, attributes(R.attr.isOnlyLocal, "true")).getRemoteTextureView());
        assertNull(new YQPlaneView(context, attributes(R.attr.isOnlyRemote, "true")).getLocalTextureView());
        AttributeSet bothFlags = Robolectric.buildAttributeSet().addAttribute(R.attr.isOnlyLocal, "true")
                .addAttribute(R.attr.isOnlyRemote, "true").build();
        // isOnlyLocal and isOnlyRemote together are refused when the view is built.
        assertThrows(RuntimeException.class, () -> new YQPlaneView(context, bothFlags));

        YQCaptureTextureView remote = new YQCaptureTextureView(context, attributes(R.attr.yq_belong, "2"));
        YQCaptureTextureView preview = new YQCaptureTextureView(context, attributes(R.attr.yq_belong, "1"));
        assertFalse(remote.isLocal());
        // With these views the three-view overload throws IllegalArgumentException instead of
        // accepting them.
        assertThrows(IllegalArgumentException.class,
                () -> sdk.setTextureView(remote, preview, new TextureView(context)));
        sdk.setYQPlaneView(both);
        sdk.setTextureView(remote, preview);
        measure(preview, 1080, 1920);

        establish("1002", true);
        await(() -> {
            // Measured again on each poll, because the preview's new size only shows after a
            // measure pass.
            measure(preview, 1080, 1920);
            // 1080 * 720 / 1280 = 607 in integer arithmetic, i.e. the 1080-wide preview at the
            // 1280x720 aspect ratio.
            return preview.getMeasuredHeight() == 1080 * 720 / 1280;
        }, 10);
        assertNotNull(both.getRemoteTextureView());
        sdk.hangup(events.lastId);
        await(() -> sdk.getCallsNumber() == 0, 10);

        sdk.setTextureView(new TextureView(context));
        // After the call has ended, this only has to return without throwing, since nothing is
        // asserted.
        NetWorkTools.getDefinitionListener.getSentDefinition(1280, 720);
    }
}
