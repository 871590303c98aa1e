/*
 * Checked exception that carries a call end reason with its message; the message-only constructor
 * sets the reason to UNKNOWN.
 */
package com.galbera.yqsipcallkit.error;

import com.galbera.yqsipcallkit.entity.YQCallEndReason;

public class YQCallException extends Exception{
    private static final long serialVersionUID = -3753305580389659119L;

    public YQCallEndReason DEFAULT_ERR_REASON = YQCallEndReason.UNKNOWN;


    private final  YQCallEndReason reason;

    public YQCallException(String message) {
        super(message);
        // The field initializer has already run at this point, so the reason here is UNKNOWN.
        this.reason = DEFAULT_ERR_REASON;
    }

    public YQCallException(YQCallEndReason reason,String message) {
        super(message);
        this.reason = reason;
    }


    public YQCallEndReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Prints the reason's numeric code, so a null reason from the two-argument constructor
        // makes this call throw.
        return "YQControllException{" +
                "reason = "+reason.toInt()+
                "message= " + this.getMessage() +
                '}';
    }
}
