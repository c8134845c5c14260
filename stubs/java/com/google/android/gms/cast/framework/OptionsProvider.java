// Stand-in for the Cast framework's OptionsProvider: the class the manifest names gives CastContext its options.
package com.google.android.gms.cast.framework;

import android.content.Context;

import cast.CastSettings;

import com.google.android.gms.internal.cast.e;

import java.util.List;

public interface OptionsProvider {
    CastSettings getCastOptions(Context context);

    List<e> getAdditionalSessionProviders(Context context);
}
