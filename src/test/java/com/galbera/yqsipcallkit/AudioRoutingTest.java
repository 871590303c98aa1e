/*
 * Moves one call's audio between speaker, earpiece and a wired headset through the SDK's
 * hands-free calls, and checks microphone mute during and after the call. routedTo() is polled
 * with await after every request because the route changes after the request returns. The last
 * part shows that a headset still present overrides hands-free for the next call.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;

import com.galbera.yqsipcallkit.entity.YQAudioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest extends SdkTest {
    @Test
    public void callSoundIsRoutedBetweenDevices() {
        // Requested before the call, so the call starts on the speaker.
        sdk.buildHandsFree(true);
        String callId = establish("1002", false);
        await(() -> "Speaker".equals(routedTo()), 5);
        // With no argument, switchHandsFree flips between speaker and earpiece.
        sdk.switchHandsFree();
        await(() -> "Earpiece".equals(routedTo()), 5);
        assertEquals(YQAudioDevice.Earpiece, sdk.getCurrentOutAudioDevice());
        sdk.switchHandsFree();
        await(() -> "Speaker".equals(routedTo()), 5);

        // Asking for Headset while no headset is attached leaves the call on the earpiece. Adding
        // the device with notification then moves the route with no further call.
        sdk.switchHandsFree(YQAudioDevice.Headset);
        await(() -> "Earpiece".equals(routedTo()), 5);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        shadowOf(audioManager).addOutputDevice(headset, true);
        await(() -> "Headset".equals(routedTo()), 5);
        assertEquals(YQAudioDevice.Headset, sdk.getCurrentOutAudioDevice());
        assertTrue(Arrays.asList(sdk.getSupportOutAudioDevices()).contains(YQAudioDevice.Headset));

        VideoTest.Result mute = new VideoTest.Result();
        sdk.muteAudio(callId, true, mute);
        assertEquals("ok", mute.outcome);
        assertTrue(audioManager.isMicrophoneMute());
        hangUp(callId);
        // Hanging up clears the microphone mute that was set during the call.
        assertFalse(audioManager.isMicrophoneMute());

        // Hands-free is requested again, yet the still-connected headset wins for the new call.
        sdk.buildHandsFree(true);
        establish("1002", false);
        await(() -> "Headset".equals(routedTo()), 5);
        hangUp(events.lastId);
    }
}
