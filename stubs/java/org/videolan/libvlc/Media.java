/*
 * Stand-in for org.videolan.libvlc.Media (libVLC for Android), which no registry serves.
 * It records the LibVLC instance, the uri of the stream and whether it has been released. It
 * opens, parses and fetches nothing.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final LibVLC libVlc;
    private final Uri uri;
    private boolean released = false;

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }

    public void release() {
        released = true;
    }
}
