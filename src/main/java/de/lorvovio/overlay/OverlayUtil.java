package de.lorvovio.overlay;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;

import de.lorvovio.display.UnlockActivity;

public class OverlayUtil {
    public final static String EXTRA_SCREENON_DISMISS_DISPLAY_TIME = "de.lorvovio.screenon.RemovalActivityDisplayTime";

	/**
	 * Wakes up the device and displays a remove-keyguard activity if the device is locked.
	 * @param context The context to use for system components
	 */
	protected static void reactivateDeviceForOverlay(final Context context) {
		final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Read before any wake lock is taken, so screenOn tells whether the device was asleep when
		// called.
		final boolean screenOn = powerManager.isInteractive();

		// requires <uses-permission android:name="android.permission.WAKE_LOCK"/>
		if (!screenOn) {
			// Without WAKE_LOCK the screen stays off, but the keyguard check below still runs.
			if (havePermission(context, Manifest.permission.WAKE_LOCK)) {
				Logger.debug("Have WAKELOCK permission, will reawake device");
				acquireWakeLock(context);
			} else {
				Logger.debug("Have no WAKELOCK permission, cannot reawake device");
			}
		}

		final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		final boolean deviceLocked = km.inKeyguardRestrictedInputMode();

		// The screen is woken before the keyguard is handled, because dismissing needs a visible
		// activity.
		if (deviceLocked) {
			if (!screenOn) {
				// If the device was asleep, wait 250 ms for the wake-up before starting the unlock
				// activity. new Handler() needs a Looper on the calling thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 200 is the display time handed to UnlockActivity, not a delay.
						dismissLockScreen(context, 200);
					}
				}, 250);
			} else {
				dismissLockScreen(context, 200);
			}
		}

		Logger.debug("States: Locked = " + deviceLocked + ", Awake = " + screenOn);
	}

	/**
	 * Acquire a temporary wake lock that wakes up the device for 4 seconds
	 * @param context The context to use for system components
	 */
	private static void acquireWakeLock(final Context context) {
		Logger.debug("Will use wakelock to wake up device");
		final PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; ON_AFTER_RELEASE keeps it on
		// briefly after release.
		@SuppressWarnings("deprecation") final PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Overlay_WakeUp");
		// Not reference counted, so a single release ends it however often it was acquired. The
		// 4000 ms timeout releases it automatically.
		wl.setReferenceCounted(false);

		final int wakeupDurationInMs = 4000;

		wl.acquire(wakeupDurationInMs);
		Logger.debug("Adding new WakeLock with following name: '" + "Overlay_WakeUp" + "'");
	}

	/**
	 * Start the activity that removes the keyguard
	 * @param context The context to use for starting the removal activity
	 * @param displayTime The requested display time
	 */
	private static void dismissLockScreen(final Context context, final int displayTime) {
		Logger.debug("Will display an activity to remove lockscreen");
		final Intent intent = new Intent(context, UnlockActivity.class);
		intent.putExtra(EXTRA_SCREENON_DISMISS_DISPLAY_TIME, displayTime);
		// NEW_TASK is required when context is not an Activity, for example a service or receiver.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Checks if the own app has the specified permission
	 * @param context The context to use for system components
	 * @param permission The permission to check for
	 * @return Whether or not the app has been granted the passed permission
	 */
	private static boolean havePermission(Context context, String permission) {
		boolean havePerm = context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		Logger.debug("Permission '" + permission + "' given? " + havePerm);
		return havePerm;
	}
}
