/*
 * Manages speakerphone, Bluetooth SCO and audio focus through the system AudioManager.
 * setHandsFree records the requested flag, and switchHandsfreeBySystem applies it. When a wired,
 * USB or Bluetooth headset is present, the speaker is forced off and the flag cleared. Otherwise
 * the audio mode and speaker follow the flag and SCO is stopped. The flag, the AudioManager and
 * the focus request are static, so all instances and the static methods share them. The manager is
 * fetched lazily from whichever context gets there first and is replaced on each
 * requestAudioFocus.
 */
package com.galbera.yqsipcallkit.brocast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.galbera.yqsipcallkit.utils.DeviceUtils;

/**
 * 音频焦点管理（统一使用此类处理焦点抢占/释放）
 * <p>
 * audioFocusRequest 只有在 SDK >= 26 时才有效 所以前面有个版本区分
 */
public class YQHeadphoneControll {

    private final Context context;
    /**
     * Shared by all instances. setHandsFree, switchHandsfreeBySystem and getCurrentState can each
     * overwrite it.
     */
    private static boolean handsFree;
    private static AudioManager audioManager;
    /**
     * Set only on API 26 and above. abandonAudioFocus must be given this same object to release
     * the focus.
     */
    private static AudioFocusRequest audioFocusRequest;

    public YQHeadphoneControll(Context context) {
        this.context = context;
    }

    public boolean isHandsFree() {
        return handsFree;
    }

    /**
     * 一栈式切换
     *
     * @param hands 免提
     */
    public void setHandsFree(boolean hands) {
        handsFree = hands;
        // Passing -1 selects MODE_NORMAL when hands-free is requested.
        switchHandsfreeBySystem(-1);
    }

    /**
     * @param hands 免提
     * @param mode  -1默认 使用{@link AudioManager#MODE_NORMAL}作为播放模式
     */
    public void setHandsFree(boolean hands, int mode) {
        handsFree = hands;
        switchHandsfreeBySystem(mode);
    }




    /**
     * Only stops SCO. It does nothing if no AudioManager has been fetched yet.
     */
    public void closePlay() {
        exitBlutoothSCO(audioManager);
    }

    /**
     * A single static instance, so the pre-26 abandonAudioFocus(listener) call matches the
     * listener given at request time. Focus changes themselves are ignored.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
    };

    //以下是一些常用音频流的定义及其含义：
//    - **`STREAM_VOICE_CALL`**：用于电话呼叫时的音频播放。
//    - **`STREAM_SYSTEM`**：用于系统声音的播放，如触摸音、锁屏音等。
//    - **`STREAM_RING`**：用于声音呼叫（来电、短信通知等）的播放。
//    - **`STREAM_MUSIC`**：用于媒体播放，如音乐和视频的背景声音。
//    - **`STREAM_ALARM`**：用于闹钟声音的播放。
//    - **`STREAM_NOTIFICATION`**：用于通知声音的播放。
//    - **`STREAM_DTMF`**：用于拨号音的播放。
    public static void requestAudioFocus(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int request;
            // On HarmonyOS a ducking transient gain is requested. Elsewhere a plain transient gain
            // is requested.
            if (DeviceUtils.isHarmonyOs()) {
                request = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
            } else {
                request = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest.Builder audioFocusRequestBuilder = new AudioFocusRequest.Builder(request);
                audioFocusRequestBuilder.setFocusGain(request);
                AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
                attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
                audioFocusRequestBuilder.setAudioAttributes(attributesBuilder.build());
                audioFocusRequestBuilder.setOnAudioFocusChangeListener(focusChangeListener);
                // Delayed gain requires a listener on the builder, or build throws; the static
                // no-op listener satisfies that.
                audioFocusRequestBuilder.setAcceptsDelayedFocusGain(true);
                audioFocusRequest = audioFocusRequestBuilder.build();
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                // Below API 26 the gain is always AUDIOFOCUS_GAIN_TRANSIENT on STREAM_MUSIC,
                // whatever the HarmonyOS check chose.
                audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    public static void abandonAudioFocus() {
        if (audioManager != null) {
            //如果是高版本,使用requestBuilder 取消焦点
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                //取消焦点
                audioManager.abandonAudioFocus(focusChangeListener);
            }
        }
    }

    public static boolean getCurrentState(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Example: speaker on in MODE_IN_COMMUNICATION returns false. Only MODE_NORMAL with the
        // speaker on counts as hands-free, and the result replaces the shared flag.
        handsFree = audioManager.getMode() == AudioManager.MODE_NORMAL && audioManager.isSpeakerphoneOn();
        return handsFree;
    }

    private void switchHandsfreeBySystem(int mode) {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioManager != null) {
                // A headset overrides the request. For example, setHandsFree(true) with a wired
                // headset plugged in leaves handsFree false and the speaker off.
                if (isWiredHeadSetOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    handsFree = false;
                    audioManager.setSpeakerphoneOn(false);
                    // SCO is started on top of the wired branch when Bluetooth is present, and
                    // startBlutoothSCO keeps the mode at communication.
                    if (isBlutoothHeadSetOn()) {
                        startBlutoothSCO(audioManager);
                    }
                } else {
                    if (handsFree) {
                        // -1 means the default MODE_NORMAL. Any other value is passed to setMode
                        // as given.
                        if (mode == -1) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        } else {
                            audioManager.setMode(mode);
                        }
                    } else {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                    // The speaker follows the flag, and SCO is stopped because no headset was
                    // detected.
                    audioManager.setSpeakerphoneOn(handsFree);
                    exitBlutoothSCO(audioManager);
                }
            }
        } catch (Exception e) {
            // Any failure inverts the shared flag, then prints the stack trace.
            handsFree = !handsFree;
            e.printStackTrace();
        }
    }

    public AudioDeviceInfo getHeadsetAudioDeviceInfo() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Returns null when no such device is listed or the list is null.
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (audioDevices != null) {
            for (AudioDeviceInfo device : audioDevices) {
                // Returns the first wired, USB or Bluetooth output in the list.
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return device;
                }
            }
        }
        return null;
    }


    @SuppressLint("ObsoleteSdkInt")
    public boolean isWiredHeadSetOn() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        boolean isWiredHeadSetOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (audioDevices != null) {
                for (AudioDeviceInfo device : audioDevices) {
                    // The Bluetooth check sits inside the loop, so any Bluetooth output makes this
                    // true as long as the list is not empty.
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || isBlutoothHeadSetOn()) {
                        isWiredHeadSetOn = true;
                        break;
                    }
                }
            }
        } else {
            // Before API 23 the deprecated AudioManager queries are used, since getDevices is not
            // available.
            isWiredHeadSetOn = audioManager.isWiredHeadsetOn() || isBlutoothHeadSetOn();
        }
        return isWiredHeadSetOn;
    }

    @SuppressLint("ObsoleteSdkInt")
    public boolean isBlutoothHeadSetOn() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        boolean isBluetoothHeadSetOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0 (API 23) 及以上版本
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (audioDevices != null) {
                for (AudioDeviceInfo device : audioDevices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        isBluetoothHeadSetOn = true;
                        break;
                    }
                }
            }
        } else {
            isBluetoothHeadSetOn = audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
        }
        return isBluetoothHeadSetOn;
    }

    private void startBlutoothSCO(AudioManager am) {
        if (am == null) return;
        // Communication mode is set before SCO is started and marked on.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
    }


    //退出蓝牙服务
    private void exitBlutoothSCO(AudioManager audioManager) {
        if (audioManager != null) {
            // SCO is only torn down when it reports on, so calling this when SCO is already off
            // changes nothing.
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
    }

}
