/*
 * Declares the media and device controls that every core manager offers. These cover adding and
 * removing listeners for SIP registration state and call events, switching hands-free either way
 * or to a chosen YQAudioDevice, and registering a headset broadcast receiver against a Context.
 * They also cover muting, opening, closing and switching the camera, passing in the views that
 * draw video, and listening for signal level and definition. Methods that take a callId act on one
 * call; their overloads take none.
 */
package com.galbera.yqsipcallkit.wrapper;

import android.content.Context;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galbera.yqsipcallkit.NetWorkTools;
import com.galbera.yqsipcallkit.YQCallKitConfig;
import com.galbera.yqsipcallkit.brocast.HeadsetBroadcastReceiver;
import com.galbera.yqsipcallkit.entity.YQAudioDevice;
import com.galbera.yqsipcallkit.listeners.YQConverseListener;
import com.galbera.yqsipcallkit.listeners.YQGetDefinitionListener;
import com.galbera.yqsipcallkit.listeners.YQSipStateChangeListener;
import com.galbera.yqsipcallkit.widget.YQPlaneView;

/**
 * Package-private, so code outside this package reaches these methods only through the public
 * YQCoreManager that extends it.
 */
interface YQBaseControll {
    void addSipStateChangeListener(YQSipStateChangeListener sipStateChangeListener);

    void removeSipStateChangeListener(YQSipStateChangeListener sipStateChangeListener);

    void addConverseListener(YQConverseListener yqConverseListener);

    void removeConverseListener(YQConverseListener yqConverseListener);

    boolean isLocalVideoActive(@NonNull String callId);

    void switchHandsFree();

    void switchHandsFree(YQAudioDevice yqAudioDevice);

    void registerHeadSet(@NonNull Context context, @NonNull HeadsetBroadcastReceiver.StateChange stateChange);

    void unregisterRtcReceiver(@NonNull Context context);

    void muteAudio(String callId, boolean muteAudio, @NonNull YQCallKitConfig.YQControllCallback callback);

    /**
     * Unlike the other camera and mute methods, this overload accepts a null callback.
     */
    void openCamera(@Nullable YQCallKitConfig.YQControllCallback callback);

    void openCamera(@NonNull String callId, @NonNull YQCallKitConfig.YQControllCallback callback);

    void closeCamera();

    void closeCamera(@NonNull String callId);

    void switchCamera(@NonNull YQCallKitConfig.YQControllCallback callback);

    /**
     * Varargs, so any number of views, including none, can be passed in one call.
     */
    void setYQPlaneView(YQPlaneView... yqPlaneViews);

    void setTextureView(TextureView... textureView);

    void setSignalLevelListener(@NonNull NetWorkTools.SignalLevelListener signalLevelListener);

    void setDefinitionListener(YQGetDefinitionListener yqGetDefinitionListener);

    YQAudioDevice getCurrentOutAudioDevice();

    //获得支持的输出设备
    YQAudioDevice[] getSupportOutAudioDevices();
}
