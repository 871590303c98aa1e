/*
 * Responds to wired-headset and Bluetooth broadcasts by moving call audio to the new device and
 * reporting through StateChange whether a headset is in use. Before switching to a headset it
 * records the output device that was active, at most once per second. On unplug or Bluetooth
 * disconnect it switches back to that recorded device. Routing changes only while the core reports
 * at least one call, but the callback still fires when there is none. Wired plug and unplug are
 * acted on after 500 ms on the main thread, while Bluetooth events are acted on immediately.
 */
package com.galbera.yqsipcallkit.brocast;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.galbera.yqsipcallkit.YQSdkWrapperImpl;
import com.galbera.yqsipcallkit.entity.YQAudioDevice;
import com.galbera.yqsipcallkit.entity.YQConfig;
import com.galbera.yqsipcallkit.utils.LogKt;
import com.galbera.yqsipcallkit.wrapper.YQCoreManager;
import com.galbera.yqsipcallkit.wrapper.YQCoreManagerImpl;

public class HeadsetBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetBroadcast";
    /**
     * The device to return to after a headset goes away. It is null until the first save and is
     * only ever overwritten with a non-null value.
     */
    private YQAudioDevice originAudioDevice;
    /**
     * Refreshed on every onReceive. Both headset checks read it, so they report false until the
     * first broadcast arrives.
     */
    private AudioManager audioManager = null;
    private final static String EXTRAS_STATE = "state";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last accepted save, used to ignore saves that come less than 1000 ms apart.
     */
    private long lastChangedTime = 0;
    private final YQCoreManager coreManager;

    private void tempSaveOriginAudioDevice() {
        //目的是为了保存 插入耳机之前的音频输出设备
        long currTime = System.currentTimeMillis();
        // Example: a wired plug saves at t=0. A Bluetooth connect at t=600 is ignored, so
        // originAudioDevice stays the speaker or earpiece used before any headset.
        if (currTime - lastChangedTime > 1000) {
            if (coreManager.getCurrentOutAudioDevice() != null) {
                originAudioDevice = coreManager.getCurrentOutAudioDevice();
            }
            // Advanced even when the core reported no device, so that case also blocks saving for
            // the next second.
            lastChangedTime = currTime;
            LogKt.Loges(TAG, "tempSaveOriginAudioDevice originAudioDevice = " + originAudioDevice);
        }
    }

    private YQConfig getYQConfig() {
        return YQSdkWrapperImpl.getInstance().getYQConfig();
    }


    public HeadsetBroadcastReceiver(YQCoreManager coreManager, StateChange stateChange) {
        this.coreManager = coreManager;
        this.stateChange = stateChange;
    }

    /**
     * Called on every handled branch without a null check, so the constructor must be given a
     * non-null StateChange.
     */
    public StateChange stateChange;

    public interface StateChange {
        void change(boolean useHeadSet);
    }

    private boolean haveCall() {
        // Only YQCoreManagerImpl exposes the core call count. Any other manager yields false, so
        // audio is never rerouted, though StateChange is still called.
        if (coreManager instanceof YQCoreManagerImpl) {
            return ((YQCoreManagerImpl) coreManager).getCore().getCallsNb() > 0;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // A missing intent, action or context ends handling before any audio state is touched.
        if (action == null || context == null) return;
        // The application context is used so that the service lookup does not depend on the
        // caller's context.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        if (haveCall()) {
            // During a call the mode is set to communication for every received action, before any
            // routing below.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            if (intent.hasExtra(EXTRAS_STATE)) {
                // hasExtra has been checked, so the default 0 is never used here.
                int headSetStatus = intent.getIntExtra(EXTRAS_STATE, 0);
                LogKt.Loges(TAG, "Headphone status " + headSetStatus + " originAudioDevice = " + originAudioDevice + " action = " + action);
                // Bluetooth takes precedence: if any Bluetooth output is listed, a wired plug or
                // unplug event is treated as Bluetooth in use, and the state value is ignored.
                if (isBlutoothHeadSetOn()) {
                    tempSaveOriginAudioDevice();
                    if (haveCall()) {
                        coreManager.switchHandsFree(YQAudioDevice.Bluetooth);
                    }
                    stateChange.change(true);
                } else if (headSetStatus == 0) {
                    //0是拔掉耳机
                    mainHandler.postDelayed(() -> {
                        if (originAudioDevice != null) {
                            if (haveCall()) {
                                coreManager.switchHandsFree(originAudioDevice);
                            }
                            stateChange.change(false);
                        }
                    }, 500);
                } else {
                    //插入耳机
                    mainHandler.postDelayed(() -> {
                        LogKt.Loges(TAG, "Use headphones");
                        tempSaveOriginAudioDevice();
                        if (haveCall()) {
                            coreManager.switchHandsFree(YQAudioDevice.Headset);
                        }
                        stateChange.change(true);
                    }, 500);
                }
            }
        } else {
            LogKt.Loges(TAG, "Bluetooth headset change " + intent.getAction());
            //只有蓝牙达到某种条件才能自动切换蓝牙
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    LogKt.Loges(TAG, "bluetoothState " + bluetoothState);
                    switch (bluetoothState) {
                        case BluetoothAdapter.STATE_OFF://蓝牙已关闭
                        case BluetoothAdapter.STATE_TURNING_OFF://蓝牙正在关闭
                            if (haveCall()) {
                                coreManager.switchHandsFree(originAudioDevice);
                            }
                            stateChange.change(false);
                            break;
                        // Turning Bluetooth on does nothing by itself; audio moves only on a later
                        // A2DP connected event.
                        case BluetoothAdapter.STATE_ON://蓝牙已开启
                            break;
                    }
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    int bluetoothA2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    LogKt.Loges(TAG, "bluetoothA2dpState " + bluetoothA2dpState);
                    switch (bluetoothA2dpState) {
                        case BluetoothProfile.STATE_DISCONNECTED:
                        case BluetoothProfile.STATE_DISCONNECTING:
                            if (haveCall()) {
                                coreManager.switchHandsFree(originAudioDevice);
                            }
                            stateChange.change(false);
                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            // The current device is saved before switching, so that a later
                            // disconnect can return to it.
                            tempSaveOriginAudioDevice();
                            if (haveCall()) {
                                coreManager.switchHandsFree(YQAudioDevice.Bluetooth);
                            }
                            stateChange.change(true);
                            break;
                    }
                    break;
            }
        }
    }

    //判断蓝牙耳机是否连接
    private boolean isBlutoothHeadSetOn() {
        if (audioManager == null) {
            return false;
        }
        // Any SCO or A2DP output in the list counts as a Bluetooth headset, whether or not audio
        // is routed to it.
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (audioDevices == null || audioDevices.length == 0) {
            // 没有任何输出设备，自然也没有蓝牙耳机
            return false;
        }
        for (AudioDeviceInfo device : audioDevices) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }
        return false;
    }

    private boolean isWiredHeadSetOn() {

        if (audioManager == null) {
            return false;
        }
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (audioDevices != null) {
            for (AudioDeviceInfo device : audioDevices) {
                // The Bluetooth check sits inside the loop, so it is true whenever a Bluetooth
                // output exists and at least one output of any type is listed.
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                        || isBlutoothHeadSetOn()) {
                    return true;
                }
            }
        }
        return false;
    }
}
