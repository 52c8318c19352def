// Stand-in for the Getui push SDK (com.igexin.sdk), which the registry does not serve; written for
// this build.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * The app's receiver of push callbacks (registered with PushManager.registerPushIntentService).
 * PushManager.deliver hands pass-through messages to onReceiveMessageData.
 */
public abstract class GTIntentService extends Service {

    public GTIntentService() {
    }

    /** Gives an instance made by PushManager its context, as the system does for a started service. */
    void attach(Context base) {
        if (getBaseContext() == null) {
            attachBaseContext(base);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}
