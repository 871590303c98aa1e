/*
 * Maps call end reasons to fixed integer codes and back: each constant keeps its code, toInt
 * returns it, and fromInt turns a code into the matching constant or throws when no constant has
 * that code.
 */
package com.galbera.yqsipcallkit.entity;

public enum YQCallEndReason {
    /**
     * No constant has code 1, so fromInt(1) throws rather than returning a value.
     */
    NONE(0),
    FORBIDDEN(2),
    DECLINED(3),
    NOTFOUND(4),
    NOTANSWERED(5),
    BUSY(6),
    UNSUPPORTEDCONTENT(7),
    BADEVENT(8),
    IOERROR(9),
    DONOTDISTURB(10),
    UNAUTHORIZED(11),
    NOTACCEPTABLE(12),
    NOMATCH(13),
    MOVEDPERMANENTLY(14),
    GONE(15),
    TEMPORARILYUNAVAILABLE(16),
    ADDRESSINCOMPLETE(17),
    NOTIMPLEMENTED(18),
    BADGATEWAY(19),
    SESSIONINTERVALTOOSMALL(20),
    SERVERTIMEOUT(21),
    UNKNOWN(22),
    TRANSFERRED(23),

    CALL_DISCONNECTED(24);




    /**
     * The code passed to the constructor; toInt returns it and fromInt's cases must match it.
     */
    protected final int mValue;
    YQCallEndReason(int value) {
        mValue = value;
    }

    /**
     * Each case is kept by hand to match a constant's code, so a constant added without a case
     * here makes fromInt throw for its code; for example fromInt(6) returns BUSY, while fromInt(1)
     * or fromInt(-1) fall to the default and throw.
     */
    public static YQCallEndReason fromInt(int value) throws RuntimeException {
        switch (value) {
            case 0:
                return NONE;
            case 2:
                return FORBIDDEN;
            case 3:
                return DECLINED;
            case 4:
                return NOTFOUND;
            case 5:
                return NOTANSWERED;
            case 6:
                return BUSY;
            case 7:
                return UNSUPPORTEDCONTENT;
            case 8:
                return BADEVENT;
            case 9:
                return IOERROR;
            case 10:
                return DONOTDISTURB;
            case 11:
                return UNAUTHORIZED;
            case 12:
                return NOTACCEPTABLE;
            case 13:
                return NOMATCH;
            case 14:
                return MOVEDPERMANENTLY;
            case 15:
                return GONE;
            case 16:
                return TEMPORARILYUNAVAILABLE;
            case 17:
                return ADDRESSINCOMPLETE;
            case 18:
                return NOTIMPLEMENTED;
            case 19:
                return BADGATEWAY;
            case 20:
                return SESSIONINTERVALTOOSMALL;
            case 21:
                return SERVERTIMEOUT;
            case 22:
                return UNKNOWN;
            case 23:
                return TRANSFERRED;
            case 24:
                return CALL_DISCONNECTED;
            default:
                break;
        }
        // Reached only through the default branch, so every code without a case ends here as an
        // unchecked exception.
        throw new RuntimeException("Unhandled enum value " + value + " for Reason");
    }


    public int toInt() {
        return mValue;
    }


    @Override
    public String toString() {
        // Prints only the numeric code, not the constant name; BUSY, for example, prints
        // YQCallEndReason{endReasonInfo='6'}.
        return "YQCallEndReason{" +
                "endReasonInfo='" + mValue + '\'' +
                '}';
    }
}
