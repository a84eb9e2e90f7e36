/*
 * Stand-in for libVLC Android's org.videolan.libvlc.util.VLCVideoLayout (see LibVLC.java for why):
 * the view a MediaPlayer attaches its video output to, usable in an XML layout. It draws nothing.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
