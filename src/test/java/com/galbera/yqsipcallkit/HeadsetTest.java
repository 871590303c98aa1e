/*
 * Checks that headset-plug and Bluetooth A2DP connection broadcasts reach the listener passed to
 * registerHeadSet and move an active call's audio route. It also checks that unregisterRtcReceiver
 * stops further deliveries. Before each broadcast, the shadow audio manager's device list is
 * changed so the route decision sees the new device. changes collects one boolean per delivered
 * broadcast: true for plug and connect, false for unplug.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest extends SdkTest {

    @Test
    public void headsetAndBluetoothBroadcastsRerouteTheCall() {
        // Written from the broadcast callback and read by polling in the test, hence a
        // copy-on-write list.
        List<Boolean> changes = new CopyOnWriteArrayList<>();
        sdk.buildHandsFree(false);
        String callId = establish("1002", false);
        await(() -> "Earpiece".equals(routedTo()), 5);
        sdk.registerHeadSet(context, changes::add);

        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // Added without notifying, so the plug broadcast, not a device-change callback, is what
        // moves the route.
        shadowOf(audioManager).addOutputDevice(headset, false);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        await(() -> changes.contains(true), 5);
        await(() -> "Headset".equals(routedTo()), 5);

        shadowOf(audioManager).removeOutputDevice(headset, false);
        SipPeer.idle(1100);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await(() -> changes.contains(false), 5);
        await(() -> "Earpiece".equals(routedTo()), 5);

        // Both an SCO and an A2DP device are present when the connect broadcast arrives, and the
        // route is reported as "Bluetooth".
        shadowOf(audioManager).addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), false);
        shadowOf(audioManager).addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), false);
        context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // The third entry is the Bluetooth connect, which is reported as true.
        await(() -> changes.size() == 3, 5);
        assertEquals(true, changes.get(2));
        await(() -> "Bluetooth".equals(routedTo()), 5);

        sdk.unregisterRtcReceiver(context);
        context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // After unregistering, the disconnect broadcast must not add a fourth entry. The pause
        // gives a late delivery time to appear.
        SipPeer.idle(700);
        assertEquals(3, changes.size());
        hangUp(callId);
    }
}
