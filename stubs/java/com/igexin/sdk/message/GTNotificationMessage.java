// Stand-in for the Getui push SDK (com.igexin.sdk.message), which the registry does not serve;
// written for this build: the app only names the type.
package com.igexin.sdk.message;

/** A notification message shown by the push service. */
public class GTNotificationMessage {
}
