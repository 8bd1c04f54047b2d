package de.lorvovio.android.mdc;

import java.util.Locale;

/**
 * Turns a language tag such as "de", "de_DE" or "de-DE" into a Locale.
 */
public class LocaleUtil {

    public static Locale localeFromString(String locale) {
        String[] parts = locale.split("[_-]");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
