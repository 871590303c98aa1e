/*
 * Turns the statistics of one linphone call stream into the display text for a single quality row.
 * Each instance is fixed to one StatType and keeps only the text from its latest update, so each
 * update overwrites the previous value. update uses the stream type of the CallStats to decide
 * between audio and video sources and codecs. Codec, resolution, frame rate and encryption come
 * from the call's current params, and the numbers come from the stats. Numbers are formatted with
 * Locale.US, so the decimal point does not depend on the device locale.
 */
package com.galbera.yqsipcallkit.entity;

import java.util.Locale;

import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.PayloadType;
import org.linphone.core.StreamType;
import org.linphone.core.VideoDefinition;

/**
 * One call quality row: its type and the readable value the last stats update gave it.
 */
public class StatItemData {
    private final StatType type;
    /**
     * Empty until the first update, so a row shown before any stats arrive reads blank.
     */
    private String value = "";

    public StatItemData(StatType type) {
        this.type = type;
    }

    public StatType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Sets the value for this row's type from the call and the stats of one of its streams.
     */
    public void update(Call call, CallStats stats) {
        // Any stream type other than Video is handled as audio, for the payload type below and for
        // the capture and playback rows.
        boolean video = stats.getType() == StreamType.Video;
        CallParams params = call.getCurrentParams();
        // The payload type can be null. The PAYLOAD, ENCODER and DECODER rows then show "" instead
        // of failing.
        PayloadType payloadType = video ? params.getUsedVideoPayloadType() : params.getUsedAudioPayloadType();
        switch (type) {
            case CAPTURE:
                value = video ? call.getCore().getVideoDevice() : deviceName(call.getInputAudioDevice());
                break;
            case PLAYBACK:
                // Video playback has no device to report, so it gets a fixed label.
                value = video ? "TextureView" : deviceName(call.getOutputAudioDevice());
                break;
            case PAYLOAD:
                // Mime type and clock rate joined by a slash. PCMU at 8000 Hz gives "PCMU/8000",
                // the value QualityTest expects.
                value = payloadType == null ? "" : payloadType.getMimeType() + "/" + payloadType.getClockRate();
                break;
            case ENCODER:
            // Both rows read the same single payload type, so encoder and decoder always show the
            // same mime type.
            case DECODER:
                value = payloadType == null ? "" : payloadType.getMimeType();
                break;
            case DOWNLOAD_BW:
                value = format("%.1f kbits/s", stats.getDownloadBandwidth());
                break;
            case UPLOAD_BW:
                value = format("%.1f kbits/s", stats.getUploadBandwidth());
                break;
            case ESTIMATED_AVAILABLE_DOWNLOAD_BW:
                value = format("%.1f kbits/s", stats.getEstimatedDownloadBandwidth());
                break;
            case ICE:
                value = String.valueOf(stats.getIceState());
                break;
            case IP_FAM:
                value = String.valueOf(stats.getIpFamilyOfRemote());
                break;
            case SENDER_LOSS:
                // "%%" prints a literal percent sign. A loss rate of 0 becomes "0.0%".
                value = format("%.1f%%", stats.getSenderLossRate());
                break;
            case RECEIVER_LOSS:
                value = format("%.1f%%", stats.getReceiverLossRate());
                break;
            case JITTER:
                value = format("%.1f ms", stats.getJitterBufferSizeMs());
                break;
            case ROUNDTRIPDELAY:
                // Multiplied by 1000 to match the ms label. A value of 0.0234 becomes "23.4 ms".
                value = format("%.1f ms", stats.getRoundTripDelay() * 1000);
                break;
            case SENT_RESOLUTION:
                // The resolution and frame-rate rows read the call params, not the stream stats,
                // so they come out the same whichever stream's stats are passed.
                value = resolution(params.getSentVideoDefinition());
                break;
            case RECEIVED_RESOLUTION:
                value = resolution(params.getReceivedVideoDefinition());
                break;
            case SENT_FPS:
                value = format("%.1f", params.getSentFramerate());
                break;
            case RECEIVED_FPS:
                value = format("%.1f", params.getReceivedFramerate());
                break;
            case MEDIA_ENCRYPTION:
                value = String.valueOf(params.getMediaEncryption());
                break;
            // All five ZRTP_* types reach this branch and show the same text. A StatType added
            // later without its own case would also end up here.
            default:
                // ZRTP rows: the short authentication string is what the call exposes of ZRTP.
                value = String.valueOf(call.getAuthenticationToken());
                break;
        }
    }

    /**
     * A call without an input or output audio device yields "" instead of throwing.
     */
    private static String deviceName(AudioDevice device) {
        return device == null ? "" : device.getDeviceName();
    }

    private static String resolution(VideoDefinition definition) {
        // A 1280 by 720 definition gives "1280x720". A missing definition gives "".
        return definition == null ? "" : definition.getWidth() + "x" + definition.getHeight();
    }

    /**
     * The fixed US locale keeps a dot as the decimal mark. 12.34 with "%.1f kbits/s" gives "12.3
     * kbits/s" even when the default locale is Germany, which would otherwise print "12,3".
     */
    private static String format(String pattern, float number) {
        return String.format(Locale.US, pattern, number);
    }
}
