/*
 * Stand-in for libVLC Android's org.videolan.libvlc.MediaPlayer (see LibVLC.java for why). It
 * decodes nothing: play() reads the Media's input on a worker thread (a file, or http/https through
 * java.net.HttpURLConnection, so the JVM's http.proxyHost/http.proxyPort settings apply) and counts
 * the MPEG-TS packets in it (188 bytes, starting with sync byte 0x47). It reports Opening,
 * Buffering 0 once the input is open, Buffering 100, Playing and Vout (count 1, when a layout is
 * attached) once the first packet has been read, then EndReached at the end of the input, or
 * EncounteredError when the input cannot be opened or read or holds no packet. stop() ends the
 * reading and reports Stopped. Events are delivered on the main thread, as libVLC does. Attaching
 * views that are still attached throws IllegalStateException, as libVLC does.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MediaPlayer {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static final class Event {
        /**
         * These values differ from libVLC's own event codes, so compare events by the named
         * constants, not by raw numbers.
         */
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int Vout = 8;

        public final int type;
        private final float buffering;
        private final int voutCount;

        Event(int type, float buffering, int voutCount) {
            this.type = type;
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() {
            return buffering;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    private static final int TS_PACKET_SIZE = 188;
    private static final int TS_SYNC_BYTE = 0x47;

    private final LibVLC libVLC;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private volatile EventListener eventListener;
    private volatile VLCVideoLayout videoLayout;
    private Media media;
    private Session current;

    /** One play() of one Media; closing it unblocks the worker's read. */
    private static final class Session {
        final Media media;
        volatile boolean stopped;
        boolean done;
        InputStream in;
        HttpURLConnection connection;
        long packetsRead;

        Session(Media media) {
            this.media = media;
        }

        synchronized void close() {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** The display manager is not used by this stand-in (the app always passes null). */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles, boolean useTextureView) {
        if (videoLayout != null) throw new IllegalStateException("views already attached");
        videoLayout = layout;
    }

    public void detachViews() {
        videoLayout = null;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /** True from play() until the input ends, fails or is stopped. */
    public boolean isPlaying() {
        synchronized (lock) {
            return current != null && !current.done && !current.stopped;
        }
    }

    /**
     * Stops any earlier reading, then starts reading the Media set last. The worker starts from a
     * main-thread post, so events follow whatever the caller posts in the same main-thread task.
     */
    public void play() {
        if (media == null) return;
        stop();
        final Session session = new Session(media);
        synchronized (lock) {
            current = session;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session.stopped) return;
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(session);
                    }
                }, "libvlc-standin-reader");
                worker.setDaemon(true);
                worker.start();
            }
        });
    }

    public void stop() {
        Session session;
        synchronized (lock) {
            session = current;
            if (session == null || session.done || session.stopped) return;
            session.stopped = true;
            post(Event.Stopped, 0f, 0);
        }
        session.close();
    }

    public void release() {
        stop();
        eventListener = null;
        videoLayout = null;
        media = null;
    }

    private void read(Session s) {
        emit(s, Event.Opening, 0f, 0, false);
        try {
            InputStream in = open(s);
            emit(s, Event.Buffering, 0f, 0, false);
            byte[] buffer = new byte[65536];
            int packetFill = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    // Outside a packet, bytes are skipped until the next sync byte.
                    if (packetFill == 0 && (buffer[i] & 0xff) != TS_SYNC_BYTE) continue;
                    if (++packetFill < TS_PACKET_SIZE) continue;
                    packetFill = 0;
                    if (++s.packetsRead == 1) {
                        emit(s, Event.Buffering, 100f, 0, false);
                        emit(s, Event.Playing, 0f, 0, false);
                        if (videoLayout != null) emit(s, Event.Vout, 0f, 1, false);
                    }
                }
            }
            emit(s, s.packetsRead > 0 ? Event.EndReached : Event.EncounteredError, 0f, 0, true);
        } catch (Exception exc) {
            emit(s, Event.EncounteredError, 0f, 0, true);
        } finally {
            s.close();
        }
    }

    private InputStream open(Session s) throws IOException {
        android.net.Uri uri = s.media.uri;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        InputStream in;
        if (scheme.equals("http") || scheme.equals("https")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            synchronized (s) {
                s.connection = connection;
            }
            if (s.stopped) throw new IOException("stopped");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            in = connection.getInputStream();
        } else if (scheme.isEmpty() || scheme.equals("file")) {
            in = new FileInputStream(uri.getPath());
        } else {
            // Other schemes, such as rtsp or udp that libVLC opens, end here in EncounteredError.
            throw new IOException("unsupported scheme " + scheme);
        }
        synchronized (s) {
            s.in = in;
        }
        if (s.stopped) throw new IOException("stopped");
        return in;
    }

    /** Posts an event of a session that is still current and not stopped; a final one ends it. */
    private void emit(Session s, int type, float buffering, int voutCount, boolean last) {
        synchronized (lock) {
            if (s != current || s.stopped || s.done) return;
            if (last) s.done = true;
            post(type, buffering, voutCount);
        }
    }

    private void post(int type, float buffering, int voutCount) {
        final Event event = new Event(type, buffering, voutCount);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = eventListener;
                if (listener != null) listener.onEvent(event);
            }
        });
    }
}
