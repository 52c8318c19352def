// Stand-in for LoggingInterceptor 3.x (com.ihsanbal.logging), which the registry does not serve;
// written for this build.
package com.ihsanbal.logging;

/**
 * How much of each call LoggingInterceptor logs.
 */
public enum Level {
    /** Nothing. */
    NONE,
    /** The request line, and the response code, message and time. */
    BASIC,
    /** BASIC with the headers. */
    HEADERS,
    /** HEADERS with the bodies. */
    BODY
}
