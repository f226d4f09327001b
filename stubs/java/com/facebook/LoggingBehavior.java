// Stand-in for the Facebook SDK, written for this project.
package com.facebook;

public enum LoggingBehavior {
    /**
     * Only one of the SDK's logging behaviors is defined.
     */
    INCLUDE_ACCESS_TOKENS
}
