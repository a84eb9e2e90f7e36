/*
 * Stand-in for org.webrtc.SurfaceViewRenderer (the real org.webrtc library is native code that
 * cannot load on the JVM). A SurfaceView usable from a layout. After init() it takes the frames of
 * the VideoTrack it was added to, reports the first frame and every resolution change through the
 * RendererEvents (resolution first, as the real renderer does), and draws the latest frame,
 * converted from I420, fitted inside the view.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean firstFrameSeen;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean mirror;
    private volatile Bitmap lastFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * sharedContext is ignored here, while the real init sets up an EGL rendering thread with it.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameSeen = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    /** SCALE_ASPECT_FIT is the only scaling type, and the one the drawing uses. */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * Does nothing, where the real renderer fixes the surface buffer size to the frame size.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public synchronized void release() {
        events = null;
        lastFrame = null;
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents current;
        boolean resized;
        boolean first;
        synchronized (this) {
            // Frames before init() or after release() are dropped.
            current = events;
            if (current == null) return;
            resized = frame.getWidth() != frameWidth || frame.getHeight() != frameHeight || frame.getRotation() != frameRotation;
            frameWidth = frame.getWidth();
            frameHeight = frame.getHeight();
            frameRotation = frame.getRotation();
            first = !firstFrameSeen;
            firstFrameSeen = true;
        }
        lastFrame = toBitmap(frame);
        postInvalidate();
        if (resized) current.onFrameResolutionChanged(frame.getWidth(), frame.getHeight(), frame.getRotation());
        if (first) current.onFirstFrameRendered();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = lastFrame;
        if (frame == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        int width = Math.round(frame.getWidth() * scale);
        int height = Math.round(frame.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        canvas.save();
        if (mirror) canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), null);
        canvas.restore();
    }

    /** BT.601 I420 to ARGB. */
    private static Bitmap toBitmap(VideoFrame frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        byte[] i420 = frame.getI420();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int chroma = (y / 2) * chromaWidth + x / 2;
                int c = (i420[y * width + x] & 0xff) - 16;
                int d = (i420[width * height + chroma] & 0xff) - 128;
                int e = (i420[width * height + chromaSize + chroma] & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
