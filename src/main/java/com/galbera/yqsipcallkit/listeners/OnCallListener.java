/*
 * Receives the events of a call's life, each tagged with a String call id: creation, start,
 * establishment, end with a reason, failure with an exception, denial, being ignored, and hold or
 * unhold done locally or remotely.
 */
package com.galbera.yqsipcallkit.listeners;

import com.galbera.yqsipcallkit.entity.YQCallEndReason;
import com.galbera.yqsipcallkit.error.YQCallException;

public interface OnCallListener {
    void onCallCreated(String orignCallId);

    void onCallStarted(String orignCallId);

    void onCallEstablished(String orignCallId);

    void onCallEnded(String orignCallId, YQCallEndReason endReason);

    void onCallFailed(String orignCallId, YQCallException callException);

    void onCallDenied(String orignCallId);

    void onCallIgnored(String orignCallId);


    void onCallUnheldRemotely(String orignCallId);

    void onCallHeld(String orignCallId);

    void onCallUnheld(String orignCallId);

    void onCallHeldRemotely(String orignCallId);

}
