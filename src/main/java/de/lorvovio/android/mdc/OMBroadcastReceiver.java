/*
 * Abstract base for receivers that adds startService(Context, Intent). With
 * INTERACT_ACROSS_USERS_FULL held, it starts the service for UserHandle.CURRENT by calling
 * startServiceAsUser through reflection; without it, the service starts for the calling user.
 * Subclasses supply onReceive.
 */
package de.lorvovio.android.mdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base receiver offering a user aware way to start services.
 */
public abstract class OMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public abstract void onReceive (Context context, Intent msg);


    protected void startService(Context context, Intent service) {

        // without the permission, start the service for the calling user only
        if (!Util.havePermission(context, "android.permission.INTERACT_ACROSS_USERS_FULL")) {
            context.startService(service);
        } else {

            try {
                Class<?> userHandleClass = Class.forName("android.os.UserHandle");
                // The method is looked up on the runtime class of the given context. Any failure
                // in the reflective calls, including an exception thrown by the invoked method
                // itself, is logged and answered with a plain context.startService.
                Method startServiceAsUserMethod = context.getClass().getMethod("startServiceAsUser", Intent.class, userHandleClass);
                Field currentUser = userHandleClass.getDeclaredField("CURRENT");
                // UserHandle.CURRENT is a static constant
                Object argument = currentUser.get(null);

                startServiceAsUserMethod.invoke(context, service, argument);
            } catch (Exception e) {
                Util.log("OMBroadcastReceiver", Log.getStackTraceString(e));
                context.startService(service);
            }

        }
    }
}
