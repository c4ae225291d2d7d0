/*
 * Stand-in for org.videolan.libvlc.LibVLC (libVLC for Android), which no registry serves.
 * It records the options it was created with and whether it has been released. It loads no
 * native library and does not interpret the options.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    private final Context context;
    private final List<String> options;
    private boolean released = false;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
