/*
 * Stand-in for libVLC Android's org.videolan.libvlc.LibVLC. The served package carries native
 * libraries that cannot load on the JVM (Robolectric), so this plain class takes their place with
 * only what the app uses. It holds the global options exactly as given; they have no effect here.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final Context context;
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    /** Nothing native to free: the options stay as they were given. */
    public void release() {
    }
}
