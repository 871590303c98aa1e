/*
 * Exposes the call SDK as one process-wide object. getInstance creates it lazily, and init stores
 * the Application in the shared YQConfig and builds a single YQCoreManagerImpl from that config.
 * The call, login, media, device and listener methods then forward their arguments unchanged to
 * that core. The build methods write settings into a YQCallKitConfig owned by the wrapper. The
 * log-file, hands-free and native-ringing setters also ask the core to reload when it implements
 * YQConfigUpdateListener. init must run before any forwarding method, because yqCoreManager stays
 * null until then.
 */
package com.galbera.yqsipcallkit;

import android.app.Application;
import android.content.Context;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.galbera.yqsipcallkit.brocast.HeadsetBroadcastReceiver;
import com.galbera.yqsipcallkit.entity.YQAudioDevice;
import com.galbera.yqsipcallkit.entity.YQConfig;
import com.galbera.yqsipcallkit.entity.YQLogFileConfig;
import com.galbera.yqsipcallkit.entity.YQTransportType;
import com.galbera.yqsipcallkit.listeners.YQConverseListener;
import com.galbera.yqsipcallkit.listeners.YQGetDefinitionListener;
import com.galbera.yqsipcallkit.listeners.YQSipStateChangeListener;
import com.galbera.yqsipcallkit.utils.LogKt;
import com.galbera.yqsipcallkit.widget.YQPlaneView;
import com.galbera.yqsipcallkit.wrapper.YQBaseConfig;
import com.galbera.yqsipcallkit.wrapper.YQConfigUpdateListener;
import com.galbera.yqsipcallkit.wrapper.YQCoreManager;
import com.galbera.yqsipcallkit.wrapper.YQCoreManagerImpl;
import com.galbera.yqsipcallkit.wrapper.YQSdkWrapper;

import java.util.Map;

public class YQSdkWrapperImpl extends YQSdkWrapper {
    /**
     * Holds every setting. The YQConfig it returns is the object init fills with the Application
     * and the object the core is constructed with.
     */
    private final YQBaseConfig yqBaseConfig = new YQCallKitConfig();
    private final static String TAG = "";
    /**
     * volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed wrapper, as double-checked locking requires.
     */
    private static volatile YQSdkWrapperImpl instance = null;
    //上下文引用
    private Application application;
    /**
     * Null until init runs. It is volatile for the same double-checked creation done in
     * ensureCoreExists.
     */
    private volatile YQCoreManager yqCoreManager;

    private YQSdkWrapperImpl() {
        //私有化构造，确保只能通过getInstance获取
    }

    //单例
    public static YQSdkWrapperImpl getInstance() {
        // The first check skips locking once the instance exists. The second check, made under the
        // class lock, stops two threads that both saw null from creating two wrappers.
        if (instance == null) {
            synchronized (YQSdkWrapperImpl.class) {
                if (instance == null) {
                    instance = new YQSdkWrapperImpl();
                }
            }
        }
        return instance;
    }


    /**
     * Sdk初始化
     *
     * @param application
     */
    @Override
    public void init(@NonNull Application application) {
        LogKt.Loges(TAG, "init");
        this.application = application;
        // The Application goes into the config before the core is built, so the core is created
        // from a config that already carries it.
        getYQConfig().application = application;
        // A second init does not rebuild the core: the stored Application and the config field are
        // replaced, but the existing core keeps what it was created with.
        ensureCoreExists();
    }

    private void ensureCoreExists() {
        if (yqCoreManager == null) {
            // Locks the same class monitor as getInstance, so exactly one core is constructed even
            // when init races on several threads.
            synchronized (YQSdkWrapperImpl.class) {
                if (yqCoreManager == null) {
                    yqCoreManager = new YQCoreManagerImpl(application, getYQConfig());
                }
            }
        }
    }


    @Override
    public void addSipStateChangeListener(YQSipStateChangeListener listener) {
        // Forwarded straight to the core. Like every forwarding method below, it throws
        // NullPointerException if called before init has created yqCoreManager.
        yqCoreManager.addSipStateChangeListener(listener);
    }

    @Override
    public void removeSipStateChangeListener(YQSipStateChangeListener listener) {
        yqCoreManager.removeSipStateChangeListener(listener);
    }

    @Override
    public void addConverseListener(YQConverseListener listener) {
        yqCoreManager.addConverseListener(listener);
    }

    @Override
    public void removeConverseListener(YQConverseListener listener) {
        yqCoreManager.removeConverseListener(listener);
    }

    @Override
    public boolean isLocalVideoActive(@NonNull String callId) {
        return yqCoreManager.isLocalVideoActive(callId);
    }


    @Override
    public void switchHandsFree() {
        yqCoreManager.switchHandsFree();
    }

    @Override
    public void switchHandsFree(YQAudioDevice yqAudioDevice) {
        yqCoreManager.switchHandsFree(yqAudioDevice);
    }

    @Override
    public void registerHeadSet(@NonNull Context context, @NonNull HeadsetBroadcastReceiver.StateChange stateChange) {
        yqCoreManager.registerHeadSet(context, stateChange);
    }

    @Override
    public void unregisterRtcReceiver(@NonNull Context context) {
        yqCoreManager.unregisterRtcReceiver(context);
    }

    @Override
    public void muteAudio(String callId, boolean isMuted, @NonNull YQCallKitConfig.YQControllCallback yqControllCallback) {
        // Nothing is returned, so any outcome reaches the caller only through yqControllCallback,
        // which is passed on unchanged.
        yqCoreManager.muteAudio(callId, isMuted, yqControllCallback);
    }

    @Override
    public void restoreCall(@NonNull String callId) {
        yqCoreManager.restoreCall(callId);
    }

    @Override
    public void pauseCall(@NonNull String callId) {
        yqCoreManager.pauseCall(callId);
    }

    @Override
    public void openCamera(@NonNull YQCallKitConfig.YQControllCallback yqControllCallback) {
        yqCoreManager.openCamera(yqControllCallback);
    }

    @Override
    public void openCamera(@NonNull String callId, @NonNull YQCallKitConfig.YQControllCallback yqControllCallback) {
        yqCoreManager.openCamera(callId, yqControllCallback);
    }

    @Override
    public void closeCamera() {
        yqCoreManager.closeCamera();
    }

    @Override
    public void closeCamera(@NonNull String callId) {
        yqCoreManager.closeCamera(callId);
    }

    @Override
    public void switchCamera(@NonNull YQCallKitConfig.YQControllCallback yqControllCallback) {
        yqCoreManager.switchCamera(yqControllCallback);
    }

    @Override
    public void setYQPlaneView(YQPlaneView... yqPlaneView) {
        // The varargs are handed on as one array, so calling with no views passes an empty array.
        yqCoreManager.setYQPlaneView(yqPlaneView);
    }

    @Override
    public void setTextureView(TextureView... textureView) {
        yqCoreManager.setTextureView(textureView);
    }

    @Override
    public void setSignalLevelListener(@NonNull NetWorkTools.SignalLevelListener signalLevelListener) {
        yqCoreManager.setSignalLevelListener(signalLevelListener);
    }

    @Override
    public void setDefinitionListener(YQGetDefinitionListener definitionListener) {
        yqCoreManager.setDefinitionListener(definitionListener);
    }

    @Override
    public YQAudioDevice getCurrentOutAudioDevice() {
        return yqCoreManager.getCurrentOutAudioDevice();
    }

    @Override
    public YQAudioDevice[] getSupportOutAudioDevices() {
        return yqCoreManager.getSupportOutAudioDevices();
    }

    @Override
    public void loginWithServer(@NonNull String domain, @NonNull YQTransportType type, @NonNull String username, @NonNull String password) {
        yqCoreManager.loginWithServer(domain, type, username, password);
    }

    @Override
    public void loginWithServer(@NonNull String domain, @NonNull YQTransportType type, @NonNull String username, @NonNull String password, String userAgent) {
        yqCoreManager.loginWithServer(domain, type, username, password, userAgent);
    }

    @Override
    public void shutDown() {
        // yqCoreManager is not cleared here, so a later init finds it non-null and keeps this same
        // core object.
        yqCoreManager.shutDown();
    }

    @Override
    public void loginOut() {
        yqCoreManager.loginOut();
    }

    @Override
    public boolean isLogin() {
        return yqCoreManager.isLogin();
    }

    @Override
    public void sendDTMF(@NonNull String callId, char value) {
        yqCoreManager.sendDTMF(callId, value);
    }

    @Override
    public void hangup(@NonNull String callId) {
        yqCoreManager.hangup(callId);
    }

    @Override
    public void answer(@NonNull String callId) {
        yqCoreManager.answer(callId);
    }

    @Override
    public void answer(@NonNull String callId, boolean isVideoCall) {
        yqCoreManager.answer(callId, isVideoCall);
    }

    @Override
    public void toggleVideo(@NonNull String callId) {
        yqCoreManager.toggleVideo(callId);
    }

    @Override
    public void reject(@NonNull String callId) {
        yqCoreManager.reject(callId);
    }

    @Override
    public void call(@NonNull String phoneNumber) {
        yqCoreManager.call(phoneNumber);
    }

    @Override
    public void call(@NonNull String phoneNumber, boolean isVideoCall) {
        yqCoreManager.call(phoneNumber, isVideoCall);
    }

    @Override
    public void sendInfoMessage(String callId, Map<String, String> header, Object userData, String type,
                                String subType, String content, String filePath) {
        yqCoreManager.sendInfoMessage(callId, header, userData, type, subType, content, filePath);
    }

    @Override
    public void buildLogFileConfig(YQLogFileConfig yqLogFileConfig) {
        // Example: "logs" throws before anything is stored, while "logs/" passes and is written
        // into the config.
        if (!yqLogFileConfig.logFilePath.endsWith("/")) {
            throw new RuntimeException("logFilePath需要以'/'结尾");
        }
        // Stored even before init, when no core exists yet.
        yqBaseConfig.buildLogFileConfig(yqLogFileConfig);
        // Settings may be built before init; the running core is told to reload only once it
        // exists and implements YQConfigUpdateListener.
        if (yqCoreManager instanceof YQConfigUpdateListener) {
            ((YQConfigUpdateListener) yqCoreManager).updateConfig();
        }
    }

    @Override
    public YQSdkWrapper buildHandsFree(boolean isHandsFree) {
        // Stores the flag first, so a core that reloads reads the new value. It returns the
        // YQSdkWrapper given back by the config, for chaining.
        YQSdkWrapper manager = yqBaseConfig.buildHandsFree(isHandsFree);
        if (yqCoreManager instanceof YQConfigUpdateListener) {
            ((YQConfigUpdateListener) yqCoreManager).updateConfig();
        }
        return manager;
    }

    @Override
    public YQSdkWrapper buildMuteAudio(boolean isMuteAudio) {
        // Unlike buildHandsFree, this only changes the stored settings and sends no updateConfig
        // to the core. The same holds for buildCamera and buildLocatLevel.
        return yqBaseConfig.buildMuteAudio(isMuteAudio);
    }

    @Override
    public YQSdkWrapper buildCamera(int cameraIndex) {
        return yqBaseConfig.buildCamera(cameraIndex);
    }

    @Override
    public YQSdkWrapper buildLocatLevel(int locatLevel) {
        return yqBaseConfig.buildLocatLevel(locatLevel);
    }

    @Override
    public YQSdkWrapper buildNativeRinging(boolean nativeRinging) {
        YQSdkWrapper manager = yqBaseConfig.buildNativeRinging(nativeRinging);
        if (yqCoreManager instanceof YQConfigUpdateListener) {
            ((YQConfigUpdateListener) yqCoreManager).updateConfig();
        }
        return manager;
    }

    @Override
    public YQConfig getYQConfig() {
        // Usable before init. The object returned here is the one init later fills with the
        // Application.
        return yqBaseConfig.getYQConfig();
    }

    @Override
    public int getCallsNumber() {
        // Forwarded to the core like the other queries, so it also needs init to have run.
        return yqCoreManager.getCallsNumber();
    }
}
