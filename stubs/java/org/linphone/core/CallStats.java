/* Stand-in for the Linphone SDK's CallStats, see README: one second of a stream's measured RTP traffic. */
package org.linphone.core;

public class CallStats {
    StreamType type;
    float downloadBandwidth;
    float uploadBandwidth;
    float senderLossRate;
    float receiverLossRate;
    float roundTripDelay;
    float jitterMs;
    AddressFamily ipFamilyOfRemote;

    public StreamType getType() {
        return type;
    }

    /** kbit/s received. */
    public float getDownloadBandwidth() {
        return downloadBandwidth;
    }

    /** kbit/s sent. */
    public float getUploadBandwidth() {
        return uploadBandwidth;
    }

    public float getEstimatedDownloadBandwidth() {
        return downloadBandwidth;
    }

    /** Percent of the packets sent that came back missing. */
    public float getSenderLossRate() {
        return senderLossRate;
    }

    /** Percent of the peer's packets missing from the sequence. */
    public float getReceiverLossRate() {
        return receiverLossRate;
    }

    /** Seconds. */
    public float getRoundTripDelay() {
        return roundTripDelay;
    }

    public float getJitterBufferSizeMs() {
        return jitterMs;
    }

    public IceState getIceState() {
        // Always NotActivated in this stub; the SDK reports the stream's actual ICE state.
        return IceState.NotActivated;
    }

    public AddressFamily getIpFamilyOfRemote() {
        return ipFamilyOfRemote;
    }
}
