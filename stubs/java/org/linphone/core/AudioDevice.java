/* Stand-in for the Linphone SDK's AudioDevice, see README: a sound device read from Android's AudioManager. */
package org.linphone.core;

public class AudioDevice {
    public enum Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth, BluetoothA2DP, Telephony, AuxLine, GenericUsb, Headset, Headphones }

    public enum Capabilities { CapabilityRecord, CapabilityPlay }

    private final Type type;
    private final String deviceName;
    private final boolean canRecord;

    AudioDevice(Type type, String deviceName, boolean canRecord) {
        this.type = type;
        this.deviceName = deviceName;
        this.canRecord = canRecord;
    }

    public Type getType() {
        return type;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Every device can play in this stub; in Linphone a microphone reports only CapabilityRecord.
     */
    public boolean hasCapability(Capabilities capability) {
        return capability == Capabilities.CapabilityPlay || canRecord;
    }
}
