/*
 * Stand-in for org.webrtc.PeerConnection (the real org.webrtc library is native code that cannot
 * load on the JVM). Own code, written from what WebRtcPlayer calls; the offering side only.
 *
 * Transport: one loopback TCP socket. setLocalDescription "gathers" a single host candidate by
 * listening on 127.0.0.1 (a free port) and puts it into the offer as
 * "a=candidate:1 1 tcp 1518280447 127.0.0.1 <port> typ host tcptype passive". The answering peer
 * (here stubs/java/org/soldetor/standin/SourceDeviceStandIn.java) connects to it. ICE servers
 * (STUN) and the TCP candidate policy are not used: nothing but 127.0.0.1 is ever contacted.
 *
 * Wire framing, both directions: 1 byte frame type, 4 byte big-endian payload length, payload.
 *   'C' connectivity check, "<receiver's ice-ufrag>:<sender's ice-ufrag>" (the peer sends it on
 *       connecting; once the answer is set and the ufrags match, this side replies with its own
 *       'C' and ICE is CONNECTED)
 *   'O' data channel open, payload the channel label (this side to the peer, right after that)
 *   'T' data channel text message (UTF-8), 'B' data channel binary message
 *   'V' video frame (peer to this side): u16 width, u16 height, u16 rotation, then the I420 planes
 *
 * States as a real offerer goes through them: signaling STABLE -> HAVE_LOCAL_OFFER -> STABLE;
 * gathering NEW -> GATHERING -> COMPLETE (with onIceCandidate for the candidate); ICE
 * NEW -> CHECKING (answer set) -> CONNECTED (peer's check passed), DISCONNECTED when the peer's
 * socket closes and FAILED 5 s later, FAILED when no valid check arrives within 15 s; everything
 * CLOSED on close(). Every observer callback runs on this connection's own signaling thread.
 * getStats counts the frames and bytes that really crossed the socket.
 */
package org.webrtc;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum TcpCandidatePolicy { DISABLED }

    public static class IceServer {
        /**
         * The uri is dropped and the built IceServer holds nothing, whereas org.webrtc's IceServer
         * keeps its urls.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public TcpCandidatePolicy tcpCandidatePolicy;

        /**
         * The server list is dropped here, whereas org.webrtc keeps it in the configuration's
         * iceServers field.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /**
     * onIceConnectionReceivingChange, onIceCandidatesRemoved, onAddStream, onRemoveStream,
     * onDataChannel and onRenegotiationNeeded are never called here. org.webrtc fires
     * onRenegotiationNeeded after a transceiver or data channel is added, and onDataChannel when
     * the peer opens a channel, which this side does not accept.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String TAG = "PeerConnectionStandIn";
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final long CHECK_TIMEOUT_MS = 15000L;
    private static final long CONSENT_TIMEOUT_MS = 5000L;
    private static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    private final Observer observer;
    private final int number = COUNT.incrementAndGet();
    /**
     * org.webrtc runs the callbacks of all of one factory's connections on a shared signaling
     * thread; here each connection has its own.
     */
    private final ScheduledExecutorService signalingThread = Executors.newSingleThreadScheduledExecutor(
            r -> daemon(r, "webrtc-signaling-" + number));
    private final ExecutorService sendThread = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-send-" + number));
    private final String localUfrag = randomToken(8);
    private final String localPwd = randomToken(24);
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Object writeLock = new Object();

    // Set on the caller's thread before createOffer, read on the signaling thread.
    private DataChannel dataChannel;
    // Touched on the signaling thread only.
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private String remoteUfrag;
    private byte[] pendingCheck;
    private VideoTrack remoteVideoTrack;

    private volatile boolean closed;
    private volatile SessionDescription localDescription;
    private volatile ServerSocket listenSocket;
    private volatile Socket socket;
    private DataOutputStream out;

    private final AtomicLong bufferedAmount = new AtomicLong();
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final AtomicLong packetsSent = new AtomicLong();
    private final AtomicLong packetsReceived = new AtomicLong();
    private final AtomicLong messagesSent = new AtomicLong();
    private final AtomicLong messageBytesSent = new AtomicLong();
    private final AtomicLong messagesReceived = new AtomicLong();
    private final AtomicLong messageBytesReceived = new AtomicLong();
    private long videoFramesReceived;
    private long videoBytesReceived;
    private long videoFramesDelivered;
    private int frameWidth;
    private int frameHeight;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * The init is ignored, and only one channel is kept. A second call replaces the first, which
     * then never leaves CONNECTING, while org.webrtc keeps every channel.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        dataChannel = new DataChannel(this, label);
        return dataChannel;
    }

    /**
     * The init's direction is ignored, so every transceiver is offered recvonly, while org.webrtc
     * honours the requested direction.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        if (closed) throw new IllegalStateException("PeerConnection is closed.");
        RtpTransceiver transceiver = new RtpTransceiver(mediaType);
        transceivers.add(transceiver);
        return transceiver;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed || sdp == null || sdp.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE) {
                sdpObserver.onSetFailure("Only a local offer can be set, in the stable state of an open PeerConnection.");
                return;
            }
            localDescription = sdp;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            if (sdp.description != null && sdp.description.contains("m=")) gatherHostCandidate();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed || sdp == null || sdp.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Only an answer to the local offer can be set, on an open PeerConnection.");
                return;
            }
            String ufrag = sdpAttribute(sdp.description, "a=ice-ufrag:");
            if (ufrag.isEmpty()) {
                sdpObserver.onSetFailure("The answer has no a=ice-ufrag line.");
                return;
            }
            if (countSections(sdp.description) != countSections(localDescription.description)) {
                sdpObserver.onSetFailure("The answer's m-sections do not match the offer's.");
                return;
            }
            remoteUfrag = ufrag;
            setSignalingState(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            setIceState(IceConnectionState.CHECKING);
            schedule(() -> {
                if (iceState == IceConnectionState.CHECKING) setIceState(IceConnectionState.FAILED);
            }, CHECK_TIMEOUT_MS);
            if (pendingCheck != null) {
                byte[] check = pendingCheck;
                pendingCheck = null;
                onCheck(check);
            }
        });
    }

    /** Remote candidates are not needed: the peer connects to this side's candidate. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed && candidate != null && localDescription != null;
    }

    /**
     * The report holds at most transport, candidate-pair, data-channel and inbound-rtp entries
     * under fixed ids, far fewer than org.webrtc reports.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(buildStatsReport()));
    }

    public void close() {
        if (closed) return;
        closed = true;
        closeQuietly(listenSocket);
        closeQuietly(socket);
        post(() -> {
            if (dataChannel != null && dataChannel.state() != DataChannel.State.CLOSED) {
                dataChannel.changeState(DataChannel.State.CLOSED);
            }
            setIceState(IceConnectionState.CLOSED);
            setSignalingState(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        close();
        signalingThread.shutdown();
        sendThread.shutdown();
    }

    boolean send(DataChannel channel, DataChannel.Buffer buffer) {
        if (closed || channel.state() != DataChannel.State.OPEN || buffer == null || buffer.data == null) return false;
        // Reading through a duplicate leaves the caller's buffer position where it was, whereas
        // org.webrtc's send reads the caller's buffer directly and advances its position past the
        // sent bytes.
        ByteBuffer view = buffer.data.duplicate();
        byte[] data = new byte[view.remaining()];
        view.get(data);
        bufferedAmount.addAndGet(data.length);
        try {
            sendThread.execute(() -> {
                if (writeFrame(buffer.binary ? 'B' : 'T', data)) {
                    messagesSent.incrementAndGet();
                    messageBytesSent.addAndGet(data.length);
                }
                long previous = bufferedAmount.getAndAdd(-data.length);
                post(() -> channel.bufferedAmountChanged(previous));
            });
            return true;
        } catch (RejectedExecutionException e) {
            bufferedAmount.addAndGet(-data.length);
            return false;
        }
    }

    private String buildOffer() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(Math.abs(new SecureRandom().nextLong() / 2)).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int sections = transceivers.size() + (dataChannel != null ? 1 : 0);
        if (sections > 0) {
            sdp.append("a=group:BUNDLE");
            for (int mid = 0; mid < sections; mid++) sdp.append(' ').append(mid);
            sdp.append("\r\n");
        }
        for (int mid = 0; mid < sections; mid++) {
            boolean media = mid < transceivers.size();
            boolean video = media && transceivers.get(mid).mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            if (!media) {
                sdp.append("m=application 9 TCP/LOOPBACK webrtc-datachannel\r\n");
            } else if (video) {
                sdp.append("m=video 9 TCP/LOOPBACK 96\r\n");
            } else {
                sdp.append("m=audio 9 TCP/LOOPBACK 111\r\n");
            }
            sdp.append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(localUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(localPwd).append("\r\n")
                    .append("a=setup:actpass\r\n")
                    .append("a=mid:").append(mid).append("\r\n");
            if (media) {
                sdp.append("a=recvonly\r\n").append(video ? "a=rtpmap:96 I420/90000\r\n" : "a=rtpmap:111 L16/48000/1\r\n");
            }
        }
        return sdp.toString();
    }

    private void gatherHostCandidate() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            listenSocket = server;
            if (closed) {
                closeQuietly(server);
            } else {
                String candidate = "candidate:1 1 tcp 1518280447 127.0.0.1 " + server.getLocalPort() + " typ host tcptype passive";
                localDescription = new SessionDescription(SessionDescription.Type.OFFER,
                        withCandidate(localDescription.description, candidate));
                observer.onIceCandidate(new IceCandidate("0", 0, candidate));
                daemon(this::acceptAndRead, "webrtc-network-" + number).start();
            }
        } catch (IOException e) {
            Log.w(TAG, "No loopback candidate could be gathered: " + e);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Puts the candidate at the end of the first m-section, where its sdpMid "0" points. */
    private static String withCandidate(String sdp, String candidate) {
        String lines = "a=" + candidate + "\r\na=end-of-candidates\r\n";
        int first = sdp.indexOf("m=");
        int second = first < 0 ? -1 : sdp.indexOf("\r\nm=", first);
        return second < 0 ? sdp + lines : sdp.substring(0, second + 2) + lines + sdp.substring(second + 2);
    }

    /** Network thread: takes the one peer connection, then reads frames until the socket closes. */
    private void acceptAndRead() {
        try {
            Socket peer = listenSocket.accept();
            closeQuietly(listenSocket);
            peer.setTcpNoDelay(true);
            synchronized (writeLock) {
                out = new DataOutputStream(new BufferedOutputStream(peer.getOutputStream()));
            }
            socket = peer;
            if (closed) closeQuietly(peer);
            DataInputStream in = new DataInputStream(new BufferedInputStream(peer.getInputStream()));
            int type;
            while ((type = in.read()) >= 0) {
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME_BYTES) break;
                byte[] payload = new byte[length];
                in.readFully(payload);
                bytesReceived.addAndGet(5L + length);
                packetsReceived.incrementAndGet();
                final int frameType = type;
                post(() -> onFrame(frameType, payload));
            }
        } catch (IOException e) {
            // The socket was closed by either side.
        }
        post(this::onTransportClosed);
    }

    private void onFrame(int type, byte[] payload) {
        if (closed) return;
        if (type == 'C') {
            if (remoteUfrag == null) {
                pendingCheck = payload;
            } else {
                onCheck(payload);
            }
        } else if ((type == 'T' || type == 'B') && dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            messagesReceived.incrementAndGet();
            messageBytesReceived.addAndGet(payload.length);
            dataChannel.deliver(new DataChannel.Buffer(ByteBuffer.wrap(payload), type == 'B'));
        } else if (type == 'V' && iceState == IceConnectionState.CONNECTED) {
            onVideoFrame(payload);
        }
    }

    private void onCheck(byte[] payload) {
        // Checks are matched on ufrags alone. Unlike ICE, no password or message integrity is
        // verified, and localPwd is only written into the offer.
        String expected = localUfrag + ":" + remoteUfrag;
        // A check with other credentials is ignored, as ICE does; the check timeout then fails it.
        if (iceState != IceConnectionState.CHECKING || !expected.equals(new String(payload, StandardCharsets.UTF_8))) return;
        writeFrame('C', (remoteUfrag + ":" + localUfrag).getBytes(StandardCharsets.UTF_8));
        setIceState(IceConnectionState.CONNECTED);
        if (dataChannel != null && dataChannel.state() == DataChannel.State.CONNECTING) {
            writeFrame('O', dataChannel.label().getBytes(StandardCharsets.UTF_8));
            dataChannel.changeState(DataChannel.State.OPEN);
        }
    }

    private void onVideoFrame(byte[] payload) {
        boolean videoOffered = false;
        for (RtpTransceiver transceiver : transceivers) {
            videoOffered |= transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        }
        if (!videoOffered || payload.length < 6) return;
        ByteBuffer header = ByteBuffer.wrap(payload);
        int width = header.getShort() & 0xffff;
        int height = header.getShort() & 0xffff;
        int rotation = header.getShort() & 0xffff;
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        if (payload.length - 6 != width * height + 2 * chroma) return;
        videoFramesReceived++;
        videoBytesReceived += payload.length;
        frameWidth = width;
        frameHeight = height;
        // The track and onAddTrack appear only with the first valid video frame, under a fixed
        // stream id. org.webrtc fires onAddTrack while setting the answer and takes stream ids
        // from its msid lines.
        if (remoteVideoTrack == null) {
            remoteVideoTrack = new VideoTrack();
            MediaStream stream = new MediaStream("remote_stream_0");
            stream.videoTracks.add(remoteVideoTrack);
            observer.onAddTrack(new RtpReceiver(remoteVideoTrack), new MediaStream[]{stream});
        }
        if (remoteVideoTrack.deliver(new VideoFrame(width, height, rotation, Arrays.copyOfRange(payload, 6, payload.length)))) {
            videoFramesDelivered++;
        }
    }

    private void onTransportClosed() {
        if (closed) return;
        closeQuietly(socket);
        if (dataChannel != null && dataChannel.state() != DataChannel.State.CLOSED) {
            if (dataChannel.state() == DataChannel.State.OPEN) dataChannel.changeState(DataChannel.State.CLOSING);
            dataChannel.changeState(DataChannel.State.CLOSED);
        }
        if (iceState == IceConnectionState.CONNECTED) {
            setIceState(IceConnectionState.DISCONNECTED);
            schedule(() -> {
                if (iceState == IceConnectionState.DISCONNECTED) setIceState(IceConnectionState.FAILED);
            }, CONSENT_TIMEOUT_MS);
        }
    }

    private boolean writeFrame(char type, byte[] payload) {
        synchronized (writeLock) {
            if (out == null) return false;
            try {
                out.writeByte(type);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                return false;
            }
        }
        bytesSent.addAndGet(5L + payload.length);
        packetsSent.incrementAndGet();
        return true;
    }

    private RTCStatsReport buildStatsReport() {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> transport = new LinkedHashMap<>();
        transport.put("bytesSent", bytesSent.get());
        transport.put("bytesReceived", bytesReceived.get());
        transport.put("packetsSent", packetsSent.get());
        transport.put("packetsReceived", packetsReceived.get());
        transport.put("iceRole", "controlling");
        stats.put("T01", new RTCStats("transport", transport));
        if (socket != null) {
            boolean connected = iceState == IceConnectionState.CONNECTED;
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("state", connected ? "succeeded" : iceState == IceConnectionState.CHECKING ? "in-progress" : "failed");
            pair.put("selected", connected);
            pair.put("nominated", connected);
            pair.put("bytesSent", bytesSent.get());
            pair.put("bytesReceived", bytesReceived.get());
            stats.put("CP01", new RTCStats("candidate-pair", pair));
        }
        if (dataChannel != null) {
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("label", dataChannel.label());
            channel.put("state", dataChannel.state().name().toLowerCase());
            channel.put("messagesSent", messagesSent.get());
            channel.put("bytesSent", messageBytesSent.get());
            channel.put("messagesReceived", messagesReceived.get());
            channel.put("bytesReceived", messageBytesReceived.get());
            stats.put("D1", new RTCStats("data-channel", channel));
        }
        if (remoteVideoTrack != null) {
            Map<String, Object> video = new LinkedHashMap<>();
            video.put("kind", "video");
            // Counts whole video frames, one per 'V' frame, where org.webrtc counts RTP packets.
            video.put("packetsReceived", videoFramesReceived);
            video.put("bytesReceived", videoBytesReceived);
            video.put("framesReceived", videoFramesReceived);
            video.put("framesDecoded", videoFramesDelivered);
            video.put("frameWidth", frameWidth);
            video.put("frameHeight", frameHeight);
            stats.put("IV1", new RTCStats("inbound-rtp", video));
        }
        return new RTCStatsReport(stats);
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceState(IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    /** Runs the task on the signaling thread; after dispose() nothing more runs. */
    private void post(Runnable task) {
        schedule(task, 0L);
    }

    private void schedule(Runnable task, long delayMs) {
        try {
            signalingThread.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "A callback threw on the signaling thread.", e);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Disposed.
        }
    }

    private static String sdpAttribute(String sdp, String prefix) {
        for (String line : (sdp == null ? "" : sdp).split("\r?\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return "";
    }

    private static int countSections(String sdp) {
        int count = 0;
        for (String line : (sdp == null ? "" : sdp).split("\r?\n")) {
            if (line.startsWith("m=")) count++;
        }
        return count;
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
