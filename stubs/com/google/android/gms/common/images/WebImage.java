// Stand-in for the Google Play services web image (common.images), which no registry serves here:
// the address of an image, such as cast artwork.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "WebImage{" + url + "}";
    }
}
