/* Stand-in for the Linphone SDK's Core, see README: accounts, calls, devices and settings; SIP through SipEngine,
 * sound devices read from Android's AudioManager, listeners called on the main looper. */
package org.linphone.core;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Core {
    private static final String[] VIDEO_DEVICES = {"FrontFacingCamera", "BackFacingCamera", "StaticImage: Static picture"};
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final AudioManager audioManager;
    private Account defaultAccount;
    final VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy();
    boolean videoCaptureEnabled;
    private boolean nativeRingingEnabled;
    private Ringtone ringtone;
    String userAgent = "Linphone";
    SipEngine engine;
    private String videoDevice = VIDEO_DEVICES[0];
    private Object nativeVideoWindowId;
    private Object nativePreviewWindowId;
    private AudioDevice defaultOutputAudioDevice;
    /** The built-in microphone, which every call records from until setInputAudioDevice. */
    final AudioDevice defaultInputAudioDevice;
    VideoDefinition preferredVideoDefinition = new VideoDefinition(1280, 720);
    private List<AudioDevice.Type> audioDeviceTypes;

    Core(Config config, Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        defaultOutputAudioDevice = getAudioDevices()[0];
        defaultInputAudioDevice = defaultOutputAudioDevice;
        audioDeviceTypes = audioDeviceTypes();
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                audioDevicesChanged();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                audioDevicesChanged();
            }
        }, mainHandler);
        Factory.log(LogLevel.Message, "Core created" + (config == null ? "" : " with config " + config.path));
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Calls every core listener on the main looper. */
    private void notifyListeners(Consumer<CoreListenerStub> event) {
        post(() -> listeners.forEach(event));
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        videoCaptureEnabled = enabled;
    }

    /**
     * This stub only logs the flag, whereas the SDK turns video rendering on or off.
     */
    public void setVideoDisplayEnabled(boolean enabled) {
        Factory.log(LogLevel.Debug, "video display " + enabled);
    }

    public VideoActivationPolicy getVideoActivationPolicy() {
        return videoActivationPolicy;
    }

    public void setNativeRingingEnabled(boolean enabled) {
        nativeRingingEnabled = enabled;
    }

    public Config createConfig(String path) {
        return new Config(path);
    }

    public void setLogCollectionPath(String path) {
        Factory.instance().setLogCollectionPath(path);
    }

    public void setLogCollectionPrefix(String prefix) {
        Factory.instance().setLogCollectionPrefix(prefix);
    }

    /**
     * This stub only logs the path and keeps no call history, whereas the SDK stores call logs in
     * a database at this path.
     */
    public void setCallLogsDatabasePath(String path) {
        Factory.log(LogLevel.Debug, "call logs database " + path);
    }

    /** Sets the User-Agent header of every request: "name/version", or name alone. */
    public void setUserAgent(String name, String version) {
        userAgent = version == null ? name : name + "/" + version;
        Factory.log(LogLevel.Debug, "User-Agent " + userAgent);
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(this, params);
    }

    public void addAuthInfo(AuthInfo authInfo) {
        authInfos.add(authInfo);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    /** The last added credentials for the identity's user name, or null. */
    AuthInfo findAuthInfo(Address identity) {
        AuthInfo found = null;
        for (AuthInfo info : authInfos) {
            if (identity != null && info.username.equals(identity.getUsername())) {
                found = info;
            }
        }
        return found;
    }

    public void addAccount(Account account) {
        accounts.add(account);
        register(account);
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    /** Removing a registered account disables its register flag and sends the un-REGISTER. */
    public void removeAccount(Account account) {
        accounts.remove(account);
        if (defaultAccount == account) {
            defaultAccount = null;
        }
        if (account.getParams().isRegisterEnabled()) {
            AccountParams params = account.getParams().clone();
            params.setRegisterEnabled(false);
            account.setParams(params);
        }
    }

    public void clearAccounts() {
        for (Account account : new ArrayList<>(accounts)) {
            removeAccount(account);
        }
    }

    /** Starts the SIP stack once and registers the accounts not yet registered. */
    public void start() {
        if (engine == null) {
            Address server = defaultAccount == null ? null : defaultAccount.getParams().serverAddress;
            try {
                engine = new SipEngine(this, localAddress(server == null ? "127.0.0.1" : server.uri().getHost()));
                Factory.log(LogLevel.Message, "SIP stack listening on " + engine.ip + ":" + SipEngine.PORT);
            } catch (Exception e) {
                Factory.log(LogLevel.Error, "cannot start the SIP stack: " + e);
                return;
            }
        }
        for (Account account : accounts) {
            if (account.state == RegistrationState.None) {
                register(account);
            }
        }
    }

    /** The local address that packets to host leave from. */
    private static String localAddress(String host) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), SipEngine.PORT);
            return socket.getLocalAddress().getHostAddress();
        }
    }

    void register(Account account) {
        if (engine != null && account.getParams().isRegisterEnabled()) {
            engine.register(account, true);
        }
    }

    void unregister(Account account) {
        if (engine != null && (account.state == RegistrationState.Ok || account.state == RegistrationState.Progress)) {
            engine.register(account, false);
        }
    }

    void setRegistrationState(Account account, RegistrationState state, String message) {
        account.state = state;
        Factory.log(LogLevel.Message, "registration " + state + ": " + message);
        notifyListeners(listener -> listener.onAccountRegistrationStateChanged(this, account, state, message));
    }

    void onCallState(Call call, Call.State state, String message) {
        Factory.log(LogLevel.Message, "call " + call.callId + " " + state + ": " + message);
        if (state == Call.State.IncomingReceived && nativeRingingEnabled) {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
        } else if (ringtone != null && state != Call.State.IncomingReceived) {
            ringtone.stop();
            ringtone = null;
        }
        if (state == Call.State.Released) {
            calls.remove(call);
        }
        notifyListeners(listener -> listener.onCallStateChanged(this, call, state, message));
    }

    void addIncomingCall(Call call) {
        calls.add(call);
        call.onIncoming();
    }

    /**
     * This stub only logs the digit and plays no tone, unlike the SDK, which plays the DTMF sound
     * locally.
     */
    public void playDtmf(char dtmf, int durationMs) {
        Factory.log(LogLevel.Debug, "DTMF tone " + dtmf);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The newest call that is neither paused nor over. */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call.State state = calls.get(i).getState();
            if (state != Call.State.Paused && state != Call.State.Pausing && state != Call.State.End
                    && state != Call.State.Error && state != Call.State.Released) {
                return calls.get(i);
            }
        }
        return null;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public Call getCallByCallid(String callId) {
        for (Call call : calls) {
            if (call.callId.equals(callId)) {
                return call;
            }
        }
        return null;
    }

    /** A copy of the call's current params, or defaults for a new call. */
    public CallParams createCallParams(Call call) {
        return call == null ? new CallParams() : call.getCurrentParams().copy();
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        start();
        try {
            Call call = new Call(this, address, params);
            calls.add(call);
            return call;
        } catch (Exception e) {
            Factory.log(LogLevel.Error, "cannot call " + address.asStringUriOnly() + ": " + e);
            return null;
        }
    }

    public InfoMessage createInfoMessage() {
        return new InfoMessage();
    }

    public Content createContent() {
        return new Content();
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    /**
     * This stub returns a fixed list of three names, not the cameras the SDK would detect on the
     * device.
     */
    public String[] getVideoDevicesList() {
        return VIDEO_DEVICES.clone();
    }

    public void setVideoDevice(String device) {
        videoDevice = device;
    }

    /**
     * This stub only stores the window and nothing draws into it, unlike the SDK, which renders
     * the remote video there.
     */
    public void setNativeVideoWindowId(Object window) {
        nativeVideoWindowId = window;
    }

    public void setNativePreviewWindowId(Object window) {
        nativePreviewWindowId = window;
    }

    public Object getNativePreviewWindowId() {
        return nativePreviewWindowId;
    }

    /** Earpiece and Speaker, then the wired and Bluetooth outputs the AudioManager reports. */
    public AudioDevice[] getAudioDevices() {
        // Earpiece and Speaker are listed even on hardware that lacks them, whereas the SDK lists
        // the devices it detects.
        List<AudioDevice> devices = new ArrayList<>();
        devices.add(new AudioDevice(AudioDevice.Type.Earpiece, "Earpiece", true));
        devices.add(new AudioDevice(AudioDevice.Type.Speaker, "Speaker", false));
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            String name = String.valueOf(info.getProductName());
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add(new AudioDevice(AudioDevice.Type.Headset, name, true));
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    devices.add(new AudioDevice(AudioDevice.Type.Headphones, name, false));
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(new AudioDevice(AudioDevice.Type.Bluetooth, name, true));
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    devices.add(new AudioDevice(AudioDevice.Type.BluetoothA2DP, name, false));
                    break;
                default:
                    break;
            }
        }
        return devices.toArray(new AudioDevice[0]);
    }

    private List<AudioDevice.Type> audioDeviceTypes() {
        List<AudioDevice.Type> types = new ArrayList<>();
        for (AudioDevice device : getAudioDevices()) {
            types.add(device.getType());
        }
        return types;
    }

    private void audioDevicesChanged() {
        List<AudioDevice.Type> types = audioDeviceTypes();
        if (!types.equals(audioDeviceTypes)) {
            audioDeviceTypes = types;
            notifyListeners(listener -> listener.onAudioDevicesListUpdated(this));
        }
    }

    public AudioDevice getDefaultOutputAudioDevice() {
        return defaultOutputAudioDevice;
    }

    public void setDefaultOutputAudioDevice(AudioDevice device) {
        defaultOutputAudioDevice = device;
    }

    /** Routes the current call's sound out through device. */
    public void setOutputAudioDevice(AudioDevice device) {
        Call call = getCurrentCall();
        if (call != null) {
            call.setOutputAudioDevice(device);
        }
        notifyListeners(listener -> listener.onAudioDeviceChanged(this, device));
    }

    public void setInputAudioDevice(AudioDevice device) {
        Call call = getCurrentCall();
        if (call != null) {
            call.setInputAudioDevice(device);
        }
    }

    public void setMicEnabled(boolean enabled) {
        audioManager.setMicrophoneMute(!enabled);
    }

    /**
     * This stub only logs the size, whereas the SDK applies it to the camera preview.
     */
    public void setPreviewVideoDefinition(VideoDefinition definition) {
        Factory.log(LogLevel.Debug, "preview " + definition.getWidth() + "x" + definition.getHeight());
    }

    public void setPreferredVideoDefinition(VideoDefinition definition) {
        preferredVideoDefinition = definition;
    }
}
