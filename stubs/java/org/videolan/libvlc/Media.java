/*
 * Stand-in for libVLC Android's org.videolan.libvlc.Media (see LibVLC.java for why). It names the
 * input that MediaPlayer reads (a file:// or plain path Uri, or an http/https URL) and keeps the
 * media options exactly as given; they have no effect here.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final LibVLC libVLC;
    final Uri uri;
    final List<String> options = new ArrayList<String>();

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** Drops the caller's hold; a MediaPlayer given this Media keeps using it. Nothing native to free. */
    public void release() {
    }
}
