/*
 * Gives each audio output kind a fixed int code from 0 to 5. fromInt is the inverse of toInt and
 * throws RuntimeException for any other number.
 */
package com.galbera.yqsipcallkit.entity;

/**
 * Audio outputs a call can be routed to; toInt/fromInt round-trip the codes.
 */
public enum YQAudioDevice {
    Bluetooth(0),
    BluetoothA2DP(1),
    Earpiece(2),
    Headphones(3),
    Headset(4),
    Speaker(5);

    /**
     * Codes are set explicitly rather than taken from ordinal(), so reordering the constants keeps
     * the codes. fromInt must be extended by hand for any new constant.
     */
    protected final int mValue;

    YQAudioDevice(int value) {
        mValue = value;
    }

    public static YQAudioDevice fromInt(int value) throws RuntimeException {
        switch (value) {
            case 0:
                return Bluetooth;
            case 1:
                return BluetoothA2DP;
            case 2:
                return Earpiece;
            case 3:
                return Headphones;
            case 4:
                return Headset;
            case 5:
                return Speaker;
            default:
                break;
        }
        // Reached for any code outside 0 to 5, such as fromInt(6) or fromInt(-1).
        throw new RuntimeException("Unhandled enum value " + value + " for YQAudioDevice");
    }

    public int toInt() {
        return mValue;
    }
}
