/*
 * Tracks the quality of one Linphone call and reports it to listeners. startCheck stores the call,
 * builds the audio, encryption and video stat item lists, and attaches a call listener. Each stats
 * update then refreshes those items, rates the network from bandwidth, and reports the sent and
 * received video sizes. stopCheck empties the lists and detaches the listener, so the next
 * startCheck builds them again for the new call. The two listeners are static and shared by all
 * users of the single instance.
 */
package com.galbera.yqsipcallkit;

import static com.galbera.yqsipcallkit.utils.LogKt.Loges;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.galbera.yqsipcallkit.entity.StatItemData;
import com.galbera.yqsipcallkit.entity.StatType;
import com.galbera.yqsipcallkit.listeners.YQGetDefinitionListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Call;
import org.linphone.core.CallListenerStub;
import org.linphone.core.CallStats;
import org.linphone.core.MediaEncryption;
import org.linphone.core.StreamType;
import org.linphone.core.VideoDefinition;

 public class NetWorkTools {

    private static final String TAG = "NetWorkTools";
    private static final long PERIOD_S = 3;
    /**
     * The IntDef with SOURCE retention lets lint check for these five values but adds no check at
     * run time; 1 is the worst level and 5 the best.
     */
    @IntDef({
            Level.YQCallNetworkStateVbad,
            Level.YQCallNetworkStateBad,
            Level.YQCallNetworkStatePoor,
            Level.YQCallNetworkStateGood,
            Level.YQCallNetworkStateExcellent
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Level {
        int YQCallNetworkStateVbad = 1;
        int YQCallNetworkStateBad = 2;
        int YQCallNetworkStatePoor = 3;
        int YQCallNetworkStateGood = 4;
        int YQCallNetworkStateExcellent = 5;
    }

    /**
     * Signal listening
     */
    public interface SignalLevelListener {
        /**
         * @param rxRoundTripDelay     delay
         * @param downRate             rate
         * @param downLostPacketRate   packet loss rate
         * @param level                network level
         */
        void callNetworkStateChange(float rxRoundTripDelay, float downRate, float downLostPacketRate, @Level int level);
    }


    /**
     * These lists are filled once per check session by initCallStats and updated in place on every
     * stats callback.
     */
    private final List<StatItemData> audioStatsList = new ArrayList<StatItemData>();
    private final List<StatItemData> mediaEncryptionStatsList = new ArrayList<StatItemData>();
    private final List<StatItemData> videoStatsList = new ArrayList<StatItemData>();
    /**
     * Static, so one listener serves every call; signalGet reads it on the main thread when each
     * rating is delivered.
     */
    public static SignalLevelListener signalLevelListener;
    /**
     * Set on every stats update, from either the negotiated call parameters or the camera state.
     */
    public boolean isVideo;     //Video call or not
    private Context context;
    private Call call;
    /**
     * Static; it receives the sent and received video sizes, and updateVideoDefinition skips it
     * while it is null.
     */
    public static YQGetDefinitionListener getDefinitionListener;

    /**
     * The holder class creates the instance only on the first getInstance call, and class
     * initialisation makes that creation happen just once across threads.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        static final NetWorkTools instance = new NetWorkTools();
    }

    /**
     * Get instance
     *
     * @return NetWorkTools
     */
    public static NetWorkTools getInstance() {
        return NetWorkTools.InstanceHolder.instance;
    }

    /**
     * Register a listener for net work status
     */
    public void startCheck(Context _context, Call _call) {
        context = _context;
        call = _call;
        // Runs before the listener is attached so the lists exist before the first stats update.
        initCallStats();
        call.addListener(listener);
    }

    /**
     * Hang up then release resources
     */
    public void stopCheck(Call _call) {
        // Emptying the lists makes the next initCallStats rebuild them, including the ZRTP items,
        // which depend on the next call's encryption.
        mediaEncryptionStatsList.clear();
        videoStatsList.clear();
        audioStatsList.clear();
        // The listener is removed from the call passed here, not from the stored call field.
        _call.removeListener(listener);
    }

    /**
     * Each update runs the steps in order; an exception in one step is printed and skips the steps
     * after it for that update only.
     */
    private final CallListenerStub listener =
            new CallListenerStub() {
                @Override
                public void onStatsUpdated(@NonNull Call _call,@NonNull CallStats stats) {
                    Loges(TAG, "onStatsUpdated");
                    try {
                        isVideo = _call.getCurrentParams().isVideoEnabled() || _call.isCameraEnabled();
                        updateCallStats(stats);
                        signalGet(stats);
                        updateVideoDefinition(_call);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };



    /**
     * Update call status
     */

    private void updateCallStats(CallStats stats) {
        // Audio stats also refresh the encryption items; any stream type other than audio or video
        // is ignored.
        if (stats.getType() == StreamType.Audio) {
            for (StatItemData stat : audioStatsList) {
                stat.update(call, stats);
            }
            for (StatItemData stat : mediaEncryptionStatsList) {
                stat.update(call, stats);
            }
        } else if(stats.getType() == StreamType.Video) {
            for (StatItemData stat : videoStatsList) {
                stat.update(call, stats);
            }
        }
    }

    private void updateVideoDefinition(Call call) {
        // The sent and received sizes are read and reported independently, so one can be reported
        // while the other is null.
        VideoDefinition sentVideoDefinition =
                call.getCurrentParams().getSentVideoDefinition();
        if (sentVideoDefinition != null) {
            int width = sentVideoDefinition.getWidth();
            int height = sentVideoDefinition.getHeight();
            Loges(TAG, "sent definition width = " + width + " height = " + height);
            if(getDefinitionListener != null) {
                getDefinitionListener.getSentDefinition(width, height);
            }
        }

        VideoDefinition receiveVideoDefinition =
                call.getCurrentParams().getReceivedVideoDefinition();
        if (receiveVideoDefinition != null) {
            int width = receiveVideoDefinition.getWidth();
            int height = receiveVideoDefinition.getHeight();
            Loges(TAG, "receive definition width = " + width + " height = " + height);
            if(getDefinitionListener != null) {
                getDefinitionListener.getReceiveDefinition(width, height);
            }
        }
    }

    /**
     * Initialize call statistics items
     */
    private void initCallStats() {

        // Each list is filled only when it is empty, so calling startCheck twice without stopCheck
        // adds no duplicate items.
        if (audioStatsList.isEmpty()) {
            audioStatsList.add(new StatItemData(StatType.CAPTURE));
            audioStatsList.add(new StatItemData(StatType.PLAYBACK));
            audioStatsList.add(new StatItemData(StatType.PAYLOAD));
            audioStatsList.add(new StatItemData(StatType.ENCODER));
            audioStatsList.add(new StatItemData(StatType.DECODER));
            audioStatsList.add(new StatItemData(StatType.DOWNLOAD_BW));
            audioStatsList.add(new StatItemData(StatType.UPLOAD_BW));
            audioStatsList.add(new StatItemData(StatType.ICE));
            audioStatsList.add(new StatItemData(StatType.IP_FAM));
            audioStatsList.add(new StatItemData(StatType.SENDER_LOSS));
            audioStatsList.add(new StatItemData(StatType.RECEIVER_LOSS));
            audioStatsList.add(new StatItemData(StatType.JITTER));
            audioStatsList.add(new StatItemData(StatType.ROUNDTRIPDELAY));
        }

        if(mediaEncryptionStatsList.isEmpty()) {
            mediaEncryptionStatsList.add(new StatItemData(StatType.MEDIA_ENCRYPTION));
            // The five ZRTP items are added only when, at this moment, the call uses ZRTP and
            // already has an authentication token; otherwise the list holds just the
            // MEDIA_ENCRYPTION item until stopCheck clears it.
            if (call != null
                    && call.getCurrentParams().getMediaEncryption() == MediaEncryption.ZRTP
                    && call.getAuthenticationToken() != null) {
                mediaEncryptionStatsList.add(new StatItemData(StatType.ZRTP_CIPHER_ALGO));
                mediaEncryptionStatsList.add(new StatItemData(StatType.ZRTP_KEY_AGREEMENT_ALGO));
                mediaEncryptionStatsList.add(new StatItemData(StatType.ZRTP_HASH_ALGO));
                mediaEncryptionStatsList.add(new StatItemData(StatType.ZRTP_AUTH_TAG_ALGO));
                mediaEncryptionStatsList.add(new StatItemData(StatType.ZRTP_AUTH_SAS_ALGO));
            }
        }

        if(videoStatsList.isEmpty()) {
            videoStatsList.add(new StatItemData(StatType.CAPTURE));
            videoStatsList.add(new StatItemData(StatType.PLAYBACK));
            videoStatsList.add(new StatItemData(StatType.PAYLOAD));
            videoStatsList.add(new StatItemData(StatType.ENCODER));
            videoStatsList.add(new StatItemData(StatType.DECODER));
            videoStatsList.add(new StatItemData(StatType.DOWNLOAD_BW));
            videoStatsList.add(new StatItemData(StatType.UPLOAD_BW));
            videoStatsList.add(new StatItemData(StatType.ESTIMATED_AVAILABLE_DOWNLOAD_BW));
            videoStatsList.add(new StatItemData(StatType.ICE));
            videoStatsList.add(new StatItemData(StatType.IP_FAM));
            videoStatsList.add(new StatItemData(StatType.SENDER_LOSS));
            videoStatsList.add(new StatItemData(StatType.RECEIVER_LOSS));
            videoStatsList.add(new StatItemData(StatType.SENT_RESOLUTION));
            videoStatsList.add(new StatItemData(StatType.RECEIVED_RESOLUTION));
            videoStatsList.add(new StatItemData(StatType.SENT_FPS));
            videoStatsList.add(new StatItemData(StatType.RECEIVED_FPS));
            videoStatsList.add(new StatItemData(StatType.ROUNDTRIPDELAY));
        }

    }

    /**
     * Get call info
     *
     * @return videoStatsList. For video
     */
    public List<StatItemData> getVideoStatsList() {
        // Returns the live list that the stats listener updates and stopCheck clears, not a copy.
        return videoStatsList;
    }

    /**
     * Get call info
     *
     * @return audioStatsList. For voice
     */
    public List<StatItemData> getAudioStatsList() {
        // Returns the live audio list, which is also updated in place and cleared by stopCheck.
        return audioStatsList;
    }

    /**
     * Get call encryption information
     *
     * @return List
     */
    public List<StatItemData> getMediaEncryptionStatsList() {
        // Returns the live encryption list; its length is 1 or 6, depending on the call's ZRTP
        // state when the list was built.
        return mediaEncryptionStatsList;
    }

    /**
     * Rates the network from bandwidth alone, while delay and loss are passed along unchanged. For
     * download 40 and upload 35, the total is 75, which meets the 70 threshold and gives level 4
     * (Good).
     */
    private void signalGet(CallStats stats) {
        // Pattern "##.##" rounds to at most two decimals, e.g. 12.345 becomes 12.35 (default
        // half-even rounding). The decimal point is fixed so that parseFloat reads it in any locale.
        DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        float download = stats.getDownloadBandwidth();
        float upload = stats.getUploadBandwidth();
        // total bandwidth, rounded to two decimals
        float totalBandwidth = Float.parseFloat(df.format(download + upload));

        float delay = Float.parseFloat(df.format(stats.getRoundTripDelay()));
        float send = stats.getSenderLossRate();
        float receive = stats.getReceiverLossRate();
        // The loss rate is the mean of the sender and receiver rates: 2 and 4 give 3.
        float lossRate = Float.parseFloat(df.format((send + receive) / 2));

        // Posting to the main looper delivers the rating on the main thread, even though stats
        // callbacks may arrive on another thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Loges(TAG, "rxSpeedKb = " + totalBandwidth + " " + "\ndelayMs = " + delay + " " + "\nrxLossRate = " + lossRate);
            // The listener is read when the posted task runs, so setting or clearing it after the
            // post still takes effect.
            if (signalLevelListener == null) return;
            if (totalBandwidth >= 100) {           //level 5
                signalLevelListener.callNetworkStateChange(delay, totalBandwidth, lossRate, Level.YQCallNetworkStateExcellent);
            } else if (totalBandwidth >= 70) {     //level 4
                signalLevelListener.callNetworkStateChange(delay, totalBandwidth, lossRate, Level.YQCallNetworkStateGood);
            } else if (totalBandwidth >= 50) {     //level 3
                signalLevelListener.callNetworkStateChange(delay, totalBandwidth, lossRate, Level.YQCallNetworkStatePoor);
            } else if (totalBandwidth >= 30) {     //level 2
                signalLevelListener.callNetworkStateChange(delay, totalBandwidth, lossRate, Level.YQCallNetworkStateBad);
            } else {                               //level 1
                // Any total below 30, including 0 when no bandwidth is reported, gives level 1.
                signalLevelListener.callNetworkStateChange(delay, totalBandwidth, lossRate, Level.YQCallNetworkStateVbad);
            }
        });
    }

}
