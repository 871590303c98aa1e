/*
 * Checks, under Robolectric, how incoming calls use the ringtone and audio focus, then how
 * YQHeadphoneControll switches the audio manager between speaker, wired and Bluetooth outputs. A
 * SIP peer started from uac.xml calls the SDK twice. The first call, with native ringing on, is
 * answered. The second, with ringing off, is rejected. Shadow media players are collected through
 * a create listener, so the test can see whether a ringtone player is running. After the calls,
 * shadow output devices are added one at a time and the headset queries are checked after each
 * addition.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;

import com.galbera.yqsipcallkit.brocast.YQHeadphoneControll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest extends SdkTest {

    @Test
    public void callsRingTakeAudioFocusAndSetTheSpeaker() throws Exception {
        // Players are appended from the create listener and read by polling assertions, so a
        // copy-on-write list avoids concurrent modification during those reads.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // ShadowMediaPlayer needs media info registered for a data source before it can play it.
        // Here the default ringtone URI gets a 60000 ms duration, so it stays STARTED until
        // something stops it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(60000, 0));

        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        sdk.buildNativeRinging(true);
        try (SipPeer caller = new SipPeer("uac.xml", 5080, "-m", "1", "127.0.0.1:5060")) {
            await(() -> events.has("incoming"), 10);
            // Ringing requests transient focus, not permanent gain.
            assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
            assertTrue(players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
            sdk.answer(events.lastId);
            await(() -> events.has("established"), 10);
            // Answering must stop every ringtone player that was started.
            assertTrue(players.stream().noneMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
            await(() -> events.has("ended"), 10);
            // A fixed pause gives the focus release time to happen after the ended event, before
            // the check.
            SipPeer.idle(900);
            assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        }

        // Both lists are cleared so the second call's assertions see only its own players and
        // events. That caller also uses its own port, 5081.
        players.clear();
        events.list.clear();
        sdk.buildNativeRinging(false);
        try (SipPeer caller = new SipPeer("uac.xml", 5081, "-m", "1", "127.0.0.1:5060")) {
            await(() -> events.has("incoming"), 10);
            // With native ringing off, no media player is created at all, not merely left
            // unstarted.
            assertTrue(players.isEmpty());
            sdk.reject(events.lastId);
            await(() -> events.has("ended"), 10);
        }

        YQHeadphoneControll headphones = new YQHeadphoneControll(context);
        headphones.setHandsFree(true);
        // Hands-free on its own means normal mode with the speaker on. Turning it off returns to
        // communication mode with the speaker off.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        headphones.setHandsFree(false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        // The built-in speaker counts as neither a wired nor a Bluetooth headset.
        shadowOf(audioManager).addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), false);
        assertFalse(headphones.isWiredHeadSetOn() || headphones.isBlutoothHeadSetOn());
        shadowOf(audioManager).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), false);
        assertTrue(headphones.isWiredHeadSetOn());
        assertFalse(headphones.isBlutoothHeadSetOn());
        shadowOf(audioManager).addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), false);
        assertTrue(headphones.isBlutoothHeadSetOn());
        // With wired headphones and Bluetooth SCO both present, the headset device returned is the
        // wired one.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, headphones.getHeadsetAudioDeviceInfo().getType());
        // With a headset and Bluetooth on, hands-free gives way to a SCO link in communication mode.
        headphones.setHandsFree(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isBluetoothScoOn());
    }
}
