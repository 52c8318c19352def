// Stand-in for the Getui push SDK (com.igexin.sdk), which the registry does not serve; written for
// this build. The real push service runs in the SDK's own process and talks to Getui's servers; that
// host is not rebuilt here.
package com.igexin.sdk;

import android.content.Context;

import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Keeps what the app sets up (the intent service class, the bound alias) and hands a pass-through
 * message to the registered intent service as the SDK does on arrival.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private Class<? extends GTIntentService> intentService;
    private String alias;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The service class that gets the push callbacks (declared in the manifest). */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> userIntentService) {
        this.intentService = userIntentService;
    }

    /** @return true: the alias is now bound to this device */
    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return true;
    }

    /** @return true: the alias is no longer bound to this device */
    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        return true;
    }

    /** @return the alias bound now, or null */
    public String getAlias() {
        return alias;
    }

    /**
     * A pass-through message arrives: a new instance of the registered intent service, on the
     * application context, gets it in onReceiveMessageData(context, msg), on the calling thread.
     * Nothing happens when no service is registered.
     */
    public void deliver(Context context, GTTransmitMessage msg) {
        if (intentService == null) {
            return;
        }
        GTIntentService service;
        try {
            service = intentService.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + intentService.getName(), e);
        }
        service.attach(context.getApplicationContext());
        service.onReceiveMessageData(context, msg);
    }
}
