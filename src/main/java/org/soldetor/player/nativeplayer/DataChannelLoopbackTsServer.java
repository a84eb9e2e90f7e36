/*
 * Queues byte chunks pushed by a producer and streams them over plain HTTP to loopback clients.
 * start() resets the counters, opens the listening socket and launches a daemon accept thread.
 * Each accepted connection gets its own daemon thread, which checks the request path against a
 * random token and then writes queued chunks. offerChunk and nextChunk share one FIFO queue
 * guarded by lock, and waiters are woken on each offer, on markEnd and on stop. Connected clients
 * all take from the same queue, so each chunk reaches just one of them.
 */
package org.soldetor.player.nativeplayer;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Serves offered chunks as a loopback MPEG-TS HTTP stream.
 *
 * This server binds only to 127.0.0.1 and exposes an ephemeral
 * http://127.0.0.1:port/ URL with a random path token.
 */
public final class DataChannelLoopbackTsServer {
    public interface Listener {
        void onDiagnostic(String message);
    }

    private static final int SOCKET_TIMEOUT_MS = 15000;
    /**
     * Cap on queued bytes: when an offer would exceed it, the oldest queued chunks are dropped
     * first.
     */
    private static final long MAX_PENDING_BYTES = 64L * 1024L * 1024L;

    private final Listener listener;
    private final Object lock = new Object();
    private final LinkedList<byte[]> pendingChunks = new LinkedList<byte[]>();
    private final SecureRandom secureRandom = new SecureRandom();

    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Read without a monitor by offerChunk, the accept loop and client threads. It is true from a
     * successful start until stop.
     */
    private volatile boolean running;
    /**
     * Set by markEnd or stop; once set, offerChunk ignores new data and nextChunk stops waiting on
     * an empty queue.
     */
    private volatile boolean ended;
    private String path;
    private Uri playbackUri;
    /**
     * Kept equal to the summed length of the chunks in pendingChunks, so it rises on offer and
     * falls on drop, take or clear.
     */
    private long pendingBytes;
    private long totalBytesAccepted;
    private long totalBytesServed;
    private long chunksAccepted;
    private long chunksDropped;
    private long clientCount;

    public DataChannelLoopbackTsServer(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns true without resetting anything if already running. Port 0 lets the system choose a
     * free port, with a backlog of 8. The accept timeout wakes the accept loop every 15 seconds so
     * it can recheck running.
     */
    public synchronized boolean start() {
        if (running) {
            diagnostic("phase22_7b_loopback_server_already_running=true");
            return true;
        }
        try {
            ended = false;
            pendingChunks.clear();
            pendingBytes = 0L;
            totalBytesAccepted = 0L;
            totalBytesServed = 0L;
            chunksAccepted = 0L;
            chunksDropped = 0L;
            clientCount = 0L;
            // 24 random bytes give a 48-character hex segment, and requests for any other path get
            // a 404.
            path = "/lts_live/" + randomHex(24) + ".ts";
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            serverSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
            int port = serverSocket.getLocalPort();
            playbackUri = new Uri.Builder()
                    .scheme("http")
                    .encodedAuthority("127.0.0.1:" + port)
                    .encodedPath(path)
                    .build();
            // Set before the thread starts so that acceptLoop does not see false and exit at once.
            running = true;
            acceptThread = new Thread(new Runnable() {
                @Override public void run() { acceptLoop(); }
            }, "lts-22-7b-loopback-ts");
            acceptThread.setDaemon(true);
            acceptThread.start();
            diagnostic("phase22_7b_loopback_server_started=true bind_host=127.0.0.1 random_port_assigned=true path_token_printed=false tvheadend_url_known_by_android=false tvheadend_credentials_known_by_android=false");
            return true;
        } catch (Exception exc) {
            // Rolls everything back so playbackUri() returns null and a later start can try again.
            running = false;
            playbackUri = null;
            path = null;
            closeServerSocketQuietly();
            diagnostic("phase22_7b_loopback_server_start_failed=" + exc.getClass().getSimpleName());
            return false;
        }
    }

    public synchronized Uri playbackUri() {
        return playbackUri;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Copies the data before queuing so the caller's later changes never reach clients. If 63 MiB
     * is queued and 2 MiB is offered, the oldest chunks are removed until the new one fits. If the
     * queue empties first, the chunk is added even when it alone exceeds the cap.
     */
    public void offerChunk(byte[] data) {
        if (data == null || data.length == 0) return;
        if (!running || ended) return;
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        synchronized (lock) {
            while (pendingBytes + copy.length > MAX_PENDING_BYTES && !pendingChunks.isEmpty()) {
                byte[] dropped = pendingChunks.removeFirst();
                pendingBytes -= dropped.length;
                chunksDropped++;
            }
            pendingChunks.add(copy);
            pendingBytes += copy.length;
            totalBytesAccepted += copy.length;
            chunksAccepted++;
            // Logs the first five chunks, every 5000th chunk, and every offer made while the drop
            // count is exactly one.
            if (chunksAccepted <= 5 || chunksAccepted % 5000 == 0 || chunksDropped == 1) {
                diagnostic("phase22_7b_loopback_chunk_accepted=true chunks=" + chunksAccepted + " total_bytes=" + totalBytesAccepted + " pending_bytes=" + pendingBytes + " chunks_dropped=" + chunksDropped + " contents_printed=false");
            }
            lock.notifyAll();
        }
    }

    /**
     * Lets clients drain what is already queued and then finish, because nextChunk returns null
     * once ended is set and the queue is empty.
     */
    public void markEnd() {
        ended = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        diagnostic("phase22_7b_loopback_server_end_marked=true total_bytes_accepted=" + totalBytesAccepted + " total_bytes_served=" + totalBytesServed + " chunks_accepted=" + chunksAccepted + " chunks_dropped=" + chunksDropped);
    }

    /**
     * Unlike markEnd, this also clears the queue, so clients blocked in nextChunk wake and get
     * null. Closing the server socket makes a blocked accept throw, which ends the accept loop.
     */
    public synchronized void stop(String reason) {
        if (!running && serverSocket == null) return;
        running = false;
        ended = true;
        closeServerSocketQuietly();
        synchronized (lock) {
            pendingChunks.clear();
            pendingBytes = 0L;
            lock.notifyAll();
        }
        diagnostic("phase22_7b_loopback_server_stopped=true reason=" + safeTag(reason) + " total_bytes_accepted=" + totalBytesAccepted + " total_bytes_served=" + totalBytesServed + " chunks_accepted=" + chunksAccepted + " chunks_dropped=" + chunksDropped + " client_count=" + clientCount);
    }

    private void acceptLoop() {
        while (running) {
            try {
                // stop can null serverSocket between checks, and that case just loops back to the
                // running check.
                Socket socket = serverSocket == null ? null : serverSocket.accept();
                if (socket == null) continue;
                clientCount++;
                Thread clientThread = new Thread(new ClientRunnable(socket), "lts-22-7b-loopback-client");
                clientThread.setDaemon(true);
                clientThread.start();
            } catch (SocketTimeoutException ignored) {
                // Periodic wake-up for shutdown checks.
            } catch (IOException exc) {
                // running is cleared before the socket is closed, so the exception caused by stop
                // is not reported.
                if (running) diagnostic("phase22_7b_loopback_accept_error=" + exc.getClass().getSimpleName());
            } catch (Exception exc) {
                if (running) diagnostic("phase22_7b_loopback_accept_unexpected=" + exc.getClass().getSimpleName());
            }
        }
        diagnostic("phase22_7b_loopback_accept_loop_exited=true");
    }

    /**
     * Reads one request line and its headers as ISO-8859-1. It answers 404 unless the method is
     * GET and the path equals the token. Otherwise it sends headers without Content-Length and
     * streams chunks until nextChunk gives null, then closes the socket.
     */
    private void serveClient(Socket socket) {
        long bytes = 0L;
        long chunks = 0L;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String first = reader.readLine();
            String requestedPath = parseRequestPath(first);
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // Drain request headers.
            }
            OutputStream out = socket.getOutputStream();
            if (requestedPath == null || !requestedPath.equals(path)) {
                writeAscii(out, "HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
                diagnostic("phase22_7b_loopback_request_rejected=true path_printed=false");
                return;
            }
            writeAscii(out, "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: video/MP2T\r\n"
                    + "Cache-Control: no-store, no-cache, must-revalidate\r\n"
                    + "Pragma: no-cache\r\n"
                    + "Connection: close\r\n"
                    + "X-Content-Type-Options: nosniff\r\n"
                    + "\r\n");
            diagnostic("phase22_7b_loopback_client_connected=true path_token_printed=false");
            // The real exit is nextChunk returning null, which happens when the queue is empty
            // after end or stop, or when the thread is interrupted.
            while (running || hasPendingChunks()) {
                byte[] chunk = nextChunk();
                if (chunk == null) break;
                out.write(chunk);
                bytes += chunk.length;
                chunks++;
                // Updated under lock because several client threads can add to this total at once.
                synchronized (lock) {
                    totalBytesServed += chunk.length;
                }
                if (chunks <= 5 || chunks % 5000 == 0) {
                    diagnostic("phase22_7b_loopback_chunk_served=true chunks=" + chunks + " bytes=" + bytes + " contents_printed=false");
                }
                // Flushes every 24 chunks rather than after each write, with a final flush after
                // the loop.
                if (chunks % 24 == 0) {
                    out.flush();
                }
            }
            out.flush();
            diagnostic("phase22_7b_loopback_client_done=true bytes=" + bytes + " chunks=" + chunks + " ended=" + ended);
        } catch (Exception exc) {
            diagnostic("phase22_7b_loopback_client_error=" + exc.getClass().getSimpleName() + " bytes=" + bytes + " chunks=" + chunks);
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    private boolean hasPendingChunks() {
        synchronized (lock) {
            return !pendingChunks.isEmpty();
        }
    }

    private byte[] nextChunk() {
        synchronized (lock) {
            // The one-second timed wait rechecks running and ended even if a notify is missed.
            while (pendingChunks.isEmpty() && running && !ended) {
                try {
                    lock.wait(1000L);
                } catch (InterruptedException exc) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (pendingChunks.isEmpty()) return null;
            byte[] chunk = pendingChunks.removeFirst();
            pendingBytes -= chunk.length;
            return chunk;
        }
    }

    /**
     * Takes the second space-separated token, so "GET /lts_live/ab.ts HTTP/1.1" yields
     * "/lts_live/ab.ts". Non-GET methods and lines with fewer than two tokens give null, and a
     * path with a query string will not equal the token.
     */
    private String parseRequestPath(String requestLine) {
        if (requestLine == null) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return null;
        if (!"GET".equalsIgnoreCase(parts[0])) return null;
        return parts[1];
    }

    private void writeAscii(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so the result is
     * twice as long as the byte count.
     */
    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        secureRandom.nextBytes(data);
        StringBuilder builder = new StringBuilder(bytes * 2);
        for (byte value : data) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Synchronized on the server instance, the same monitor that start and stop hold when they
     * call this.
     */
    private synchronized void closeServerSocketQuietly() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {
        }
        serverSocket = null;
    }

    private void diagnostic(String line) {
        if (listener != null) listener.onDiagnostic(line == null ? "" : line);
    }

    /**
     * Keeps the stop reason to one log token: blank becomes NULL, line breaks and spaces become
     * underscores, and the result is cut to 80 characters.
     */
    private String safeTag(String value) {
        if (value == null || value.trim().isEmpty()) return "NULL";
        String clean = value.trim().replace('\n', '_').replace('\r', '_').replace(' ', '_');
        if (clean.length() > 80) clean = clean.substring(0, 80);
        return clean;
    }

    /**
     * Binds one accepted socket to serveClient so it runs on its own client thread.
     */
    private final class ClientRunnable implements Runnable {
        private final Socket socket;

        ClientRunnable(Socket socket) { this.socket = socket; }

        @Override public void run() { serveClient(socket); }
    }
}
