/*
 * Gives every YQConverseListener callback an empty body, so a user can subclass it and override
 * only the events it needs while the others are ignored.
 */
package com.galbera.yqsipcallkit.listeners.defaultimpl;

import com.galbera.yqsipcallkit.entity.YQCallEndReason;
import com.galbera.yqsipcallkit.error.YQCallException;
import com.galbera.yqsipcallkit.listeners.YQConverseListener;

/**
 * Not abstract, so it can also be passed as-is where a listener is required but no reaction is
 * wanted.
 */
public class YQDefaultConverseListenerImpl implements YQConverseListener {
    @Override
    public void onCallCreated(String callId) {

    }

    @Override
    public void onCallStarted(String callId) {

    }

    @Override
    public void onCallEstablished(String callId) {

    }

    @Override
    public void onCallEnded(String callId, YQCallEndReason reason) {

    }

    @Override
    public void onCallFailed(String callId, YQCallException callException) {

    }

    @Override
    public void onCallUnheldRemotely(String orignCallId) {

    }

    @Override
    public void onCallDenied(String callId) {

    }

    @Override
    public void onCallHeld(String orignCallId) {

    }

    @Override
    public void onCallUnheld(String orignCallId) {

    }

    @Override
    public void onCallHeldRemotely(String orignCallId) {

    }

    @Override
    public void onCallIgnored(String orignCallId) {

    }

    @Override
    public void onIncomingCallReceived(String orignCallId, String remoteAddress, String remoteNumber, String displayName, boolean isVideo) {

    }

    @Override
    public void onDurationCount(long durationCount) {

    }
}
