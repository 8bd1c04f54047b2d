package de.lorvovio.samsung;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin; its component is what LaunchActivity asks the user to activate and what
 * the DevicePolicyManager and Knox calls name as admin.
 */
public class DeviceAdministrator extends DeviceAdminReceiver {
}
