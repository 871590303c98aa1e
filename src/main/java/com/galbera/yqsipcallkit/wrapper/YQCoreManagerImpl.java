/*
 * Wraps a Linphone Core to handle SIP registration, calls, audio routing and video for the rest of
 * the SDK. The constructor builds the core, using a config file when yqConfig has a log path, and
 * attaches coreListenerStub and an inner converse listener. loginWithServer stores credentials in
 * yqConfig and replaces every account. Registration events then pass through coreListenerStub,
 * which keeps registrationState and logining and forwards each change to the SIP state listeners.
 * Audio output is chosen from yqConfig.handsFree and the headset state, kept in
 * yqConfig.currentAudioDevice, and applied to the current call by switchHandsFree.
 * setupDefaultConfig runs when a call is answered or placed.
 */
package com.galbera.yqsipcallkit.wrapper;

import static com.galbera.yqsipcallkit.utils.LogKt.Loges;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.galbera.yqsipcallkit.Expand;
import com.galbera.yqsipcallkit.NetWorkTools;
import com.galbera.yqsipcallkit.YQCallKitConfig.YQControllCallback;
import com.galbera.yqsipcallkit.brocast.HeadsetBroadcastReceiver;
import com.galbera.yqsipcallkit.brocast.YQHeadphoneControll;
import com.galbera.yqsipcallkit.entity.CameraType;
import com.galbera.yqsipcallkit.entity.YQAudioDevice;
import com.galbera.yqsipcallkit.entity.YQConfig;
import com.galbera.yqsipcallkit.entity.YQLogLevel;
import com.galbera.yqsipcallkit.entity.YQTransportType;
import com.galbera.yqsipcallkit.error.YQControllException;
import com.galbera.yqsipcallkit.listeners.YQConverseListener;
import com.galbera.yqsipcallkit.listeners.YQGetDefinitionListener;
import com.galbera.yqsipcallkit.listeners.YQSipStateChangeListener;
import com.galbera.yqsipcallkit.widget.YQCaptureTextureView;
import com.galbera.yqsipcallkit.widget.YQPlaneView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Config;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.InfoMessage;
import org.linphone.core.LogCollectionState;
import org.linphone.core.LogLevel;
import org.linphone.core.MediaDirection;
import org.linphone.core.MediaEncryption;
import org.linphone.core.R;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.VideoDefinition;
import org.linphone.mediastream.video.capture.CaptureTextureView;

/**
 * Implements the SDK manager interface and also receives definition callbacks from NetWorkTools
 * and config-update notifications; yqConfig is shared and mutated by many methods here, so its
 * fields carry state between calls.
 */
public class YQCoreManagerImpl implements YQCoreManager, YQGetDefinitionListener, YQConfigUpdateListener {

    private static final String TAG = "YQCoreManagerImpl";
    private final Context context;
    private final Core core;
    private final YQConfig yqConfig;
    private final YQHeadphoneControll headphoneControll;
    /**
     * Static, so the logging and path settings applied to it in createConfig and setupLogPath
     * affect every instance in the process.
     */
    private static final Factory sFactory = Factory.instance();
    private Account account;
    private String customUserAgent;
    /**
     * Last registration state passed to listeners; repeats of it are dropped, and isLogin reads
     * it.
     */
    private RegistrationState registrationState;
    /**
     * Stays null until registerHeadSet creates it, and is nulled again by unregisterRtcReceiver,
     * so the receiver is registered at most once at a time.
     */
    private HeadsetBroadcastReceiver headsetBroadcastReceiver = null;
    /**
     * True from the start of a login until Ok, Cleared, None or a non-login Failed is handled; it
     * decides whether a Failed state is reported as a login failure or as a disconnect or logout
     * failure.
     */
    private boolean logining = false;
    /**
     * Time in milliseconds of the last automatic re-login after a Forbidden failure; it starts at
     * 0, so the first such retry is always allowed.
     */
    private long lastReLoginTime;
    /**
     * Device name of Linphone's static-picture source, which camera selection skips so that a real
     * camera is chosen.
     */
    private static final String STATICIMAGE = "StaticImage: Static picture";
    private static final String CAMERA_BACK = "Back";
    private static final String AUTO_RESIZE_PREVIEW_TO_KEEP_RATIO = "auto_resize_preview_to_keep_ratio";

    /**
     * Last sent-video size applied to the preview; getSentDefinition skips work when the same size
     * arrives again, and the size is reset to 0 when a call ends.
     */
    private int localPreviewWidth;
    private int localPreviewHeight;

    public Context getContext() {
        return context;
    }

    public Core getCore() {
        return core;
    }

    /**
     * Listeners are keyed by their toString() value, so adding the same object twice keeps one
     * entry, and objects whose toString() returns the same text replace each other. Hashtable
     * synchronizes each put and remove.
     */
    private final Hashtable<String,YQSipStateChangeListener> sipStateChangeListenerMap = new Hashtable<>();

    /**
     * Logs the listener count and turns the map's values into the list that callbacks and login
     * code iterate over.
     */
    public List<YQSipStateChangeListener> getSipStateChangeListenerList() {
        Log.i(TAG, "登录监听个数 "+sipStateChangeListenerMap.size());
        return Expand.toList(sipStateChangeListenerMap.values());
    }

    /**
     * This same map object is handed to YQInnerConverseListener in the constructor, so listeners
     * added or removed here are the ones it notifies.
     */
    private final Hashtable<String,YQConverseListener> yqConverseListenerMap = new Hashtable<>();

    private YQInnerConverseListener innerConverseListener;

    /**
     * The order matters: the config must exist before the core, and the core before the listeners
     * are attached. Registering this object as NetWorkTools' static definition listener means the
     * most recently built instance gets the callbacks until setDefinitionListener replaces it.
     */
    public YQCoreManagerImpl(Context context, YQConfig yqConfig) {
        this.context = context;
        this.yqConfig = yqConfig;
        Config config = createConfig();  // 创建配置
        if(config != null) {
            core = sFactory.createCoreWithConfig(config, context);  // 创建核心
        } else {
            core = sFactory.createCore(null,null, context);  // 创建核心
        }
        // Video capture, display and automatic acceptance of video are enabled core-wide, so an
        // incoming video offer is accepted without asking the app.
        core.setVideoCaptureEnabled(true);
        core.setVideoDisplayEnabled(true);
        core.getVideoActivationPolicy().setAutomaticallyAccept(true);
        setupNativeRinging();
        headphoneControll = new YQHeadphoneControll(context);
        NetWorkTools.getDefinitionListener = this;
        core.addListener(coreListenerStub);
        if(innerConverseListener == null) {
            Loges(TAG, "添加内部通话监听");
            // Passing the map itself, not a copy, keeps addConverseListener and
            // removeConverseListener in effect for the inner listener.
            innerConverseListener = new YQInnerConverseListener(this,yqConverseListenerMap);
            core.addListener(innerConverseListener);
        }
    }

    /**
     * Sets up the static factory's logging on every construction, then builds a config from the
     * log path. The file name is plain concatenation with no separator: "/data/logs/" gives
     * "/data/logs/.linphonerc", while "/data/logs" gives "/data/logs.linphonerc". Returns null
     * when no path is set, and the constructor then creates the core without config files.
     */
    private Config createConfig() {
        sFactory.setLoggerDomain("GalbeRaSipSdk");
        sFactory.enableLogcatLogs(true);
        sFactory.setDebugMode(true, "GalbeRaSipSdk");
        sFactory.enableLogCollection(LogCollectionState.Enabled);
        // Maps logcatLevel to a log level, INFO to Message and the others by name. Other values
        // keep the factory's level.
        if (yqConfig.logcatLevel == YQLogLevel.DEBUG) {
            sFactory.getLoggingService().setLogLevel(LogLevel.Debug);
        } else if(yqConfig.logcatLevel == YQLogLevel.ERROR) {
            sFactory.getLoggingService().setLogLevel(LogLevel.Error);
        } else if(yqConfig.logcatLevel == YQLogLevel.INFO) {
            sFactory.getLoggingService().setLogLevel(LogLevel.Message);
        } else if(yqConfig.logcatLevel == YQLogLevel.WARNING) {
            sFactory.getLoggingService().setLogLevel(LogLevel.Warning);
        } else if(yqConfig.logcatLevel == YQLogLevel.TRACE) {
            sFactory.getLoggingService().setLogLevel(LogLevel.Trace);
        }
        if(yqConfig.logFileConfig != null && yqConfig.logFileConfig.logFilePath != null) {
            String configDir = yqConfig.logFileConfig.logFilePath;
            String config = configDir + ".linphonerc";
            return sFactory.createConfigWithFactory(config, configDir);
        }
        return null;
    }

    /**
     * Only reached through updateConfig. It points the factory config dir, log collection and the
     * call-log database at the configured path, and it is skipped with a log line when no path is
     * set.
     */
    private void setupLogPath() {
        if(yqConfig.logFileConfig != null && yqConfig.logFileConfig.logFilePath != null) {
            String logFilePath = yqConfig.logFileConfig.logFilePath;
            Loges(TAG, "logFilePath "+logFilePath);
            sFactory.setConfigDir(logFilePath);  // 设置配置目录
            sFactory.setLogCollectionPath(logFilePath);  // 设置收集日志路径
            if(core != null) {
                // Uses the same "<path>.linphonerc" name as createConfig, so both point at one
                // file.
                core.createConfig(logFilePath + ".linphonerc");
                core.setLogCollectionPath(logFilePath);  // 设置收集日志路径
                core.setCallLogsDatabasePath(logFilePath);  // 设置通话日志记录路径
                core.setLogCollectionPrefix("log_coll");  // 日志
            }
        } else {
            Loges(TAG, "logFilePath is null");
        }
    }

    /**
     * Copies yqConfig.nativeRinging to the core; updateConfig calls it again to pick up later
     * changes.
     */
    private void setupNativeRinging() {
        core.setNativeRingingEnabled(yqConfig.nativeRinging);
    }

    /**
     * Re-reads the yqConfig fields after the caller changes them: log paths, native ringing and
     * the preferred audio device. Routing of a call already in progress is not changed here.
     */
    @Override
    public void updateConfig() {
        setupLogPath();
        setupNativeRinging();
        determineYQCurrentAudioDevice();
    }


    /**
     * A field initializer, so it is built before the constructor body runs and already exists when
     * the constructor adds it to the core.
     */
    private final CoreListenerStub coreListenerStub = new CoreListenerStub() {
        @Override
        public void onAccountRegistrationStateChanged(@NonNull Core core,
                                                      @NonNull Account account,
                                                      RegistrationState state,
                                                      @NonNull String message) {
            Loges(TAG,"onAccountRegistrationStateChanged registrationState = "+state.name()+
                    " message = "+message+" isRegisterEnabled = "+account.getParams().isRegisterEnabled());
            // States of an account that a later login replaced are dropped after logging.
            if(YQCoreManagerImpl.this.account != null && account != YQCoreManagerImpl.this.account) return;
            // Linphone can report the same state twice, for example Progress then Progress; only
            // the first is passed on.
            if(state == registrationState) return;
            Loges(TAG,"start callback registrationState = "+state.name()+
                    " message = "+message+" isRegisterEnabled = "+account.getParams().isRegisterEnabled());
            // Set before the loop, so listeners that call isLogin from inside a callback already
            // see the new state.
            registrationState = state;
            // The registration flags are reset inside the loop for each listener. The Cleared
            // branch reads the flag from before the loop, so every listener gets the same answer.
            // With no listeners, logining is not changed here.
            boolean loginingBefore = logining;
            Expand.cycle(getSipStateChangeListenerList(), listener -> {
                if(state == RegistrationState.Failed) {
                    if(logining) {
                        Loges(TAG,"RegistrationState.Failed "+message);
                        listener.createUserFail(message);
                        listener.userDidRegisteFail(message);
                        // A Forbidden failure during login triggers one automatic re-login with
                        // the credentials saved by loginWithServer, throttled to once every 3000
                        // ms. Example: lastReLoginTime 0 and a Forbidden at t=10000 retries;
                        // another Forbidden at t=12000 is reported but not retried. Because this
                        // runs inside the per-listener loop, only the first listener's pass
                        // retries, and the rest fall inside the window.
                        if("Forbidden".equals(message) ) {
                            if(registrationState != RegistrationState.Ok) {
                                long currentTime = System.currentTimeMillis();
                                if(currentTime - lastReLoginTime > 3000) {
                                    if(yqConfig.domain != null &&
                                            yqConfig.extension != null &&
                                            yqConfig.password != null) {
                                        // The re-login sets logining back to true and replaces the
                                        // account, so the next states come from the new account.
                                        loginWithServer(yqConfig.domain,yqConfig.transportType,
                                                yqConfig.extension,yqConfig.password,customUserAgent );
                                    }
                                    lastReLoginTime = currentTime;
                                }
                            }
                        }
                    } else {
                        // A failure while not logging in is either a failed unregister, when
                        // registration is disabled, or a lost registration. For an unregister,
                        // both the failure and a logout success are reported, so the app ends up
                        // logged out either way.
                        if(!account.getParams().isRegisterEnabled()) {
                            listener.userLoginOutFail(message);
                            listener.userLogoutSuccess();
                        } else {
                            listener.userIsDisconnected();
                        }
                        logining = false;
                    }
                }
                else if(state == RegistrationState.Ok) {
                    Loges(TAG,"RegistrationState.Ok "+message);
                    listener.userDidRegisteSuccess(message);
                    logining = false;
                }
                else if(state == RegistrationState.Cleared) {
                    Loges(TAG,"RegistrationState.Cleared "+message+" logining = "+logining);
                    if(!loginingBefore) {
                        listener.userLogoutSuccess();
                    }
                    logining = false;
                }
                else if(state == RegistrationState.Progress) {
                    // Progress with registration enabled is a login or refresh in progress. With
                    // registration disabled, as set by loginOut, it is an unregister in progress.
                    boolean isRegisterEnabled = account.getParams().isRegisterEnabled();
                    Loges(TAG,"RegistrationState.Progress message = "+message+" logining = "+logining+" isRegisterEnabled "+isRegisterEnabled);
                    if(isRegisterEnabled) {
                        // 是登录
                        logining = true;
                        listener.userLogining();
                    } else {
                        logining = false;
                        listener.userDeleting();
                    }
                } else {
                    Loges(TAG,"RegistrationState.None "+message);
                    logining = false;
                }
            });
        }

        @Override
        public void onCallStateChanged(@NonNull Core core,
                                       @NonNull Call call,
                                       Call.State state,
                                       @NonNull String message) {
            // Clearing the stored preview size on End, Released or Error lets getSentDefinition
            // resize the preview again on the next call, even when that call's size matches the
            // last one.
            if(state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                localPreviewWidth = 0;
                localPreviewHeight = 0;
            }
        }

        @Override
        public void onAudioDevicesListUpdated(@NonNull Core core) {
            // Fires when a headset or Bluetooth device appears or goes away. The preferred device
            // is recomputed from the handsFree and headset flags and, when a call exists, applied
            // to it. Example: with handsFree false and a wired headset plugged in, the current
            // call moves to Headset.
            Loges(TAG,"onAudioDevicesListUpdated");
            determineYQCurrentAudioDevice();
            if(core.getCallsNb() > 0)
                switchHandsFree(getCurrentOutAudioDevice());
        }

        @Override
        public void onAudioDeviceChanged(@NonNull Core core, @NonNull AudioDevice audioDevice) {
            Loges(TAG, " onAudioDeviceChanged "+audioDevice.getType());
        }
    };

    /**
     * Builds the default user agent from the Linphone SDK version and branch string resources,
     * under a fixed product name.
     */
    private void computeUserAgent() {
        String ua = "GalbeRaSDK";
        String version = context.getString(R.string.linphone_sdk_version);
        String branch = context.getString(R.string.linphone_sdk_branch);
        String userAgent = version + " " + branch;
        core.setUserAgent(ua, userAgent);
    }


    /**
     * Passes a null user agent, which makes the full overload use computeUserAgent.
     */
    @Override
    public void loginWithServer(@NonNull String domain,
                                @NonNull YQTransportType transportType,
                                @NonNull String account,
                                @NonNull String password) {
        Loges(TAG,"loginWithServer default userAgent");
        loginWithServer(domain,transportType,
                account,password,null);
    }

    /**
     * The credentials and transport are written into yqConfig, and the user agent into
     * customUserAgent. The Forbidden retry in coreListenerStub reuses them, and call() reads
     * yqConfig.domain to build callee URIs.
     */
    @Override
    public void loginWithServer(@NonNull String domain,
                                @NonNull YQTransportType transportType,
                                @NonNull String account,
                                @NonNull String password,
                                String userAgent) {
        Loges(TAG,"loginWithServer userAgent = "+userAgent);
        logining = true;
        yqConfig.domain = domain;
        yqConfig.extension = account;
        yqConfig.password = password;
        yqConfig.transportType = transportType;
        customUserAgent = userAgent;
        if(userAgent == null) {
            computeUserAgent();
        }
        else {
            core.setUserAgent(userAgent,null);
        }
        // Credentials use the account as username and the plain password, scoped to the given
        // domain.
        AuthInfo authInfo =  sFactory.createAuthInfo(account,
                null,
                password,
                null,
                null,
                domain,
                null);
        AccountParams accountParams = core.createAccountParams();
        // Each login replaces the accounts and auth infos of the ones before. The new account
        // becomes the default, and isLogin compares against it.
        Address identity = sFactory.createAddress(Expand.getSipUri(account,domain));
        accountParams.setIdentityAddress(identity);
        // The registrar is "sip:<domain>" with the chosen transport. Any transport other than Udp,
        // Tcp or Dtls, Tls included, falls to Tls.
        Address address = sFactory.createAddress("sip:" + domain);
        if (address != null) {
            if(transportType == YQTransportType.Udp) {
                address.setTransport(TransportType.Udp);
            }
            else if(transportType == YQTransportType.Tcp) {
                address.setTransport(TransportType.Tcp);
            }
            else if(transportType == YQTransportType.Dtls) {
                address.setTransport(TransportType.Dtls);
            }
            else {
                address.setTransport(TransportType.Tls);
            }
        }
        accountParams.setServerAddress(address);
        accountParams.setRegisterEnabled(true);
        // The account is created from the params before the old ones are cleared. Auth info is
        // added before the account, so the credentials are present when core.start() begins
        // registering.
        this.account = core.createAccount(accountParams);
        core.clearAccounts();
        core.clearAllAuthInfo();
        core.addAuthInfo(authInfo);
        core.addAccount(this.account);
        core.setDefaultAccount(this.account);
        core.start();
        // Listeners hear userLogining at once, and again when the first Progress state arrives
        // from the core.
        Expand.cycle(getSipStateChangeListenerList(),YQSipStateChangeListener::userLogining);
    }

    /**
     * Falls back to the core's default account when none was created here. The account is removed
     * and all accounts and credentials are cleared. Listeners get userClientShutdown even when
     * there was no account to remove.
     */
    @Override
    public void shutDown() {
        // 通知 告诉用户可以退出了
        if(account == null) {
            account = core.getDefaultAccount();
        }
        if(account != null) {
            core.removeAccount(account);
            core.clearAccounts();
            core.clearAllAuthInfo();
        }
        Expand.cycle(getSipStateChangeListenerList(),YQSipStateChangeListener::userClientShutdown);
    }

    /**
     * Registration is turned off by setting a modified clone of the account's params, so the core
     * sends the unregister. That shows up in coreListenerStub as Progress with registration
     * disabled, giving userDeleting, then Cleared with logining false, giving userLogoutSuccess.
     */
    @Override
    public void loginOut() {
        if(account == null) {
            account = core.getDefaultAccount();
        }
        if(account != null) {
            AccountParams params = account.getParams();
            AccountParams clonedParams = params.clone();
            clonedParams.setRegisterEnabled(false);
            account.setParams(clonedParams);
            logining = false;
        }
    }

    @Override
    public boolean isLogin() {
        // Needs both a successful registration and the account made here still being the core's
        // default; it is false once another default account is set.
        return registrationState == RegistrationState.Ok && account == core.getDefaultAccount();
    }

    @Override
    public void sendDTMF(@NonNull String callId, char dtmf) {
        Call call = getCall(callId);
        if(call != null) {
            Loges(TAG, "sendDTMF "+callId+" dtmf "+dtmf);
            core.playDtmf(dtmf,1);
            call.sendDtmf(dtmf);
        }
    }

    /**
     * Terminates the call found by getCall; with no calls this does nothing.
     */
    @Override
    public void hangup(@NonNull String callId) {
        Call call = getCall(callId);
        if(call != null)
            call.terminate();
    }

    /**
     * Before accepting, setupDefaultConfig routes audio, picks a camera and applies the mute
     * state.
     */
    @Override
    public void answer(@NonNull String callId) {
        Call call = getCall(callId);
        if(call != null) {
            CallParams params = core.createCallParams(call);
            setupDefaultConfig(params);
            call.accept();
        }
    }

    /**
     * Video is enabled or disabled in both the accept params and the call's camera, so an audio
     * answer of a video offer does not send the camera.
     */
    @Override
    public void answer(@NonNull String callId, boolean isVideoCall) {
        Call call = getCall(callId);
        if(call != null) {
            CallParams params = core.createCallParams(call);
            if(params != null) {
                Loges(TAG, "answer callparams is not null ,isVideoCall = "+isVideoCall);
                params.setVideoEnabled(isVideoCall);
            }
            call.setCameraEnabled(isVideoCall);
            setupDefaultConfig(params);
            call.acceptWithParams(params);
        }
    }

    /**
     * Video is flipped relative to the call's current params, and call.update renegotiates the
     * media with the peer.
     */
    @Override
    public void toggleVideo(@NonNull String callId) {
        Call call = getCall(callId);
        if (call != null) {
            CallParams params = core.createCallParams(call);
            if (params != null) {
                params.setVideoEnabled(!call.getCurrentParams().isVideoEnabled());
            }
            call.update(params);
        }
    }

    /**
     * Rejecting and hanging up both terminate the call; there is no separate decline.
     */
    @Override
    public void reject(@NonNull String callId) {
        Call call = getCall(callId);
        if (call != null) {
           call.terminate();
        }
    }

    @Override
    public void call(@NonNull String calledNumber) {
        call(calledNumber,false);
    }

    /**
     * Audio focus is requested before dialing. The callee URI is built with the domain saved by
     * the last login. Media encryption is forced off.
     */
    @Override
    public void call(@NonNull String calledNumber,
                     boolean isVideoCall) {
        YQHeadphoneControll.requestAudioFocus(context);
        String remoteSipUri = Expand.getSipUri(calledNumber,yqConfig.domain);
        Loges(TAG, "call remoteSipUri = "+remoteSipUri+" isVideoCall = "+isVideoCall);
        Address remoteAddress = sFactory.createAddress(remoteSipUri);
        // Params are created with no call, giving defaults for a new outgoing call. If they or the
        // address are null, nothing is dialed.
        CallParams params = core.createCallParams(null);
        if(params != null && remoteAddress != null) {
            params.setVideoEnabled(isVideoCall);
            params.setMediaEncryption(MediaEncryption.None);
            Call call = core.inviteAddressWithParams(remoteAddress,params);
            setupDefaultConfig(params);
            if(call != null)
                call.setCameraEnabled(isVideoCall);
        }
    }

    /**
     * Builds a SIP INFO message on the call found by getCall. Every header pair is copied, so
     * header must not be null. Each optional part is set only when given.
     */
    @Override
    public void sendInfoMessage(String callId,
                                Map<String,String> header,
                                Object userData,
                                String type,String subType,
                                String content,
                                String filePath) {
        Call call = getCall(callId);
        if(call != null) {
            InfoMessage message = core.createInfoMessage();
            Content blockingContent = core.createContent();
            if(content != null) {
                blockingContent.setUtf8Text(content);
                // The size is the UTF-8 byte count. A filePath replaces it with the file's size.
                blockingContent.setSize(content.getBytes(StandardCharsets.UTF_8).length);
            }
            if(filePath != null) {
                blockingContent.setFilePath(filePath);
                // File length is cast to int, so the size is only exact for files under 2 GB.
                blockingContent.setSize((int) new File(filePath).length());
            }
            if(subType != null) {
                blockingContent.setSubtype(subType);
            }
            if(type != null) {
                blockingContent.setType(type);
            }
            if(userData != null) {
                blockingContent.setUserData(userData);
                message.setUserData(userData);
            }
            message.setContent(blockingContent);
            for(Map.Entry<String,String> entry : header.entrySet()) {
                message.addHeader(entry.getKey(),entry.getValue());
            }
            call.sendInfoMessage(message);
        }
    }

    /**
     * Keyed by toString(); a null listener throws, both from toString() and from Hashtable.
     */
    @Override
    public void addSipStateChangeListener(YQSipStateChangeListener sipStateChangeListener) {
        Loges(TAG, "addSipStateChangeListener "+sipStateChangeListenerMap.size());
        String key = sipStateChangeListener.toString();
        sipStateChangeListenerMap.put(key,sipStateChangeListener);
    }

    /**
     * Removes by the same toString() key, so the object passed must produce the text it was added
     * with.
     */
    @Override
    public void removeSipStateChangeListener(YQSipStateChangeListener sipStateChangeListener) {
        String key = sipStateChangeListener.toString();
        sipStateChangeListenerMap.remove(key);
    }

    /**
     * Goes into the map shared with YQInnerConverseListener, so the listener takes effect
     * immediately.
     */
    @Override
    public void addConverseListener(YQConverseListener yqConverseListener) {
        String key = yqConverseListener.toString();
        this.yqConverseListenerMap.put(key,yqConverseListener);
    }

    @Override
    public void removeConverseListener(YQConverseListener yqConverseListener) {
        String key = yqConverseListener.toString();
        this.yqConverseListenerMap.remove(key);
    }

    @Override
    public boolean isLocalVideoActive(@NonNull String callId) {
        Call call = getCall(callId);
        // With no call there is no local video.
        return call != null && call.isCameraEnabled();
    }

    /**
     * If the call is on the speaker, handsFree is cleared before determineYQCurrentAudioDevice, so
     * it picks Bluetooth, Headset or Earpiece rather than Speaker again. Otherwise the call moves
     * to the speaker. Without a current call nothing changes, not even handsFree.
     */
    @Override
    public void switchHandsFree() {
        // 是否开启免提
        if(core.getCurrentCall() == null) {
            return;
        }
        AudioDevice device = core.getCurrentCall().getOutputAudioDevice();
        boolean isNowSpeaker = device != null && device.getType() == AudioDevice.Type.Speaker;
        yqConfig.handsFree = !isNowSpeaker;
        if(isNowSpeaker) {
            // 当前正使用扬声器
            Loges(TAG, "switchHandsFree 免提切听筒");
            determineYQCurrentAudioDevice();
            switchHandsFree(yqConfig.currentAudioDevice);
        } else {
            Loges(TAG, "switchHandsFree 听筒切免提");
            switchHandsFree(YQAudioDevice.Speaker);
        }
    }

    /**
     * The choice and the handsFree flag are stored even with no call, so the next
     * setupDefaultConfig follows them. If the device is not present, the one derived from the
     * flags and headset state is used instead. Input moves too only when the device can record.
     */
    @Override
    public void switchHandsFree(YQAudioDevice yqAudioDevice) {
        setCurrentAudioDevice(yqAudioDevice);
        yqConfig.handsFree = yqAudioDevice == YQAudioDevice.Speaker;
        Loges(TAG, "switchHandsFree by AudioDevice "+yqAudioDevice+" handsFree = "+yqConfig.handsFree);
        if(core.getCurrentCall() == null) {
            return;
        }
        AudioDevice device = findAudioDevice(yqAudioDevice);
        if(device == null) {
            determineYQCurrentAudioDevice();
            YQAudioDevice audioDevice = getCurrentOutAudioDevice();
            device = findAudioDevice(audioDevice);
            Loges(TAG, "switchHandsFree cannot find "+yqAudioDevice+" device,auto switch "+audioDevice);
        }
        if(device == null) {
            Loges(TAG, "switchHandsFree cannot find suitable audio device");
            return;
        }
        Call call = core.getCurrentCall();
        call.setOutputAudioDevice(device);
        core.setOutputAudioDevice(device);
        if(device.hasCapability(AudioDevice.Capabilities.CapabilityRecord)) {
            call.setInputAudioDevice(device);
            core.setInputAudioDevice(device);
        }
    }

    /**
     * Maps Linphone device types to the SDK enum; types not listed give null.
     */
    private YQAudioDevice createYQAudioDevice(AudioDevice audioDevice) {
        if(audioDevice.getType() == AudioDevice.Type.Bluetooth) {
            return YQAudioDevice.Bluetooth;
        } else if(audioDevice.getType() == AudioDevice.Type.BluetoothA2DP) {
            return YQAudioDevice.BluetoothA2DP;
        } else if(audioDevice.getType() == AudioDevice.Type.Earpiece) {
            return YQAudioDevice.Earpiece;
        } else if(audioDevice.getType() == AudioDevice.Type.Headphones) {
            return YQAudioDevice.Headphones;
        } else if(audioDevice.getType() == AudioDevice.Type.Headset) {
            return YQAudioDevice.Headset;
        } else if(audioDevice.getType() == AudioDevice.Type.Speaker) {
            return YQAudioDevice.Speaker;
        }
        return null;
    }

    /**
     * Inverse of createYQAudioDevice; null or an unlisted value gives null.
     */
    private AudioDevice findAudioDevice(YQAudioDevice yqAudioDevice)  {
        if(yqAudioDevice == YQAudioDevice.Bluetooth) {
            return findAudioDevice(AudioDevice.Type.Bluetooth);
        } else if(yqAudioDevice == YQAudioDevice.BluetoothA2DP) {
            return findAudioDevice(AudioDevice.Type.BluetoothA2DP);
        } else if(yqAudioDevice == YQAudioDevice.Earpiece) {
            return findAudioDevice(AudioDevice.Type.Earpiece);
        } else if(yqAudioDevice== YQAudioDevice.Headphones) {
            return findAudioDevice(AudioDevice.Type.Headphones);
        } else if(yqAudioDevice == YQAudioDevice.Headset) {
            return findAudioDevice(AudioDevice.Type.Headset);
        } else if(yqAudioDevice == YQAudioDevice.Speaker) {
            return findAudioDevice(AudioDevice.Type.Speaker);
        }
        return null;
    }

    /**
     * No break in the loop, so when the core lists several devices of one type, the last one is
     * returned.
     */
    private AudioDevice findAudioDevice(AudioDevice.Type type)  {
        AudioDevice[] audioDevices = core.getAudioDevices();
        AudioDevice target = null;
        for (AudioDevice audioDevice : audioDevices) {
            Loges(TAG, "findAudioDevice "+type+" supports audio device "+audioDevice.getType());
            if(audioDevice.getType() == type) {
                target = audioDevice;
            }
        }
        return target;
    }

    /**
     * Registers the receiver for wired headset plug and Bluetooth adapter, ACL and A2DP events
     * only once. Later calls only swap the state callback. The same Context must later be passed
     * to unregisterRtcReceiver.
     */
    @Override
    public void registerHeadSet(@NonNull Context context, @NonNull HeadsetBroadcastReceiver.StateChange stateChange) {
        Loges(TAG, "registerHeadSet");
        if(headsetBroadcastReceiver == null) {
            headsetBroadcastReceiver = new HeadsetBroadcastReceiver(this,stateChange);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            context.registerReceiver(headsetBroadcastReceiver, intentFilter);
        }
        else {
            headsetBroadcastReceiver.stateChange = stateChange;
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and nothing else happens.
     */
    @Override
    public void unregisterRtcReceiver(@NonNull Context context) {
        Loges(TAG, "unregisterRtcReceiver");
        if (headsetBroadcastReceiver != null) {
            context.unregisterReceiver(headsetBroadcastReceiver);
            headsetBroadcastReceiver = null;
        }
    }

    /**
     * Mute applies to the core's microphone, not one call. It is stored in yqConfig so
     * setupDefaultConfig applies it to later calls. A failure goes to callback.onError instead of
     * being thrown.
     */
    @Override
    public void muteAudio(String callId,boolean mute, @NonNull YQControllCallback callback) {
        try {
            yqConfig.muteAudio = mute;
            core.setMicEnabled(!mute);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Resume is skipped while the call is already Resuming, so repeated taps do not send a second
     * resume.
     */
    @Override
    public void restoreCall(@NonNull String callId) {
        Call call = getCall(callId);
        if(call != null) {
            if(call.getState() != Call.State.Resuming) {
                call.resume();
            }
        }
    }

    /**
     * Pause is skipped while the call is Paused or Pausing, for the same reason.
     */
    @Override
    public void pauseCall(@NonNull String callId) {
        Call call = getCall(callId);
        if(call != null) {
            if(call.getState() != Call.State.Paused &&
                    call.getState() != Call.State.Pausing) {
                call.pause();
            }
        }
    }

    /**
     * Acts on the core's current call; with none, the callback gets an error.
     */
    @Override
    public void openCamera(@NonNull YQControllCallback callback) {
        Call call = core.getCurrentCall();
        openCamera(call,callback);
    }

    @Override
    public void openCamera(@NonNull String callId, @NonNull YQControllCallback callback) {
        Call call = getCall(callId);
        openCamera(call,callback);
    }

    /**
     * Capture is enabled core-wide before the call's camera. Video is then renegotiated as send
     * and receive. Success is reported once the update is issued, not when the peer accepts it.
     */
    private void openCamera(Call call,@NonNull YQControllCallback callback) {
        core.setVideoCaptureEnabled(true);
        if(call != null) {
            call.setCameraEnabled(true);
            CallParams params = core.createCallParams(call);
            if(params != null) {
                Loges(TAG,"openCamera");
                params.setVideoEnabled(true);
                params.setVideoDirection(MediaDirection.SendRecv);
                call.update(params);
                callback.onSuccess();
            } else {
                callback.onError(new YQControllException("打开摄像头失败，CallParams参数为空"));
            }
        } else {
            callback.onError(new YQControllException("打开摄像头失败，Call对象为空"));
        }
    }

    /**
     * Acts on the core's current call; with none, only core-wide capture is turned off.
     */
    @Override
    public void closeCamera() {
        Call call = core.getCurrentCall();
        closeCamera(call);
    }

    @Override
    public void closeCamera(@NonNull String callId) {
        Call call = getCall(callId);
        closeCamera(call);
    }

    /**
     * Disables capture core-wide and renegotiates to receive-only, so remote video keeps playing.
     * A failing update is printed and not passed on.
     */
    private void closeCamera(Call call) {
        core.setVideoCaptureEnabled(false);
        if (call != null) {
            CallParams params = core.createCallParams(call);
            if (params != null) {
                params.setVideoDirection(MediaDirection.RecvOnly);
            }
            try {
                call.update(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fails through the callback when the only other device is the static image, for example on a
     * phone whose single camera is already in use.
     */
    @Override
    public void switchCamera(@NonNull YQControllCallback callback) {
        String currentDevice = core.getVideoDevice();
        Loges(TAG,"[Context] Current camera device is " + currentDevice);
        for (String camera : core.getVideoDevicesList()) {
            // Picks the first device that is neither the current one nor the static image. A name
            // containing "Back" marks the back camera, and any other the front one.
            if (!camera.equals(currentDevice)) {
                if(!STATICIMAGE.equals(camera)) {
                    Log.i(TAG,"[Context] New camera device will be " + camera);
                    core.setVideoDevice(camera);
                    if(camera.contains(CAMERA_BACK)) {
                        yqConfig.cameraType = CameraType.POSTPOSITION;
                    } else {
                        yqConfig.cameraType = CameraType.PREPOSITION;
                    }
                    callback.onSuccess();
                    return;
                }
            }
        }
        callback.onError(new YQControllException("切换摄像头失败"));
    }

    /**
     * At most two views. Each sets the remote window, the local window or both, so a later view
     * replaces the window an earlier one set.
     */
    @Override
    public void setYQPlaneView(YQPlaneView... yqPlaneViews) {
        if(yqPlaneViews.length > 2) {
            throw new IllegalArgumentException("yqPlaneViews length cannot be greater than 2");
        }
        if(core != null) {
            for (YQPlaneView planeView: yqPlaneViews) {
                if(planeView.isOnlyRemote()) {
                    core.setNativeVideoWindowId(planeView.getRemoteTextureView());
                } else if(planeView.isOnlyLocal()) {
                    core.setNativePreviewWindowId(planeView.getLocalTextureView());
                } else {
                    core.setNativeVideoWindowId(planeView.getRemoteTextureView());
                    core.setNativePreviewWindowId(planeView.getLocalTextureView());
                }
            }
        }
    }

    /**
     * A YQCaptureTextureView is placed by its isLocal flag. Plain TextureViews go by position:
     * index 0 is the local preview and index 1 the remote video.
     */
    @Override
    public void setTextureView(TextureView... textureViews) {
        if(textureViews.length > 2) {
            throw new IllegalArgumentException("textureViews length cannot be greater than 2");
        }
        if(core != null) {
            for (int i = 0; i < textureViews.length; i++) {
                TextureView textureView = textureViews[i];
                if(textureView instanceof YQCaptureTextureView) {
                    YQCaptureTextureView captureTextureView = (YQCaptureTextureView) textureView;
                    if(captureTextureView.isLocal()) {
                        core.setNativePreviewWindowId(textureView);
                    } else {
                        core.setNativeVideoWindowId(textureView);
                    }
                } else {
                    if(i == 0) {
                        core.setNativePreviewWindowId(textureView);
                    } else {
                        core.setNativeVideoWindowId(textureView);
                    }
                }
            }
        }
    }

    /**
     * Stored in a static field of NetWorkTools, so it is shared by every manager instance.
     */
    @Override
    public void setSignalLevelListener(@NonNull NetWorkTools.SignalLevelListener listener) {
        NetWorkTools.signalLevelListener = listener;
    }

    /**
     * Replaces the definition listener set in the constructor, so this manager stops receiving
     * getSentDefinition calls.
     */
    @Override
    public void setDefinitionListener(YQGetDefinitionListener yqGetDefinitionListener) {
        NetWorkTools.getDefinitionListener = yqGetDefinitionListener;
    }

    /**
     * A plugged wired headset forces handsFree off, and the change stays in yqConfig. Then the
     * output is chosen: speaker, the earpiece when no device is found, or the found device. The
     * core's default output is only rewritten when its type differs. A camera is picked next, and
     * the stored mute state is applied last.
     */
    private void setupDefaultConfig(CallParams callParams) {
        // 音频
        Loges(TAG, "init handsfree = " + yqConfig.handsFree);
        if (headphoneControll.isWiredHeadSetOn()) {
            yqConfig.handsFree = false;
        }
        determineYQCurrentAudioDevice();
        AudioDevice currentDevice = findAudioDevice(getCurrentOutAudioDevice());
        if (yqConfig.handsFree) {
            switchHandsFree(YQAudioDevice.Speaker);
            AudioDevice speakerDevice = findAudioDevice(AudioDevice.Type.Speaker);
            if (core.getDefaultOutputAudioDevice().getType() != speakerDevice.getType())
                core.setDefaultOutputAudioDevice(speakerDevice);
        } else {
            // 是否有其他设备
            if (currentDevice == null) {
                Loges(TAG, "init handsfree YQAudioDevice.Earpiece");
                switchHandsFree(YQAudioDevice.Earpiece);
                AudioDevice earpieceDevice = findAudioDevice(AudioDevice.Type.Earpiece);
                // A device without an earpiece keeps its default output.
                if (earpieceDevice != null && core.getDefaultOutputAudioDevice().getType() != earpieceDevice.getType())
                    core.setDefaultOutputAudioDevice(earpieceDevice);
            } else {
                // 没开免提，但有其他外接设备
                Loges(TAG, "init handsfree from currentDevice " + currentDevice.getType());
                switchHandsFree(getCurrentOutAudioDevice());
                if (core.getDefaultOutputAudioDevice().getType() != currentDevice.getType())
                    core.setDefaultOutputAudioDevice(currentDevice);
            }
        }
        Loges(TAG, "init cameraType = " + yqConfig.cameraType);
        final String[] devices = core.getVideoDevicesList();
        for (String camera : devices) {
            // NONE means receive only. POSTPOSITION prefers a back camera, and any other value takes
            // the first device that is not the static image. When nothing matches, the video
            // direction is left unchanged.
            if (yqConfig.cameraType == CameraType.NONE) {
                // 没有摄像头
                callParams.setVideoDirection(MediaDirection.RecvOnly);
            } else {
                if(yqConfig.cameraType == CameraType.POSTPOSITION) {
                    // 默认打开后置摄像头
                    if (camera.contains(CAMERA_BACK)) {
                        Loges(TAG,"默认后置摄像头");
                        core.setVideoDevice(camera);
                        setVideoDefinition();
                        callParams.setVideoDirection(MediaDirection.SendRecv);
                        break;
                    }
                } else {
                    if(!STATICIMAGE.equals(camera)) {
                        Loges(TAG,"默认非后置摄像头");
                        core.setVideoDevice(camera);
                        setVideoDefinition();
                        callParams.setVideoDirection(MediaDirection.SendRecv);
                        break;
                    }
                }
            }
        }
        core.setMicEnabled(!yqConfig.muteAudio);
    }

    /**
     * Order of preference: Speaker when handsFree is set. If isWiredHeadSetOn reports true,
     * Bluetooth when a Bluetooth headset is also on, otherwise Headset. With no headset, Earpiece.
     * Bluetooth is only checked inside the wired-headset branch.
     */
    private void determineYQCurrentAudioDevice() {
        if (yqConfig.handsFree) {
            setCurrentAudioDevice(YQAudioDevice.Speaker);
        } else if (headphoneControll.isWiredHeadSetOn()) {
            if (headphoneControll.isBlutoothHeadSetOn()) {
                setCurrentAudioDevice(YQAudioDevice.Bluetooth);
            } else {
                setCurrentAudioDevice(YQAudioDevice.Headset);
            }
        } else {
            setCurrentAudioDevice(YQAudioDevice.Earpiece);
        }
    }

    /**
     * Uses the first definition the factory supports, or 720x1280 when the list is empty, for both
     * the local preview and the preferred sent size. The loop only logs the supported sizes.
     */
    private void setVideoDefinition() {
        // 设置视频宽高
        VideoDefinition[] videoDefinitions = sFactory.getSupportedVideoDefinitions();
        for (int index = 0; index < videoDefinitions.length; index++) {
            VideoDefinition definition = videoDefinitions[index];
            Loges(TAG, "supports definition index "+index+"\n" +
                    " width = "+ definition.getWidth()+"\n" +
                    " height = "+definition.getHeight());
        }
        VideoDefinition target;
        if(videoDefinitions.length <= 0) {
            target = sFactory.createVideoDefinition(720,1280);
        } else {
            target = videoDefinitions[0];
        }
        core.setPreviewVideoDefinition(target);  // 设置本地预览流大小
        core.setPreferredVideoDefinition(target);  // 设置首选视频流大小

    }

    /**
     * Returns null when there are no calls. An unknown callId falls back to the current call, then
     * to the first call, so while any call exists most call-level methods act on some call
     * whatever id is given.
     */
    private Call getCall(String callId) {
        if(core.getCallsNb() == 0) {
            return null;
        }
        Call call = core.getCallByCallid(callId);
        if (call == null) {
            call = core.getCurrentCall();
            if (call == null && core.getCalls().length > 0) {
                call = core.getCalls()[0];
            }
        }
        return call;
    }

    @Override
    public int getCallsNumber() {
        return core.getCallsNb();
    }

    /**
     * Computed lazily: the first read derives the device from the handsFree and headset flags.
     */
    @Override
    public YQAudioDevice getCurrentOutAudioDevice() {
        if(yqConfig.currentAudioDevice == null)
            determineYQCurrentAudioDevice();
        return yqConfig.currentAudioDevice;
    }

    /**
     * The result has one entry per core device, in the same order; entries whose type
     * createYQAudioDevice does not map are null.
     */
    @Override
    public YQAudioDevice[] getSupportOutAudioDevices() {
        AudioDevice[] audioDevices = core.getAudioDevices();
        YQAudioDevice[] yqAudioDevices = new YQAudioDevice[audioDevices.length];
        for(int i = 0;i < audioDevices.length;i++) {
            yqAudioDevices[i] = createYQAudioDevice(audioDevices[i]);
        }
        return yqAudioDevices;
    }

    @Override
    public void getReceiveDefinition(int width, int height) {

    }

    /**
     * Skips repeats of the last size. Otherwise the preview is fitted to the sent video's shape.
     * Example: a 1080x1920 view and 720x1280 video have the larger view area and a portrait view,
     * so height stays 1920 and width becomes 1920*720/1280=1080. A 400x300 view and 640x480 video
     * have the smaller view area and landscape video, so width stays 400 and height becomes
     * 400*480/640=300.
     */
    @Override
    public void getSentDefinition(int width, int height) {
        // Only a CaptureTextureView preview is resized; any other window type counts as none.
        Object window = core.getNativePreviewWindowId();
        CaptureTextureView preview = window instanceof CaptureTextureView ? (CaptureTextureView) window : null;
        if(preview != null) {
            if(localPreviewWidth == width && localPreviewHeight == height ) {
                return;
            }
            localPreviewWidth = width;
            localPreviewHeight = height;
            int currentWidth = preview.getMeasuredWidth();
            int currentHeight = preview.getMeasuredHeight();
            int changeWidth = 0;
            int changeHeight = 0;
            // 按视频宽高比调整预览尺寸
            if(currentWidth * currentHeight > width * height) {
                if(currentHeight < currentWidth || width > height) {
                    changeWidth = currentWidth;
                    changeHeight = (int)(currentWidth * ((float)height / width));
                } else {
                    changeHeight = currentHeight;
                    changeWidth = (int)(currentHeight * ((float)width / height));
                }
            } else {
                if(currentHeight < currentWidth && width <= height) {
                    changeHeight = currentHeight;
                    changeWidth = (int)(currentHeight * ((float)width / height));
                } else {
                    changeWidth = currentWidth;
                    changeHeight = (int)(currentWidth * ((float)height / width));
                }
            }
            Loges(TAG, "getSentDefinition change width and height");
            preview.setAspectRatio(changeWidth,changeHeight);
        } else {
            Loges(TAG,"getSentDefinition preview is null");
        }
    }


    /**
     * The only writer of yqConfig.currentAudioDevice in this class, used by switchHandsFree and
     * determineYQCurrentAudioDevice.
     */
    private void setCurrentAudioDevice(YQAudioDevice audioDevice) {
        yqConfig.currentAudioDevice = audioDevice;
    }

}
