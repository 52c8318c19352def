// Stand-in for LoggingInterceptor 3.x (com.ihsanbal.logging), which the registry does not serve;
// written for this build.
package com.ihsanbal.logging;

/**
 * How much of each call LoggingInterceptor logs; the app asks for BASIC.
 */
public enum Level {
    /** The request line, and the response code, message and time. */
    BASIC
}
