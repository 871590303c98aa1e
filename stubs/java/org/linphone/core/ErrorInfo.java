/* Stand-in for the Linphone SDK's ErrorInfo, see README: the reason and SIP status a call ended with. */
package org.linphone.core;

public class ErrorInfo {
    private final Reason reason;
    private final int protocolCode;
    private final String phrase;

    ErrorInfo(Reason reason, int protocolCode, String phrase) {
        this.reason = reason;
        this.protocolCode = protocolCode;
        this.phrase = phrase;
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ErrorInfo{reason=" + reason + ", code=" + protocolCode + ", phrase=" + phrase + "}";
    }
}
