/* Stand-in for the Linphone SDK's PayloadType, see README: the codec a stream uses, from the peer's SDP. */
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private final int clockRate;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }
}
