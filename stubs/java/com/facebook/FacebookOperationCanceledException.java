// Stand-in for the Facebook SDK, written for this project: the error a canceled dialog ends with.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) { super(message); }
}
