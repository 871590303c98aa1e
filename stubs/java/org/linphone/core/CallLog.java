/* Stand-in for the Linphone SDK's CallLog, see README: a call's SIP Call-ID, video flag and end reason. */
package org.linphone.core;

public class CallLog {
    private final Call call;

    CallLog(Call call) {
        this.call = call;
    }

    public String getCallId() {
        return call.callId;
    }

    public boolean isVideoEnabled() {
        return call.getCurrentParams().isVideoEnabled();
    }

    public ErrorInfo getErrorInfo() {
        return call.getErrorInfo();
    }
}
