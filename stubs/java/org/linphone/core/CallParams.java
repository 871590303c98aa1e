/* Stand-in for the Linphone SDK's CallParams, see README: what a call asks for and, as current params, what was agreed. */
package org.linphone.core;

public class CallParams {
    boolean videoEnabled;
    MediaDirection videoDirection = MediaDirection.SendRecv;
    MediaDirection audioDirection = MediaDirection.SendRecv;
    MediaEncryption mediaEncryption = MediaEncryption.None;
    VideoDefinition sentVideoDefinition;
    VideoDefinition receivedVideoDefinition;
    float sentFramerate;
    float receivedFramerate;
    PayloadType usedAudioPayloadType;
    PayloadType usedVideoPayloadType;

    /**
     * Only the video flag, video direction and encryption are copied, so audio direction resets to
     * SendRecv and the measured fields return to defaults, whereas the SDK copies all params.
     */
    CallParams copy() {
        CallParams copy = new CallParams();
        copy.videoEnabled = videoEnabled;
        copy.videoDirection = videoDirection;
        copy.mediaEncryption = mediaEncryption;
        return copy;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoDirection(MediaDirection videoDirection) {
        this.videoDirection = videoDirection;
    }

    public MediaDirection getVideoDirection() {
        return videoDirection;
    }

    public void setMediaEncryption(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public VideoDefinition getSentVideoDefinition() {
        return sentVideoDefinition;
    }

    public VideoDefinition getReceivedVideoDefinition() {
        return receivedVideoDefinition;
    }

    public float getSentFramerate() {
        return sentFramerate;
    }

    public float getReceivedFramerate() {
        return receivedFramerate;
    }

    public PayloadType getUsedAudioPayloadType() {
        return usedAudioPayloadType;
    }

    public PayloadType getUsedVideoPayloadType() {
        return usedVideoPayloadType;
    }
}
