/* Stand-in for the Linphone SDK's Reason, see README: why a call ended, numbered as YQCallEndReason. */
package org.linphone.core;

public enum Reason {
    None, NoResponse, Forbidden, Declined, NotFound, NotAnswered, Busy, UnsupportedContent, BadEvent,
    IOError, DoNotDisturb, Unauthorized, NotAcceptable, NoMatch, MovedPermanently, Gone,
    TemporarilyUnavailable, AddressIncomplete, NotImplemented, BadGateway, SessionIntervalTooSmall,
    ServerTimeout, Unknown, Transferred;

    public int toInt() {
        return ordinal();
    }

    /** The reason a final SIP failure response gives. */
    static Reason fromStatus(int status) {
        switch (status) {
            case 301: return MovedPermanently;
            case 401: case 407: return Unauthorized;
            case 403: return Forbidden;
            case 404: return NotFound;
            case 408: case 480: return NotAnswered;
            case 410: return Gone;
            case 415: return UnsupportedContent;
            case 422: return SessionIntervalTooSmall;
            case 484: return AddressIncomplete;
            case 486: case 600: return Busy;
            case 488: case 606: return NotAcceptable;
            case 489: return BadEvent;
            case 501: return NotImplemented;
            case 502: return BadGateway;
            case 503: return TemporarilyUnavailable;
            case 504: return ServerTimeout;
            case 603: return Declined;
            default: return Unknown;
        }
    }
}
