/*
 * Wraps either a single Locale or a LocaleList and gives the preferred locale: the list's first
 * entry on Android N and newer, otherwise the single locale.
 */
package de.lorvovio.android.mdc;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

class LocaleListCompat {


    private Locale mLocale = null;
    private LocaleList mLocaleList = null;

    /**
     * This constructor leaves mLocale null, so getPreferredLocale returns null below N.
     */
    LocaleListCompat(LocaleList list) {
        this.mLocaleList = list;
    }

    LocaleListCompat(Locale l) {
        mLocale = l;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocaleList = new LocaleList(l);
        }
    }

    Locale getLocale() {
        return mLocale;
    }

    LocaleList getLocaleList() {
        return mLocaleList;
    }


    Locale getPreferredLocale() {
        if (mLocaleList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mLocaleList.get(0);
        }
        return mLocale;
    }

}
