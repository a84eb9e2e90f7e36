/*
 * Stand-in for a SoldeTor source device (a Raspberry Pi tuner that answers the app's WebRTC offer
 * and sends it TV). The stand-in API server calls handleOffer when the app posts an offer for a
 * stream session whose source is this device.
 *
 * A device marked "failing" in the data file posts a signaling "error" (weak_signal) instead of an
 * answer. Otherwise it posts an "answer", connects to the loopback candidate in the offer
 * (127.0.0.1 only) and speaks the stand-in org.webrtc PeerConnection's framing over it (see
 * stubs/java/org/webrtc/PeerConnection.java): its 'C' check, then, for a data channel offer, the
 * text messages that WebRtcPlayer parses:
 *   android_ping_phase22_5a          -> pi_pong_phase22_5a
 *   android_ready_phase22_5b, channel mode "sample" -> pi_sample_start_phase22_5b,
 *       pi_sample_b64_phase22_5b seq=N bytes=N data=<base64>, ..., pi_sample_end_phase22_5b
 *   android_ready_phase22_5b, other modes ("live")   -> pi_live_start_phase22_7a,
 *       pi_live_b64_phase22_7a seq=N bytes=N data=<base64>, ... (paced like a 4 Mbit/s
 *       broadcast), pi_live_end_phase22_7a
 *   android_live_stop_phase22_7a     -> stops sending
 * Each chunk is 64 MPEG-TS packets of 188 bytes (sync byte 0x47, PID 0x100, continuity counter,
 * a payload pattern); the sample is 2000 packets, the live stream 1.5 MiB. For a media offer (an
 * m=video section) it sends 160x90 I420 video frames at 15 per second instead. It stops when the
 * app closes the socket.
 */
package org.soldetor.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public final class SourceDeviceStandIn {

    public interface Signaling {
        void post(String messageType, JSONObject payload);
    }

    private static final Logger LOG = Logger.getLogger("SourceDeviceStandIn");
    private static final int TS_PACKET_SIZE = 188;
    private static final int PACKETS_PER_CHUNK = 64;
    private static final int SAMPLE_PACKETS = 2000;
    private static final long LIVE_BYTES = 1536L * 1024L;
    private static final long LIVE_BYTES_PER_SECOND = 500_000L;
    private static final int VIDEO_WIDTH = 160;
    private static final int VIDEO_HEIGHT = 90;
    private static final long VIDEO_FRAME_MS = 1000L / 15L;

    private final String deviceName;
    private final String mode;
    private final int port;
    private final String checkText;
    private final boolean videoOffered;
    private final Object writeLock = new Object();
    private final AtomicBoolean streaming = new AtomicBoolean();
    private volatile boolean stopped;
    private DataOutputStream out;

    private SourceDeviceStandIn(String deviceName, String mode, int port, String checkText, boolean videoOffered) {
        this.deviceName = deviceName;
        this.mode = mode;
        this.port = port;
        this.checkText = checkText;
        this.videoOffered = videoOffered;
    }

    public static void handleOffer(JSONObject device, JSONObject channel, String offerSdp, Signaling signaling) {
        String name = device.optString("name", device.optString("id"));
        try {
            if (device.optBoolean("failing")) {
                LOG.info("device " + name + ": failing, posting a signaling error");
                signaling.post("error", new JSONObject()
                        .put("failure_code", "weak_signal")
                        .put("failure_message", "Tuner signal too weak to lock channel " + channel.optString("number") + "."));
                return;
            }
            String appUfrag = "";
            int port = -1;
            StringBuilder sections = new StringBuilder();
            String ufrag = randomToken(8);
            String pwd = randomToken(24);
            boolean video = false;
            String kind = "";
            for (String line : (offerSdp == null ? "" : offerSdp).split("\r?\n")) {
                if (line.startsWith("a=ice-ufrag:") && appUfrag.isEmpty()) {
                    appUfrag = line.substring("a=ice-ufrag:".length()).trim();
                } else if (line.startsWith("a=candidate:") && port < 0) {
                    // candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type> ...
                    String[] parts = line.substring("a=candidate:".length()).trim().split(" ");
                    if (parts.length > 5 && "tcp".equalsIgnoreCase(parts[2]) && "127.0.0.1".equals(parts[4])) {
                        port = Integer.parseInt(parts[5]);
                    }
                } else if (line.startsWith("m=")) {
                    kind = line.substring(2, Math.max(2, line.indexOf(' ')));
                    video |= kind.equals("video");
                    sections.append(line).append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                            .append("\r\na=ice-pwd:").append(pwd).append("\r\na=setup:active\r\n");
                } else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
                    sections.append(line).append("\r\n");
                } else if (line.equals("a=recvonly")) {
                    // The device sends video and no audio.
                    sections.append(kind.equals("video") ? "a=sendonly\r\n" : "a=inactive\r\n");
                } else if (line.startsWith("a=group:BUNDLE")) {
                    sections.append(line).append("\r\n");
                }
            }
            if (appUfrag.isEmpty() || port < 0) {
                LOG.info("device " + name + ": the offer has no loopback candidate, posting a signaling error");
                signaling.post("error", new JSONObject()
                        .put("failure_code", "no_usable_candidate")
                        .put("failure_message", "The offer carries no 127.0.0.1 TCP candidate."));
                return;
            }
            // The answer lists no a=fingerprint line, which a standard WebRTC answer carries so
            // that the two sides can authenticate the DTLS handshake.
            String answer = "v=0\r\no=- " + Math.abs(new SecureRandom().nextLong() / 2) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + sections;
            signaling.post("answer", new JSONObject().put("type", "answer").put("sdp", answer));
            LOG.info("device " + name + ": answer posted, connecting to 127.0.0.1:" + port);
            SourceDeviceStandIn session = new SourceDeviceStandIn(name, channel.optString("mode"), port,
                    appUfrag + ":" + ufrag, video);
            thread(session::run, "source-device-" + name).start();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void run() {
        try (Socket socket = new Socket()) {
            // The session opens a plain TCP connection straight to the offer's loopback port and
            // frames each message itself as a type byte, a length and the payload. A standard
            // WebRTC peer would instead run ICE connectivity checks with STUN, then carry data
            // channel messages over DTLS and SCTP, or media over SRTP; none of that happens here.
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 5000);
            socket.setTcpNoDelay(true);
            synchronized (writeLock) {
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            }
            send('C', checkText.getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            int type;
            while ((type = in.read()) >= 0) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == 'C' && videoOffered && streaming.compareAndSet(false, true)) {
                    thread(this::sendVideo, "source-device-video-" + deviceName).start();
                } else if (type == 'T') {
                    onText(new String(payload, StandardCharsets.UTF_8).trim());
                }
            }
        } catch (IOException e) {
            LOG.info("device " + deviceName + ": connection error: " + e.getMessage());
        }
        stopped = true;
        LOG.info("device " + deviceName + ": connection closed");
    }

    private void onText(String text) throws IOException {
        if ("android_ping_phase22_5a".equals(text)) {
            sendText("pi_pong_phase22_5a");
        } else if ("android_ready_phase22_5b".equals(text) && streaming.compareAndSet(false, true)) {
            thread("sample".equals(mode) ? this::sendSample : this::sendLive, "source-device-ts-" + deviceName).start();
        } else if ("android_live_stop_phase22_7a".equals(text)) {
            LOG.info("device " + deviceName + ": live stop received");
            stopped = true;
        }
    }

    private void sendSample() {
        try {
            TsPackets ts = new TsPackets();
            sendText("pi_sample_start_phase22_5b packets=" + SAMPLE_PACKETS + " bytes=" + SAMPLE_PACKETS * TS_PACKET_SIZE);
            int chunks = 0;
            for (int left = SAMPLE_PACKETS; left > 0 && !stopped; left -= PACKETS_PER_CHUNK) {
                byte[] chunk = ts.next(Math.min(left, PACKETS_PER_CHUNK));
                sendText("pi_sample_b64_phase22_5b seq=" + (++chunks) + " bytes=" + chunk.length + " data=" + Base64.getEncoder().encodeToString(chunk));
            }
            if (!stopped) sendText("pi_sample_end_phase22_5b bytes=" + ts.bytes + " chunks=" + chunks);
            LOG.info("device " + deviceName + ": sample sent, bytes=" + ts.bytes);
        } catch (IOException e) {
            stopped = true;
        }
    }

    private void sendLive() {
        try {
            TsPackets ts = new TsPackets();
            sendText("pi_live_start_phase22_7a packet_size=" + TS_PACKET_SIZE + " packets_per_chunk=" + PACKETS_PER_CHUNK);
            long start = System.nanoTime();
            int chunks = 0;
            while (ts.bytes < LIVE_BYTES && !stopped) {
                byte[] chunk = ts.next(PACKETS_PER_CHUNK);
                sendText("pi_live_b64_phase22_7a seq=" + (++chunks) + " bytes=" + chunk.length + " data=" + Base64.getEncoder().encodeToString(chunk));
                // Paced to the byte rate: the chunk's bytes are due this many ms after the start.
                long dueMs = ts.bytes * 1000L / LIVE_BYTES_PER_SECOND;
                long sleepMs = dueMs - (System.nanoTime() - start) / 1_000_000L;
                if (sleepMs > 0) Thread.sleep(sleepMs);
            }
            if (!stopped) sendText("pi_live_end_phase22_7a bytes=" + ts.bytes + " chunks=" + chunks);
            LOG.info("device " + deviceName + ": live stream " + (stopped ? "stopped" : "ended") + ", bytes=" + ts.bytes);
        } catch (IOException | InterruptedException e) {
            stopped = true;
        }
    }

    private void sendVideo() {
        int chromaSize = ((VIDEO_WIDTH + 1) / 2) * ((VIDEO_HEIGHT + 1) / 2);
        try {
            for (int frame = 0; !stopped; frame++) {
                ByteBuffer payload = ByteBuffer.allocate(6 + VIDEO_WIDTH * VIDEO_HEIGHT + 2 * chromaSize);
                payload.putShort((short) VIDEO_WIDTH).putShort((short) VIDEO_HEIGHT).putShort((short) 0);
                // A luma ramp that moves one step per frame, on a colour that changes every second.
                for (int y = 0; y < VIDEO_HEIGHT; y++) {
                    for (int x = 0; x < VIDEO_WIDTH; x++) payload.put((byte) (16 + ((x + frame * 4) % VIDEO_WIDTH) * 219 / VIDEO_WIDTH));
                }
                for (int i = 0; i < chromaSize; i++) payload.put((byte) (64 + (frame / 15) * 40 % 128));
                for (int i = 0; i < chromaSize; i++) payload.put((byte) 160);
                send('V', payload.array());
                Thread.sleep(VIDEO_FRAME_MS);
            }
        } catch (IOException | InterruptedException e) {
            stopped = true;
        }
    }

    private void sendText(String text) throws IOException {
        send('T', text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(char type, byte[] payload) throws IOException {
        synchronized (writeLock) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /** Consecutive 188-byte MPEG-TS packets on PID 0x100, payload only, continuity counter 0-15. */
    private static final class TsPackets {
        long bytes;
        private int packets;

        byte[] next(int count) {
            byte[] data = new byte[count * TS_PACKET_SIZE];
            for (int p = 0; p < count; p++, packets++) {
                int at = p * TS_PACKET_SIZE;
                data[at] = 0x47;
                data[at + 1] = 0x01;
                data[at + 2] = 0x00;
                data[at + 3] = (byte) (0x10 | (packets & 0x0f));
                for (int i = 4; i < TS_PACKET_SIZE; i++) data[at + i] = (byte) (packets + i);
            }
            bytes += data.length;
            return data;
        }
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }

    private static Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
