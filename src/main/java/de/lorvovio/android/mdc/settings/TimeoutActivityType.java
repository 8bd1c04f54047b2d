/*
 * The three screen kinds a TimeoutActivity reports through getType().
 */
package de.lorvovio.android.mdc.settings;

public enum TimeoutActivityType {
	ADMISSION,
	DISCHARGE,
	RELOCATE,
}
