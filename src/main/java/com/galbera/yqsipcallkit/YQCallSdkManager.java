/*
 * Public entry point of the call SDK, created once with double-checked locking. Every method
 * forwards its arguments unchanged to the YQSdkWrapperImpl singleton, so behaviour, threading and
 * state all live there. Configuration, login, call control, camera, audio routing and listener
 * registration all go through this one path, and the build methods return the wrapper itself
 * instead of this manager.
 */
package com.galbera.yqsipcallkit;

import android.app.Application;
import android.content.Context;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galbera.yqsipcallkit.brocast.HeadsetBroadcastReceiver;
import com.galbera.yqsipcallkit.entity.YQAudioDevice;
import com.galbera.yqsipcallkit.entity.YQConfig;
import com.galbera.yqsipcallkit.entity.YQLogFileConfig;
import com.galbera.yqsipcallkit.entity.YQTransportType;
import com.galbera.yqsipcallkit.listeners.YQConverseListener;
import com.galbera.yqsipcallkit.listeners.YQGetDefinitionListener;
import com.galbera.yqsipcallkit.listeners.YQSipStateChangeListener;
import com.galbera.yqsipcallkit.widget.YQPlaneView;
import com.galbera.yqsipcallkit.wrapper.YQSdkWrapper;

import java.util.Map;

public class YQCallSdkManager extends YQSdkWrapper {

    /**
     * Taken once when the manager is constructed; every method below calls it.
     */
    private final YQSdkWrapper yqSdkWrapper = YQSdkWrapperImpl.getInstance();
    /**
     * volatile ensures that another thread reading the field sees a fully built instance.
     */
    private static volatile YQCallSdkManager instance;

    public static YQCallSdkManager getInstance(){
        if (null == instance){
            synchronized (YQCallSdkManager.class){
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (null == instance){
                    instance = new YQCallSdkManager();
                }
            }
        }
        return instance;
    }


    @Override
    public void init(@NonNull Application context) {
        // Forwards the Application to the wrapper, which performs the actual setup.
        yqSdkWrapper.init(context);
    }

    @Override
    public YQConfig getYQConfig() {
        return yqSdkWrapper.getYQConfig();
    }

    @Override
    public void buildLogFileConfig(YQLogFileConfig yqLogFileConfig) {
        yqSdkWrapper.buildLogFileConfig(yqLogFileConfig);
    }

    @Override
    public YQSdkWrapper buildHandsFree(boolean def) {
        // Like the other build methods, this returns the wrapper's own return value, so a chained
        // call continues on the wrapper and not on this manager.
        return yqSdkWrapper.buildHandsFree(def);
    }

    @Override
    public YQSdkWrapper buildMuteAudio(boolean def) {
        return yqSdkWrapper.buildMuteAudio(def);
    }

    @Override
    public YQSdkWrapper buildCamera(int facing) {
        return yqSdkWrapper.buildCamera(facing);
    }

    @Override
    public YQSdkWrapper buildLocatLevel(int level) {
        return yqSdkWrapper.buildLocatLevel(level);
    }

    @Override
    public YQSdkWrapper buildNativeRinging(boolean enable) {
        return yqSdkWrapper.buildNativeRinging(enable);
    }

    @Override
    public void addSipStateChangeListener(YQSipStateChangeListener listener) {
        yqSdkWrapper.addSipStateChangeListener(listener);
    }

    @Override
    public void removeSipStateChangeListener(YQSipStateChangeListener listener) {
        yqSdkWrapper.removeSipStateChangeListener(listener);
    }

    @Override
    public void addConverseListener(YQConverseListener listener) {
        yqSdkWrapper.addConverseListener(listener);
    }

    @Override
    public void removeConverseListener(YQConverseListener listener) {
        yqSdkWrapper.removeConverseListener(listener);
    }

    /**
     * Whether the local video stream of the given call is active, as the wrapper reports it.
     */
    @Override
    public boolean isLocalVideoActive(@NonNull String callId) {
        return yqSdkWrapper.isLocalVideoActive(callId);
    }

    /**
     * hand free
     */
    @Override
    public void switchHandsFree() {
        // Takes no device argument; the wrapper chooses the output, while the overload below names
        // a device explicitly.
        yqSdkWrapper.switchHandsFree();
    }

    @Override
    public void switchHandsFree(YQAudioDevice device) {
        yqSdkWrapper.switchHandsFree(device);
    }

    @Override
    public void registerHeadSet(@NonNull Context context, @NonNull HeadsetBroadcastReceiver.StateChange stateChange) {
        yqSdkWrapper.registerHeadSet(context,stateChange);
    }

    @Override
    public void unregisterRtcReceiver(@NonNull Context context) {
        yqSdkWrapper.unregisterRtcReceiver(context);
    }


    /**
     *
     * @param mute mute audio
     */
    @Override
    public void muteAudio(String callId, boolean mute, @NonNull YQCallKitConfig.YQControllCallback yqControllCallback) {
        yqSdkWrapper.muteAudio(callId,mute,yqControllCallback);
    }

    /**
     * Open camera
     */
    @Override
    public void openCamera(@Nullable YQCallKitConfig.YQControllCallback openCamera) {
        // This overload takes no call id and accepts a null callback; the next overload targets a
        // specific call and requires one.
        yqSdkWrapper.openCamera(openCamera);
    }

    /**
     * 恢复视频
     */
    @Override
    public void openCamera(@NonNull String callId, @NonNull YQCallKitConfig.YQControllCallback openCamera) {
        yqSdkWrapper.openCamera(callId,openCamera);
    }

    @Override
    public void closeCamera() {
        yqSdkWrapper.closeCamera();
    }

    @Override
    public void closeCamera(@NonNull String callId) {
        yqSdkWrapper.closeCamera(callId);
    }

    @Override
    public void switchCamera(@NonNull YQCallKitConfig.YQControllCallback yqControllCallback) {
        yqSdkWrapper.switchCamera(yqControllCallback);
    }


    @Override
    public void setYQPlaneView(YQPlaneView... planeView) {
        // The varargs array is passed through as a single array, not element by element.
        yqSdkWrapper.setYQPlaneView(planeView);
    }

    @Override
    public void setTextureView(TextureView... planeView) {
        yqSdkWrapper.setTextureView(planeView);
    }

    @Override
    public void setSignalLevelListener(@NonNull NetWorkTools.SignalLevelListener signalLevelListener) {
        // The wrapper receives the listener that reports network level changes.
        yqSdkWrapper.setSignalLevelListener(signalLevelListener);
    }

    @Override
    public void setDefinitionListener(YQGetDefinitionListener getDefinitionListener) {
        yqSdkWrapper.setDefinitionListener(getDefinitionListener);
    }


    @Override
    public YQAudioDevice getCurrentOutAudioDevice() {
        return yqSdkWrapper.getCurrentOutAudioDevice();
    }

    @Override
    public YQAudioDevice[] getSupportOutAudioDevices() {
        return yqSdkWrapper.getSupportOutAudioDevices();
    }

    /**
     * Login
     * @param serverDomain  domain
     * @param transportType UDP TCP TLS
     * @param userName      user name
     * @param password      password
     */
    @Override
    public void loginWithServer(@NonNull String serverDomain, @NonNull YQTransportType transportType, @NonNull String userName, @NonNull String password) {
        yqSdkWrapper.loginWithServer(serverDomain,transportType,userName,password);
    }

    @Override
    public void loginWithServer(@NonNull String serverDomain, @NonNull YQTransportType transportType, @NonNull String userName, @NonNull String password, String userAgent) {
        // Same as the four-argument login, with an extra user agent string passed through.
        yqSdkWrapper.loginWithServer(serverDomain,transportType,userName,password,userAgent);
    }

    @Override
    public void shutDown() {
        // shutDown and loginOut are separate wrapper calls.
        yqSdkWrapper.shutDown();
    }

    @Override
    public void loginOut() {
        yqSdkWrapper.loginOut();
    }

    /**
     * check is already login
     * @return boolean
     */
    @Override
    public boolean isLogin() {
        // The login state comes from the wrapper; this manager keeps no state of its own.
        return yqSdkWrapper.isLogin();
    }

    @Override
    public void sendDTMF(@NonNull String callId, char dtmf) {
        yqSdkWrapper.sendDTMF(callId,dtmf);
    }

    @Override
    public void hangup(@NonNull String callId) {
        yqSdkWrapper.hangup(callId);
    }

    @Override
    public void answer(@NonNull String callId) {
        yqSdkWrapper.answer(callId);
    }

    @Override
    public void answer(@NonNull String callId, boolean isVideoCall) {
        // isVideoCall chooses whether the call is answered with video; the one-argument overload
        // leaves that choice to the wrapper.
        yqSdkWrapper.answer(callId,isVideoCall);
    }

    @Override
    public void toggleVideo(@NonNull String callId) {
        yqSdkWrapper.toggleVideo(callId);
    }

    @Override
    public void reject(@NonNull String callId) {
        yqSdkWrapper.reject(callId);
    }

    @Override
    public void call(@NonNull String number) {
        yqSdkWrapper.call(number);
    }

    @Override
    public void call(@NonNull String number,  boolean isVideoCall) {
        // The one-argument call above leaves the video choice to the wrapper.
        yqSdkWrapper.call(number,isVideoCall);
    }

    @Override
    public void sendInfoMessage(String callId,
                                Map<String,String> headerMap,
                                Object userData,
                                String type,
                                String subType,
                                String content,
                                String filePath) {
        // All seven arguments, including the untyped userData, reach the wrapper unchanged.
        yqSdkWrapper.sendInfoMessage(callId,headerMap,userData,type,subType,content,filePath);
    }

    @Override
    public void restoreCall(@NonNull String callId) {
        yqSdkWrapper.restoreCall(callId);
    }

    @Override
    public void pauseCall(@NonNull String callId) {
        yqSdkWrapper.pauseCall(callId);
    }

    @Override
    public int getCallsNumber() {
        // The count of calls comes from the wrapper as is.
        return yqSdkWrapper.getCallsNumber();
    }


}
