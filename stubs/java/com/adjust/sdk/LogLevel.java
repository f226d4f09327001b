// Stand-in for the Adjust attribution SDK's LogLevel.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * ASSERT and SUPRESS, which the SDK's enum also has, are missing here.
     */
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
