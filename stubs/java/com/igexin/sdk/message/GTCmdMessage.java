// Stand-in for the Getui push SDK (com.igexin.sdk.message), which the registry does not serve;
// written for this build: the app only names the type.
package com.igexin.sdk.message;

/** The result of a command sent to the push service (such as binding an alias). */
public class GTCmdMessage {
}
