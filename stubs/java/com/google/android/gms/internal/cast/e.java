// Stand-in for the Cast framework's session provider type (an extra kind of session an options provider may add).
package com.google.android.gms.internal.cast;

public abstract class e {
}
