/*
 * Checked exception that carries an integer error code with its message; the message-only
 * constructor uses the default code 7870.
 */
package com.galbera.yqsipcallkit.error;

public class YQControllException extends Exception{
    private static final long serialVersionUID = -3753305580389659119L;

    public int DEFAULT_ERR_CODE = 7870;


    private final int code;

    public YQControllException(String message) {
        super(message);
        this.code = DEFAULT_ERR_CODE;
    }

    public YQControllException(int code,String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        // The code and message are joined with no separator; new YQControllException(5, "x")
        // prints YQControllException{code= 5message= x}.
        return "YQControllException{" +
                "code= "+code+
                "message= " + this.getMessage() +
                '}';
    }
}
