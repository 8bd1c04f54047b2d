package de.lorvovio.android.mdc;

/**
 * Enumerations shared by the helpers; SettingsType names the settings table a value lives in.
 */
public class Enums {

    public enum SettingsType {
        GLOBAL, SECURE, SYSTEM
    }
}
