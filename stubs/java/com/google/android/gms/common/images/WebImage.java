// Stand-in for Google Play services' WebImage: an image URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url, int width, int height) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
