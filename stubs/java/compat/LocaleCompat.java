// Stand-in for androidx.core's ConfigurationCompat / LocaleListCompat.
package compat;

import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleCompat {
    /**
     * API 24 and up only, unlike ConfigurationCompat's older-release fallback.
     */
    public static LocaleList getLocales(Configuration configuration) {
        return configuration.getLocales();
    }

    public static boolean isEmpty(LocaleList locales) {
        return locales.isEmpty();
    }

    public static Locale getFirst(LocaleList locales) {
        return locales.get(0);
    }
}
