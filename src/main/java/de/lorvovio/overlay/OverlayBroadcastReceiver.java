package de.lorvovio.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OverlayBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Only these three overlay actions reach OverlayService; "test_broadcast" is just logged,
        // and anything else is ignored.
        if (action.equals(OverlaySynergy.ACTION_OVERLAY) || action.equals(OverlaySynergy.ACTION_LOGO) || action.equals(OverlaySynergy.REMOVE_OVERLAY)) {
            // forward intent to service if the message concerns the overlay service
            Logger.debug("Received broadcast, pass to service");

            // This only logs. startService below both starts a stopped service and delivers the
            // intent to a running one.
            if (!OverlayService.isActive()) {
                Logger.debug("Service not started yet, initializing...");
            }

            // Retargets the received intent itself, so the service gets the same action and
            // extras.
            intent.setClass(context, OverlayService.class);
            context.startService(intent);
        } else if (action.equals("test_broadcast")) {
            Logger.debug("Received test broadcast (close feedback)");
            Logger.debug("Extra 'read': " + intent.getIntExtra("read", -1));
        }
    }
}
