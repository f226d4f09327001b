// Replacement for the SmartFox 2X client's checked exception (see sfs2x/client/SmartFox.java).
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
    private static final long serialVersionUID = 1L;

    public SFSException() { super(); }
    public SFSException(String message) { super(message); }
    public SFSException(String message, Throwable cause) { super(message, cause); }
    public SFSException(Throwable cause) { super(cause); }
}
