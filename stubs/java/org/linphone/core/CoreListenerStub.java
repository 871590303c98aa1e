/* Stand-in for the Linphone SDK's CoreListenerStub, see README: core events, called on the main looper. */
package org.linphone.core;

public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onAudioDevicesListUpdated(Core core) {
    }

    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
    }
}
