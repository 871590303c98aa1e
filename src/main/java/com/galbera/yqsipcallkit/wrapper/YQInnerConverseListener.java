/*
 * Turns the SIP core's call state changes into callbacks on every YQConverseListener held in a map
 * it shares with the core manager. Each state is logged, and the states that matter to the app
 * pick a listener method, except that an incoming call arriving while another exists is hung up.
 * Connected starts a counter that ticks each second on the main thread, plus a network check for
 * that call. End or Error of the last remaining call turns the microphone back on, and through
 * stopCallWork stops both and releases audio focus. Ids sent to listeners are read again from the
 * call log rather than taken from the logged id.
 */
package com.galbera.yqsipcallkit.wrapper;

import static com.galbera.yqsipcallkit.utils.LogKt.Loges;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.galbera.yqsipcallkit.Expand;
import com.galbera.yqsipcallkit.NetWorkTools;
import com.galbera.yqsipcallkit.brocast.YQHeadphoneControll;
import com.galbera.yqsipcallkit.entity.YQCallEndReason;
import com.galbera.yqsipcallkit.error.YQCallException;
import com.galbera.yqsipcallkit.listeners.YQConverseListener;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ErrorInfo;
import org.linphone.core.Reason;

public class YQInnerConverseListener extends CoreListenerStub {
    private static final String TAG = "YQInnerConverseListener";
    /**
     * Built from the map's values, so callbacks run in the Hashtable's iteration order, not in the
     * order listeners were added.
     */
    private List<YQConverseListener> getConverseListenerList() {
        return Expand.toList(yqConverseListenerMap.values());
    }

    private final YQCoreManagerImpl coreManager;
    /**
     * Passed in by the caller, so listeners added or removed elsewhere on the same map are seen on
     * the next state change.
     */
    private final Hashtable<String, YQConverseListener> yqConverseListenerMap;
    /**
     * Stays null until the first Connected state, and is set back to null once the last call ends.
     */
    private Timer durationTimer;
    /**
     * Ticks since the current call connected; it is changed only inside main-thread runnables and
     * reset to 0 by stopCallWork.
     */
    private long durationCount = 0L;

    /**
     * Bound to the main looper, so duration ticks and the delayed audio-focus release run on the
     * UI thread, not the timer thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public YQInnerConverseListener(YQCoreManagerImpl coreManager, Hashtable<String, YQConverseListener> yqConverseListenerMap) {
        this.coreManager = coreManager;
        this.yqConverseListenerMap = yqConverseListenerMap;
    }

    /** Whether the core holds no call but this one, which may already be gone from its list. */
    private static boolean isLastCall(Core core, Call call) {
        // Returns false at the first other call found. With calls [call] or [] the result is true;
        // with [call, other] it is false.
        for (Call other : core.getCalls()) {
            if (other != call) return false;
        }
        return true;
    }

    /**
     * Stops the duration counter and resets it to 0 so the next call counts from zero, stops the
     * network check started on Connected, and releases audio focus 800 ms later instead of at once.
     */
    private void stopCallWork(Call call) {
        if (durationTimer != null) durationTimer.cancel();
        // A cancelled Timer cannot take new tasks, so it is cleared here and the next Connected
        // state creates a fresh one.
        durationTimer = null;
        durationCount = 0;
        NetWorkTools.getInstance().stopCheck(call);
        mainHandler.postDelayed(YQHeadphoneControll::abandonAudioFocus, 800);
    }

    @Override
    public void onCallStateChanged(@NonNull Core core, @NonNull Call call, Call.State state, @NonNull String message) {
        // A missing id becomes the string "null", which is used only for logging and for the
        // hangup below.
        String callId = call.getCallLog().getCallId();
        if (callId == null || callId.isEmpty()) {
            callId = "null";
        }
        Loges(TAG, "onCallStateChanged state = " + state + "\n callId " + callId);
        if (state == Call.State.Idle) {
            Loges(TAG, "state = Call.State.Idle");
        } else if (state == Call.State.IncomingReceived) {
            Loges(TAG, "state = Call.State.IncomingReceived"
                    + "...isVideo " + call.getParams().isVideoEnabled()
                    + "\n videoDirection " + call.getCurrentParams().getVideoDirection()
                    + "\n isVideoByLog " + call.getCallLog().isVideoEnabled()
                    + "\n cameraEnable " + call.isCameraEnabled());

            // Audio focus is requested for every incoming call, including one that is hung up
            // straight away.
            YQHeadphoneControll.requestAudioFocus(coreManager.getContext());
            // The count includes the new call itself. With one call already in progress plus this
            // incoming one it is 2, so the new call is hung up and listeners never hear of it.
            if (coreManager.getCore().getCallsNb() > 1) {
                coreManager.hangup(callId);
            } else {
                if (call.getCallLog().getCallId() != null) {
                    // The id is read from the call log again inside the callback, so listeners get
                    // the real id, never the "null" placeholder.
                    Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onIncomingCallReceived(call.getCallLog().getCallId(),
                            call.getRemoteAddress().asStringUriOnly(),
                            call.getRemoteAddress().getUsername(),
                            call.getRemoteAddress().getDisplayName(),
                            call.isCameraEnabled()));
                }
            }
        } else if (state == Call.State.PushIncomingReceived) {
            Loges(TAG, "state = Call.State.PushIncomingReceived");
        } else if (state == Call.State.OutgoingInit) {
            Loges(TAG, "state = Call.State.OutgoingInit");
            // OutgoingInit is reported as onCallCreated and OutgoingProgress as onCallStarted, so
            // an outgoing call gets both before it rings.
            if (call.getCallLog().getCallId() != null)
                Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onCallCreated(call.getCallLog().getCallId()));
        } else if (state == Call.State.OutgoingProgress) {
            Loges(TAG, "state = Call.State.OutgoingProgress");
            if (call.getCallLog().getCallId() != null)
                Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onCallStarted(call.getCallLog().getCallId()));
        } else if (state == Call.State.OutgoingRinging) {
            Loges(TAG, "state = Call.State.OutgoingRinging");
        } else if (state == Call.State.Connected) {
            Loges(TAG, "state = Call.State.Connected");

            // The timer is reused if present; each Connected state adds another fixed-rate task,
            // and End or Error of the last call cancels all of them.
            if (null == durationTimer) {
                durationTimer = new Timer();
            }
            // The first tick comes one second after Connected and the ticks repeat every second
            // after that, so listeners see 1, 2, 3 about three seconds in.
            durationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The count is raised on the main thread, not the timer thread, so the counter
                    // and the listener calls stay on one thread.
                    mainHandler.post(() -> {
                        durationCount++;
                        Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onDurationCount(durationCount));
                    });
                }
            }, 1 * 1000  /*延迟1秒*/, 1 * 1000/*间隔1秒*/);

            // Started with this call, and stopped in stopCallWork for the call that ends last.
            NetWorkTools.getInstance().startCheck(coreManager.getContext(), call);
            if (call.getCallLog().getCallId() != null)
                Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onCallEstablished(call.getCallLog().getCallId()));
        } else if (state == Call.State.StreamsRunning) {
            Loges(TAG, "state = Call.State.StreamsRunning");
        } else if (state == Call.State.Pausing) {
            Loges(TAG, "state = Call.State.Pausing");
        } else if (state == Call.State.Paused) {
            Loges(TAG, "state = Call.State.Paused");
            // Paused is reported as onCallHeld, and Resuming, which comes before the call has
            // fully resumed, as onCallUnheld.
            if (call.getCallLog().getCallId() != null)
                Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onCallHeld(call.getCallLog().getCallId()));
        } else if (state == Call.State.Resuming) {
            Loges(TAG, "state = Call.State.Resuming");
            if (call.getCallLog().getCallId() != null)
                Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onCallUnheld(call.getCallLog().getCallId()));
        } else if (state == Call.State.Referred) {
            Loges(TAG, "state = Call.State.Referred");
        } else if (state == Call.State.Error) {
            // Turns the microphone back on so a mute set during the call does not carry over to
            // the next call. While another call goes on, its mic, counter, checks and focus stay.
            boolean lastCall = isLastCall(core, call);
            if (lastCall) core.setMicEnabled(true);
            CallLog callLog = call.getCallLog();
            ErrorInfo errorInfo = callLog.getErrorInfo();

            // The reason is worked out once, before the listener loop, and shared by every
            // listener.
            int reasonCode;
            String reasonMsg;
            if (errorInfo != null) {
                reasonMsg = errorInfo.toString();
                reasonCode = errorInfo.getReason().toInt();
                Loges(TAG, "state = Call.State.Error reason = " + errorInfo.getReason());
            } else {
                // With no error info the code falls back to Reason.Unknown, so
                // YQCallEndReason.fromInt still gets a defined value.
                reasonMsg = "UNKNOW";
                reasonCode = Reason.Unknown.toInt();
                Loges(TAG, "state = Call.State.Error 未知");
            }

            if (callLog.getCallId() != null) {
                // Each listener receives onCallFailed with an exception carrying the reason,
                // followed at once by onCallEnded with the same reason.
                Expand.cycle(getConverseListenerList(), yqConverseListener -> {
                    yqConverseListener.onCallFailed(callLog.getCallId(), new YQCallException(YQCallEndReason.fromInt(reasonCode), reasonMsg));
                    yqConverseListener.onCallEnded(callLog.getCallId(), YQCallEndReason.fromInt(reasonCode));
                });
            }
            if (lastCall) stopCallWork(call);
        } else if (state == Call.State.End) {
            Loges(TAG, "state = Call.State.End");
            // A call that ends while another goes on, such as a second incoming call hung up at
            // once, leaves that call's mic, counter, checks and focus alone.
            boolean lastCall = isLastCall(core, call);
            if (lastCall) core.setMicEnabled(true);
            Expand.cycle(getConverseListenerList(), new Expand.Back<YQConverseListener>() {
                @Override
                public void back(YQConverseListener yqConverseListener) {
                    // End reasons are told apart only for outgoing calls. An incoming call that
                    // ends is always reported as CALL_DISCONNECTED, whichever side hung up.
                    if (call.getDir() == Call.Dir.Outgoing) {
                        // The reason is read again inside the callback for each listener, not once
                        // for the whole loop.
                        Reason reason = call.getErrorInfo().getReason();

                        if (reason == Reason.Declined) {
                            Loges(TAG, "end Declined");
                            yqConverseListener.onCallDenied(call.getCallLog().getCallId());
                            yqConverseListener.onCallEnded(call.getCallLog().getCallId(), YQCallEndReason.DECLINED);
                        } else if (reason == Reason.NotAnswered || reason == Reason.NoResponse) {
                            Loges(TAG, "end NotAnswered");
                            yqConverseListener.onCallIgnored(call.getCallLog().getCallId());
                            yqConverseListener.onCallEnded(call.getCallLog().getCallId(), YQCallEndReason.NOTANSWERED);
                        } else if (reason == Reason.Busy) {
                            Loges(TAG, "end BUSY");
                            yqConverseListener.onCallEnded(call.getCallLog().getCallId(), YQCallEndReason.BUSY);
                        } else {
                            // Any other outgoing reason, including a normal hangup, is passed
                            // through as its integer code to YQCallEndReason.fromInt.
                            Loges(TAG, "end OTHER reason = " + reason.toInt());
                            yqConverseListener.onCallEnded(call.getCallLog().getCallId(), YQCallEndReason.fromInt(reason.toInt()));
                        }

                    } else {
                        Loges(TAG, "end CALL_DISCONNECTED");
                        yqConverseListener.onCallEnded(call.getCallLog().getCallId(), YQCallEndReason.CALL_DISCONNECTED);
                    }
                }
            });
            if (lastCall) stopCallWork(call);
        } else if (state == Call.State.Released) {
            Loges(TAG, "state = Call.State.Released");
        } else if (state == Call.State.PausedByRemote) {
            Loges(TAG, "state = Call.State.PausedByRemote");
            // A hold from the far side goes to onCallHeldRemotely, kept apart from a local hold.
            if (call.getCallLog().getCallId() != null)
                Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onCallHeldRemotely(call.getCallLog().getCallId()));
        } else if (state == Call.State.UpdatedByRemote) {
            Loges(TAG, "state = Call.State.UpdatedByRemote");
            // UpdatedByRemote is reported to listeners as onCallUnheldRemotely.
            if (call.getCallLog().getCallId() != null)
                Expand.cycle(getConverseListenerList(), yqConverseListener -> yqConverseListener.onCallUnheldRemotely(call.getCallLog().getCallId()));
        } else if (state == Call.State.IncomingEarlyMedia) {
            Loges(TAG, "state = Call.State.IncomingEarlyMedia");
        } else if (state == Call.State.Updating) {
            Loges(TAG, "state = Call.State.Updating");
        } else if (state == Call.State.EarlyUpdatedByRemote) {
            Loges(TAG, "state = Call.State.EarlyUpdatedByRemote");
        } else if (state == Call.State.EarlyUpdating) {
            Loges(TAG, "state = Call.State.EarlyUpdating");
        }
    }


}
