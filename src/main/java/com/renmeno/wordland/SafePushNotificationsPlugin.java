/*
 * Registers as the PushNotifications plugin and wraps the base plugin's registration so that a
 * RuntimeException becomes a logged, rejected call rather than an uncaught exception. register
 * delegates to registerWithFirebase, and on failure calls logRegistrationFailure before rejecting;
 * both hooks are protected and overridable.
 */
package com.renmeno.wordland;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
    name = "PushNotifications",
    permissions = { @Permission(alias = "receive", strings = { android.Manifest.permission.POST_NOTIFICATIONS }) }
)
public class SafePushNotificationsPlugin extends PushNotificationsPlugin {
    @PluginMethod
    @Override
    public void register(PluginCall call) {
        try {
            registerWithFirebase(call);
        } catch (RuntimeException e) {
            // Report a failed Firebase registration to the caller instead of crashing.
            logRegistrationFailure(e);
            // The error code PUSH_REGISTRATION_FAILED lets the JavaScript caller tell this failure
            // apart; the exception is attached as the cause.
            call.reject(
                "Could not initialize Firebase push notifications.",
                "PUSH_REGISTRATION_FAILED",
                e
            );
        }
    }

    protected void registerWithFirebase(PluginCall call) {
        // Runs the inherited registration unchanged.
        super.register(call);
    }

    protected void logRegistrationFailure(RuntimeException e) {
        Logger.error("WordLand push registration failed", e);
    }
}
