package com.midadex.logging;

/**
 * <p>This exception class is thrown when problems occur
 * while creating or manipulating a <code>LogEntry</code>,
 * or when problems occur while sending a <code>LogEntry</code>
 * to a JavaLogServer using the <code>LogConnection</code>.
 * The error message (which can be retrieved by the 
 * <code>getMessage()</code> method) will return information
 * about the problem that occurred.
 */
public class LogException extends Exception {
    /**
     * Creates an exception with no detail message, so getMessage() returns null.
     */
    public LogException() {
    }
    public LogException(String s) {
        super(s);
    }
}
