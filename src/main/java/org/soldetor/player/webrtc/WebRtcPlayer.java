/*
 * Drives one WebRTC peer connection on Android in one of two shapes: a receive-only audio/video
 * offer whose remote video is drawn into a SurfaceViewRenderer, or a media-free offer carrying one
 * ordered DataChannel that runs a text handshake and receives an MPEG-TS byte stream into a cache
 * file. Callers initialize once, create one offer, feed the remote answer and remote ICE
 * candidates back in, and call cleanup before another offer or release at the end. WebRTC observer
 * callbacks update the shared state fields directly, and every listener callback except the
 * live-chunk one is posted to the main looper. Diagnostics go to the listener as timestamped lines
 * through emit and to logcat through trace, and they report lengths, counts and message
 * classifications in place of SDP text, candidate strings or payload bytes.
 */
package org.soldetor.player.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;

/**
 * Holds one factory, one EGL context, one renderer and at most one PeerConnection at a time; the
 * offer methods refuse while a connection exists, so cleanup must run between sessions.
 */
public final class WebRtcPlayer {

    /**
     * 1024 * 512 = 524288 bytes of decoded live data; the first time the running total reaches it,
     * the stream is flushed and the listener gets one live-progress notification, and before it
     * only the live end marker can produce a progress notification.
     */
    private static final long DATACHANNEL_LIVE_PLAYBACK_START_BYTES = 1024L * 512L;
    /**
     * Logcat tag used only by trace; its lines never reach the listener.
     */
    private static final String TRACE_LOG_TAG = "LTS24RTC";

    /**
     * Receives every player event; all methods except onDataChannelMpegTsLiveChunk are invoked
     * through the main-thread handler, so implementations may touch UI there.
     */
    public interface Listener extends DiagnosticsSink {
        void onLocalOfferCreated(String sdp);
        void onLocalIceCandidate(IceCandidate candidate);
        void onRemoteDescriptionSet();
        void onFirstFrameRendered();
        void onRemoteVideoTrack();
        void onConnectionStateChanged(String state);
        void onStatsReport(String summary);
        void onDataChannelState(String state);
        void onDataChannelMessage(String summary);
        void onDataChannelFileTransferEvent(String summary);
        /**
         * Called after the end marker, once the output stream has been flushed and closed, so the
         * file holds every byte counted in bytesReceived.
         */
        void onDataChannelMpegTsSampleComplete(File file, long bytesReceived, int chunksReceived);
        /**
         * Called at most once per live session with endSeen false (when the byte threshold is
         * first reached) and once for each live end marker with endSeen true.
         */
        void onDataChannelMpegTsLiveProgress(File file, long bytesReceived, int chunksReceived, boolean endSeen);
        /**
         * Invoked directly on the thread that delivered the DataChannel message, not posted, with
         * the freshly decoded array for the current chunk; counts already include this chunk.
         */
        void onDataChannelMpegTsLiveChunk(byte[] bytes, long bytesReceived, int chunksReceived);
    }

    /**
     * Receives each emitted line prefixed with "[<epoch millis>] ".
     */
    public interface DiagnosticsSink {
        void onDiagnostic(String message);
    }

    /**
     * Application context taken in the constructor, so no shorter-lived context is held; it feeds
     * factory initialization and the cache directory lookups.
     */
    private final Context appContext;
    /**
     * Bound to the main looper; listener posts, the offer timeout and the delayed state snapshots
     * all run on it.
     */
    private final Handler mainHandler;

    /**
     * Built once in initialize and disposed in release; every offer method refuses to run while it
     * is null.
     */
    private PeerConnectionFactory factory;
    /**
     * Shared EGL context; the renderer and both codec factories are created on it, so it is
     * released last.
     */
    private EglBase eglBase;
    private SurfaceViewRenderer remoteRenderer;
    /**
     * The single active connection; while non-null, both offer paths return early until cleanup
     * nulls it.
     */
    private PeerConnection peerConnection;
    private Listener listener;

    /**
     * Guard that lets initialize be called repeatedly without rebuilding the factory.
     */
    private boolean factoryInitialized;
    /**
     * Set once a non-null renderer has been initialized, so a later initialize call does not init
     * again, and release only releases what was initialized.
     */
    private boolean rendererInitialized;
    /**
     * True for controlled offers, which are handed out by maybeDeliverControlledOffer after
     * gathering completes or times out; false for the shell offer, which is posted as soon as the
     * local description is set.
     */
    private boolean controlledOfferMode;
    /**
     * One-shot flag per connection; once set, later gathering-complete or timeout calls deliver
     * nothing.
     */
    private boolean offerReadyDelivered;
    /**
     * Delivery is refused until this is true, because getLocalDescription would otherwise have
     * nothing to return.
     */
    private boolean localDescriptionSet;
    /**
     * Makes the first-frame callback fire once per connection; reset whenever a new offer is
     * created and on cleanup.
     */
    private boolean firstFrameRendered;
    /**
     * SDP text from createOffer, used when getLocalDescription is empty or throws; an empty string
     * means no offer has been created yet.
     */
    private String fallbackLocalOfferSdp = "";
    /**
     * Last states reported by PeerObserver, read by traceStateSnapshot and by the delivery check
     * instead of querying the connection; each offer and cleanup resets them to the initial
     * values.
     */
    private PeerConnection.IceGatheringState lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
    private PeerConnection.IceConnectionState lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
    private PeerConnection.SignalingState lastSignalingState = PeerConnection.SignalingState.STABLE;
    /**
     * Pending offer timeout, kept so that a delivered offer or cleanup can cancel it before it
     * fires.
     */
    private Runnable offerTimeoutRunnable;

    // No-media DataChannel proof mode only.
    private boolean dataChannelProofMode;

    // Sample transfer support. Sample bytes are never printed to the UI.
    private boolean dataChannelSampleMode;
    /**
     * Either the channel this side created in the proof path or, when none is held, the first
     * channel announced by the remote peer.
     */
    private DataChannel proofDataChannel;
    /**
     * Opened lazily in append mode on the first chunk and nulled on close, so a write after a
     * close reopens and continues the same file.
     */
    private FileOutputStream dataChannelSampleOutputStream;
    /**
     * Target of the current sample or live transfer; prepare methods point it at a fixed cache
     * path.
     */
    private File dataChannelSampleFile;
    /**
     * Running totals of decoded bytes and written chunks for the current transfer, reset by each
     * prepare method.
     */
    private long dataChannelSampleBytesReceived;
    private int dataChannelSampleChunksReceived;
    /**
     * Set when a sample or live end marker arrives; reset by the prepare methods and each new
     * proof offer.
     */
    private boolean dataChannelSampleEndSeen;

    // No-media live DataChannel sink. Live bytes are never printed to the UI.
    private boolean dataChannelLiveMode;
    /**
     * Set once the threshold notification has gone out, so only end markers notify again within
     * one live session.
     */
    private boolean dataChannelLiveProgressNotified;

    /**
     * Counts received messages that were summarized plus base64 chunks; binary sample chunks are
     * written without being counted here.
     */
    private int dataChannelMessagesReceived;
    /**
     * Counts send attempts, including ones where send returned false.
     */
    private int dataChannelMessagesSent;

    /**
     * The handler is bound to the main looper whatever thread constructs the player.
     */
    public WebRtcPlayer(Context context) {
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Listener and renderer are replaced on every call; factory and EGL setup run only on the
     * first call, and renderer setup runs the first time a non-null renderer is present.
     */
    public void initialize(SurfaceViewRenderer renderer, Listener listener) {
        this.listener = listener;
        this.remoteRenderer = renderer;

        if (!factoryInitialized) {
            emit("WebRTC factory initialization starting.");
            PeerConnectionFactory.InitializationOptions initOptions =
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions();
            // Global library initialization must precede building any PeerConnectionFactory.
            PeerConnectionFactory.initialize(initOptions);

            eglBase = EglBase.create();
            // Both codec factories take the shared EGL context so hardware decoders can hand
            // frames to the renderer as textures.
            VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
            VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();

            factoryInitialized = true;
            emit("WebRTC factory initialized with hardware encoder/decoder factories where supported.");
        }

        // eglBase is non-null here because the factory block above has already run on this or an
        // earlier call.
        if (!rendererInitialized && remoteRenderer != null) {
            remoteRenderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    // The renderer reports this from its own thread; the flag keeps a single log
                    // line and listener call per connection.
                    if (!firstFrameRendered) {
                        firstFrameRendered = true;
                        emit("first_frame_rendered=true");
                        if (listener != null) {
                            mainHandler.post(() -> listener.onFirstFrameRendered());
                        }
                    }
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                    emit("frame_resolution_changed width=" + videoWidth +
                            " height=" + videoHeight +
                            " rotation=" + rotation);
                }
            });
            // Aspect-fit keeps the whole frame visible with letterboxing, mirroring is off for
            // remote video, and the hardware scaler lets the surface scale frames.
            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remoteRenderer.setMirror(false);
            remoteRenderer.setEnableHardwareScaler(true);
            rendererInitialized = true;
            emit("SurfaceViewRenderer initialized.");
        }
    }

    /**
     * Local-only receive-only shell offer. It is handed to the listener but
     * not posted to SoldeTor.
     */
    public void createReceiveOnlyShellOffer() {
        createReceiveOnlyOffer(false);
    }

    /**
     * Controlled receive-only offer, delivered to the listener once ICE
     * gathering completes or times out.
     */
    public void createControlledServerOffer() {
        createReceiveOnlyOffer(true);
    }

    /**
     * Controlled no-media DataChannel proof. This has no audio or video
     * transceivers; it only exercises the signaling and DataChannel message path.
     */
    public void createControlledDataChannelProofOffer() {
        createDataChannelProofOffer(true, false);
    }

    /**
     * Controlled no-media DataChannel sample/live transfer. This still has
     * no audio or video transceivers.
     */
    public void createControlledDataChannelSampleProofOffer() {
        createDataChannelProofOffer(true, true);
    }

    /**
     * Builds the media-free connection: disposes a stale channel, refuses if a connection exists,
     * resets all per-session state, creates the connection and ordered channel, then creates the
     * offer and sets it locally before arming delivery.
     */
    private void createDataChannelProofOffer(boolean controlledServerOffer, boolean sampleMode) {
        if (factory == null) {
            emit("Cannot create DataChannel PeerConnection: factory is not initialized.");
            return;
        }

        // A leftover channel is disposed only when no PeerConnection exists; the channel of a live
        // connection is kept, as the method then refuses.
        if (proofDataChannel != null && peerConnection == null) {
            try { proofDataChannel.unregisterObserver(); } catch (Exception e) { emit("DataChannel unregister error=" + e.getClass().getSimpleName() + ": " + e.getMessage()); }
            try { proofDataChannel.dispose(); } catch (Exception e) { emit("DataChannel dispose error=" + e.getClass().getSimpleName() + ": " + e.getMessage()); }
            proofDataChannel = null;
            emit("DataChannel proof disposed.");
        }

        if (peerConnection != null) {
            emit("PeerConnection already exists. Cleanup before creating DataChannel proof.");
            return;
        }

        // Every per-session field is reset before the connection exists, so callbacks from the new
        // connection never see counters or flags left by an earlier session.
        controlledOfferMode = controlledServerOffer;
        dataChannelProofMode = true;
        dataChannelSampleMode = sampleMode;
        dataChannelLiveMode = false;
        dataChannelLiveProgressNotified = false;
        closeDataChannelSampleOutputStream();
        dataChannelSampleFile = null;
        dataChannelSampleBytesReceived = 0L;
        dataChannelSampleChunksReceived = 0;
        dataChannelSampleEndSeen = false;
        offerReadyDelivered = false;
        localDescriptionSet = false;
        firstFrameRendered = false;
        fallbackLocalOfferSdp = "";
        dataChannelMessagesReceived = 0;
        dataChannelMessagesSent = 0;
        lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
        lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
        lastSignalingState = PeerConnection.SignalingState.STABLE;

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // One public STUN server is the only ICE server, so gathering yields host and
        // server-reflexive candidates and no relayed ones.
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // TCP candidates are disabled, so only UDP candidates are gathered.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        emit("Creating controlled DataChannel-only PeerConnection. No media transceivers will be added.");
        emit("datachannel_proof_no_tvheadend=true datachannel_proof_no_ffmpeg=true datachannel_proof_no_media_tracks=true");
        emit("datachannel_sample_mode=" + sampleMode);
        emit("datachannel_live_phase22_7a_capable=" + sampleMode);
        emit("datachannel_sample_contents_printed=false");
        emit("datachannel_live_contents_printed=false");

        // Observer callbacks from this connection write the last* state fields and can trigger
        // offer delivery.
        peerConnection = factory.createPeerConnection(rtcConfig, new PeerObserver());
        if (peerConnection == null) {
            // On failure the mode flags stay set but peerConnection is null, so a later offer
            // attempt is not blocked.
            trace("peer_connection_create=FAIL mode=datachannel");
            emit("DataChannel PeerConnection creation returned null.");
            return;
        }
        trace("peer_connection_create=PASS mode=datachannel");

        DataChannel.Init init = new DataChannel.Init();
        // Ordered delivery matters because received chunks are appended to the file in arrival
        // order.
        init.ordered = true;
        // The label follows the mode so the remote side can tell which exchange to run.
        String dataChannelLabel = sampleMode ? "lts_phase22_7a_mpegts_live_or_sample" : "lts_phase22_5a_handshake";
        // The channel must exist before createOffer so the offer includes an m=application
        // section; the contains check after creation reports whether it did.
        proofDataChannel = peerConnection.createDataChannel(dataChannelLabel, init);
        trace("datachannel_create label=" + safeTag(dataChannelLabel) + " initial_state=" + (proofDataChannel == null || proofDataChannel.state() == null ? "NULL" : proofDataChannel.state().name()));

        // The observer is attached straight away so the transition to OPEN, which triggers the
        // greeting message, is not missed.
        registerProofDataChannel(proofDataChannel, "local_created");

        MediaConstraints constraints = new MediaConstraints();
        peerConnection.createOffer(new SimpleSdpObserver("createOfferDataChannel", line -> emit(line)) {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // cleanup may have run between the request and this asynchronous callback.
                if (peerConnection == null) {
                    emit("DataChannel local offer created but PeerConnection is already gone.");
                    return;
                }
                fallbackLocalOfferSdp = sessionDescription.description == null ? "" : sessionDescription.description;
                trace("local_offer_created=YES sdp_length=" + safeLength(fallbackLocalOfferSdp) + " sdp_printed=false");
                emit("DataChannel local offer created. sdp_length=" + safeLength(fallbackLocalOfferSdp) + " sdp_printed=false");
                emit("datachannel_offer_contains_application=" + fallbackLocalOfferSdp.contains("m=application") + " sdp_printed=false");
                peerConnection.setLocalDescription(new SimpleSdpObserver("setLocalDescriptionDataChannel", line -> emit(line)) {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                        // The flag is set before maybeDeliverControlledOffer runs, because that
                        // method returns early while it is false; if gathering is already COMPLETE
                        // the offer goes out here, otherwise the gathering callback or the 8000 ms
                        // timeout delivers it.
                        localDescriptionSet = true;
                        trace("local_description_set=YES mode=datachannel");
                        emit("DataChannel local description set. Waiting for ICE gathering complete before sending offer.");
                        scheduleOfferReadyTimeout();
                        maybeDeliverControlledOffer("set_local_description_datachannel");
                    }
                }, sessionDescription);
            }
        }, constraints);
    }

    /**
     * Media path: unlike the DataChannel path it leaves any held channel and the transfer counters
     * untouched, adds receive-only video and audio transceivers, and requests both media kinds in
     * the offer constraints.
     */
    private void createReceiveOnlyOffer(boolean controlledServerOffer) {
        if (factory == null) {
            emit("Cannot create PeerConnection: factory is not initialized.");
            return;
        }
        if (peerConnection != null) {
            emit("PeerConnection already exists. Cleanup before creating another one.");
            return;
        }

        controlledOfferMode = controlledServerOffer;
        dataChannelProofMode = false;
        dataChannelSampleMode = false;
        dataChannelLiveMode = false;
        dataChannelLiveProgressNotified = false;
        closeDataChannelSampleOutputStream();
        offerReadyDelivered = false;
        localDescriptionSet = false;
        firstFrameRendered = false;
        fallbackLocalOfferSdp = "";
        lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
        lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
        lastSignalingState = PeerConnection.SignalingState.STABLE;

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan is the semantics under which addTransceiver is available.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        if (controlledServerOffer) {
            emit("Creating controlled receive-only PeerConnection. This offer will be sent to SoldeTor after ICE gathering.");
        } else {
            emit("Creating receive-only PeerConnection shell. This offer is local diagnostics only.");
        }

        peerConnection = factory.createPeerConnection(rtcConfig, new PeerObserver());
        if (peerConnection == null) {
            emit("PeerConnection creation returned null.");
            return;
        }

        // Video is added before audio, so the offer's m-lines come in that order, which is what
        // sdpMLineIndex values in candidates refer to.
        addReceiveOnlyTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, "video");
        addReceiveOnlyTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, "audio");

        MediaConstraints constraints = new MediaConstraints();
        // The legacy receive constraints are sent alongside the transceivers.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        peerConnection.createOffer(new SimpleSdpObserver("createOffer", line -> emit(line)) {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                if (peerConnection == null) {
                    emit("Local offer created but PeerConnection is already gone.");
                    return;
                }
                fallbackLocalOfferSdp = sessionDescription.description == null ? "" : sessionDescription.description;
                emit("Local offer created. sdp_length=" + safeLength(fallbackLocalOfferSdp) + " sdp_printed=false");
                peerConnection.setLocalDescription(new SimpleSdpObserver("setLocalDescription", line -> emit(line)) {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                        localDescriptionSet = true;
                        // Shell mode posts the SDP returned by createOffer, taken before gathering
                        // began, so it carries no a=candidate lines; controlled mode waits for
                        // gathering instead.
                        if (controlledOfferMode) {
                            emit("Local description set. Waiting for ICE gathering complete before sending offer.");
                            scheduleOfferReadyTimeout();
                            maybeDeliverControlledOffer("set_local_description");
                        } else {
                            emit("Local shell offer ready. This is intentionally not posted to SoldeTor.");
                            if (listener != null) {
                                mainHandler.post(() -> listener.onLocalOfferCreated(fallbackLocalOfferSdp));
                            }
                        }
                    }
                }, sessionDescription);
            }
        }, constraints);
    }

    /**
     * Wraps the text as an ANSWER; it only makes sense after a local offer was set, and any
     * rejection by the library arrives in onSetFailure.
     */
    public void applyRemoteAnswer(String sdp) {
        if (peerConnection == null) {
            emit("Cannot apply remote answer: PeerConnection missing.");
            return;
        }
        if (sdp == null || sdp.trim().isEmpty()) {
            emit("Cannot apply remote answer: SDP is empty.");
            return;
        }

        trace("remote_answer_apply_start=YES sdp_length=" + sdp.length() + " sdp_printed=false");
        emit("Applying remote answer. answer_sdp_length=" + sdp.length() + " answer_sdp_printed=false");
        SessionDescription remoteAnswer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnection.setRemoteDescription(new SimpleSdpObserver("setRemoteDescription(answer)", line -> emit(line)) {
            @Override
            public void onSetSuccess() {
                super.onSetSuccess();
                trace("remote_description_set=PASS");
                traceStateSnapshot("after_remote_description");
                // Success also schedules four delayed logcat snapshots to follow ICE and
                // DataChannel progress after the answer.
                scheduleStateSnapshots();
                emit("remote_description_set=true");
                if (listener != null) {
                    mainHandler.post(() -> listener.onRemoteDescriptionSet());
                }
            }

            @Override
            public void onSetFailure(String error) {
                super.onSetFailure(error);
                trace("remote_description_set=FAIL error_length=" + safeLength(error) + " error_contents_printed=false");
                traceStateSnapshot("remote_description_failure");
            }
        }, remoteAnswer);
    }

    /**
     * Passes sdpMid and sdpMLineIndex through unchanged; the library's boolean result is logged,
     * and any Throwable is caught so a malformed candidate cannot break the caller.
     */
    public void addRemoteIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        if (peerConnection == null) {
            emit("Cannot add remote ICE candidate: PeerConnection missing.");
            return;
        }
        if (candidate == null || candidate.trim().isEmpty()) {
            emit("Cannot add remote ICE candidate: candidate is empty.");
            return;
        }
        try {
            // sdpMLineIndex must match the m-line order of the local offer, 0 for video and 1 for
            // audio in the media path.
            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
            boolean added = peerConnection.addIceCandidate(iceCandidate);
            emit("remote_ice_candidate_add_attempted=true added=" + added +
                    " sdpMid=" + safeTag(sdpMid) +
                    " sdpMLineIndex=" + sdpMLineIndex +
                    " candidate_contents_printed=false");
        } catch (Throwable t) {
            emit("remote_ice_candidate_add_error=" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * getStats calls back on a library thread; the summary is built there and only the finished
     * string is posted to the listener.
     */
    public void requestStatsSnapshot(String label) {
        if (peerConnection == null) {
            emit("stats_snapshot_skipped=no_peer_connection reason=" + safeTag(label));
            return;
        }
        emit("stats_snapshot_start reason=" + safeTag(label));
        try {
            peerConnection.getStats(report -> {
                String summary = summarizeStatsReport(report, label);
                if (listener != null) {
                    mainHandler.post(() -> listener.onStatsReport(summary));
                }
            });
        } catch (Throwable t) {
            emit("stats_snapshot_error=" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Ends the session but keeps factory, EGL and renderer, so a new offer can follow; release
     * calls this first.
     */
    public void cleanup() {
        traceStateSnapshot("before_cleanup");
        trace("webrtc_cleanup_start=YES");
        emit("WebRTC cleanup starting.");
        // Cancelling the timeout first stops it from delivering an offer for a connection that is
        // about to close.
        if (offerTimeoutRunnable != null) {
            mainHandler.removeCallbacks(offerTimeoutRunnable);
            offerTimeoutRunnable = null;
        }
        // The channel observer is detached and the channel disposed before the connection closes,
        // so no channel callback runs against torn-down state.
        if (proofDataChannel != null) {
            try { proofDataChannel.unregisterObserver(); } catch (Exception e) { emit("DataChannel unregister error=" + e.getClass().getSimpleName() + ": " + e.getMessage()); }
            try { proofDataChannel.dispose(); } catch (Exception e) { emit("DataChannel dispose error=" + e.getClass().getSimpleName() + ": " + e.getMessage()); }
            proofDataChannel = null;
            emit("DataChannel proof disposed.");
        }
        if (peerConnection != null) {
            // close stops transports; dispose frees native resources and must follow close; each
            // is guarded separately so a failing close still allows dispose.
            try { peerConnection.close(); } catch (Exception e) { emit("PeerConnection close error=" + e.getClass().getSimpleName() + ": " + e.getMessage()); }
            try { peerConnection.dispose(); } catch (Exception e) { emit("PeerConnection dispose error=" + e.getClass().getSimpleName() + ": " + e.getMessage()); }
            peerConnection = null;
            emit("PeerConnection closed/disposed.");
        }
        // Flushes and closes any open transfer file so bytes already received are kept on disk.
        closeDataChannelSampleOutputStream();
        controlledOfferMode = false;
        dataChannelProofMode = false;
        dataChannelMessagesReceived = 0;
        dataChannelMessagesSent = 0;
        offerReadyDelivered = false;
        localDescriptionSet = false;
        firstFrameRendered = false;
        fallbackLocalOfferSdp = "";
        lastIceGatheringState = PeerConnection.IceGatheringState.NEW;
        lastIceConnectionState = PeerConnection.IceConnectionState.NEW;
        lastSignalingState = PeerConnection.SignalingState.STABLE;
        emit("WebRTC cleanup complete.");
        trace("webrtc_cleanup_complete=YES");
    }

    /**
     * Full teardown: cleanup first, then renderer, factory and EGL, each guarded so one failure
     * does not skip the rest.
     */
    public void release() {
        cleanup();
        if (remoteRenderer != null && rendererInitialized) {
            try {
                remoteRenderer.release();
            } catch (Exception e) {
                emit("Renderer release error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            rendererInitialized = false;
            emit("Renderer released.");
        }
        if (factory != null) {
            try {
                factory.dispose();
            } catch (Exception e) {
                emit("Factory dispose error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            factory = null;
            factoryInitialized = false;
            emit("PeerConnectionFactory disposed.");
        }
        // EGL goes last because the renderer and the codec factories were created on its context.
        if (eglBase != null) {
            try {
                eglBase.release();
            } catch (Exception e) {
                emit("EGL release error=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            eglBase = null;
            emit("EGL base released.");
        }
    }

    /**
     * Produces one line per interesting stats object plus totals; objects of other types or with
     * no members are skipped and not counted.
     */
    private String summarizeStatsReport(RTCStatsReport report, String label) {
        StringBuilder sb = new StringBuilder();
        sb.append("===== webrtc_stats_snapshot reason=").append(safeTag(label)).append(" =====\n");
        if (report == null || report.getStatsMap() == null) {
            sb.append("stats_report_available=false");
            return sb.toString();
        }

        int reported = 0;
        Map<String, RTCStats> statsMap = report.getStatsMap();
        for (RTCStats stats : statsMap.values()) {
            if (stats == null || stats.getMembers() == null) {
                continue;
            }
            // Types are trimmed and lower-cased with a fixed locale so matching is independent of
            // device language.
            String type = stats.getType() == null ? "" : stats.getType().trim().toLowerCase(Locale.US);
            Map<String, Object> members = stats.getMembers();

            if ("inbound-rtp".equals(type)) {
                // Prefers the "kind" member and falls back to "mediaType"; if neither exists the
                // value prints as EMPTY.
                String mediaType = firstMember(members, "kind", "mediaType");
                sb.append("stats inbound_rtp media=").append(safeStatsValue(mediaType));
                appendMember(sb, members, "packetsReceived");
                appendMember(sb, members, "packetsLost");
                appendMember(sb, members, "bytesReceived");
                appendMember(sb, members, "framesReceived");
                appendMember(sb, members, "framesDecoded");
                appendMember(sb, members, "framesDropped");
                appendMember(sb, members, "framesPerSecond");
                appendMember(sb, members, "keyFramesDecoded");
                appendMember(sb, members, "frameWidth");
                appendMember(sb, members, "frameHeight");
                appendMember(sb, members, "jitter");
                appendMember(sb, members, "jitterBufferDelay");
                appendMember(sb, members, "jitterBufferEmittedCount");
                appendMember(sb, members, "totalDecodeTime");
                appendMember(sb, members, "totalInterFrameDelay");
                sb.append('\n');
                reported++;
            } else if ("track".equals(type)) {
                String mediaType = firstMember(members, "kind", "mediaType");
                sb.append("stats track media=").append(safeStatsValue(mediaType));
                appendMember(sb, members, "framesReceived");
                appendMember(sb, members, "framesDecoded");
                appendMember(sb, members, "framesDropped");
                appendMember(sb, members, "framesPerSecond");
                appendMember(sb, members, "frameWidth");
                appendMember(sb, members, "frameHeight");
                appendMember(sb, members, "jitterBufferDelay");
                appendMember(sb, members, "jitterBufferEmittedCount");
                appendMember(sb, members, "audioLevel");
                appendMember(sb, members, "totalSamplesReceived");
                appendMember(sb, members, "concealedSamples");
                sb.append('\n');
                reported++;
            } else if ("candidate-pair".equals(type)) {
                String state = firstMember(members, "state");
                String selected = firstMember(members, "selected");
                // Only pairs that succeeded or are marked selected are reported; for example a
                // pair with state "in-progress" and selected false adds no line and is not
                // counted.
                if ("succeeded".equalsIgnoreCase(state) || "true".equalsIgnoreCase(selected)) {
                    sb.append("stats candidate_pair state=").append(safeStatsValue(state));
                    appendMember(sb, members, "selected");
                    appendMember(sb, members, "nominated");
                    appendMember(sb, members, "bytesReceived");
                    appendMember(sb, members, "bytesSent");
                    appendMember(sb, members, "currentRoundTripTime");
                    appendMember(sb, members, "totalRoundTripTime");
                    appendMember(sb, members, "availableIncomingBitrate");
                    appendMember(sb, members, "availableOutgoingBitrate");
                    sb.append(" candidate_contents_printed=false\n");
                    reported++;
                }
            } else if ("transport".equals(type)) {
                sb.append("stats transport");
                appendMember(sb, members, "bytesReceived");
                appendMember(sb, members, "bytesSent");
                appendMember(sb, members, "packetsReceived");
                appendMember(sb, members, "packetsSent");
                appendMember(sb, members, "dtlsState");
                appendMember(sb, members, "iceRole");
                sb.append(" sensitive_transport_fields_printed=false\n");
                reported++;
            }
        }

        // For a report of 40 objects with two inbound-rtp, one succeeded pair and one transport,
        // this prints total 40 and reported 4.
        sb.append("stats_objects_total=").append(statsMap.size()).append('\n');
        sb.append("stats_objects_reported=").append(reported).append('\n');
        sb.append("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        return sb.toString();
    }

    /**
     * Replaces any pending timeout; 8000 ms after the local description is set, the offer is
     * delivered with whatever candidates have been gathered so far.
     */
    private void scheduleOfferReadyTimeout() {
        if (offerTimeoutRunnable != null) {
            mainHandler.removeCallbacks(offerTimeoutRunnable);
        }
        offerTimeoutRunnable = () -> {
            emit("offer_ice_gathering_timeout=true using_current_local_description=true");
            maybeDeliverControlledOffer("ice_timeout");
        };
        mainHandler.postDelayed(offerTimeoutRunnable, 8000L);
    }

    /**
     * Called with reasons "set_local_description", "set_local_description_datachannel",
     * "ice_gathering_complete" and "ice_timeout"; only COMPLETE gathering or a reason containing
     * "timeout" lets it proceed past the checks.
     */
    private void maybeDeliverControlledOffer(String reason) {
        if (!controlledOfferMode || offerReadyDelivered || !localDescriptionSet || peerConnection == null) {
            return;
        }
        boolean complete = lastIceGatheringState == PeerConnection.IceGatheringState.COMPLETE;
        // "ice_timeout" contains "timeout", so the timeout path delivers even while gathering is
        // still in progress.
        boolean timeout = reason != null && reason.contains("timeout");
        if (!complete && !timeout) {
            return;
        }

        // The current local description is preferred because it includes candidates gathered so
        // far; the createOffer text is the fallback.
        String sdp = fallbackLocalOfferSdp;
        try {
            SessionDescription local = peerConnection.getLocalDescription();
            if (local != null && local.description != null && !local.description.trim().isEmpty()) {
                sdp = local.description;
            }
        } catch (Throwable t) {
            emit("get_local_description_error=" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        if (sdp == null || sdp.trim().isEmpty()) {
            emit("controlled_offer_not_delivered_empty_sdp=true");
            return;
        }

        // The flag is checked and set under the lock and the timeout cancelled before posting, so
        // of a gathering-complete call and a timeout that race here only one posts the offer, and a
        // later call returns at the top.
        synchronized (this) {
            if (offerReadyDelivered) return;
            offerReadyDelivered = true;
        }
        if (offerTimeoutRunnable != null) {
            mainHandler.removeCallbacks(offerTimeoutRunnable);
            offerTimeoutRunnable = null;
        }
        final String finalSdp = sdp;
        // has_candidate tells whether any a=candidate line made it into the delivered SDP.
        trace("controlled_offer_ready=YES reason=" + safeTag(reason) + " sdp_length=" + finalSdp.length() + " has_candidate=" + finalSdp.contains("a=candidate") + " sdp_printed=false");
        traceStateSnapshot("offer_ready");
        emit("controlled_offer_ready_for_server=true reason=" + safeTag(reason) +
                " sdp_length=" + finalSdp.length() +
                " has_candidate=" + finalSdp.contains("a=candidate") +
                " datachannel_proof_mode=" + dataChannelProofMode +
                " sdp_printed=false");
        // The listener receives the full SDP while every log line carries only its length.
        if (listener != null) {
            mainHandler.post(() -> listener.onLocalOfferCreated(finalSdp));
        }
    }

    /**
     * Adds a receive-only transceiver; any Throwable is logged and swallowed, so the offer is
     * still created with whatever transceivers succeeded.
     */
    private void addReceiveOnlyTransceiver(MediaStreamTrack.MediaType mediaType, String label) {
        if (peerConnection == null) {
            emit("Cannot add " + label + " transceiver: PeerConnection missing.");
            return;
        }
        try {
            RtpTransceiver.RtpTransceiverInit init =
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            peerConnection.addTransceiver(mediaType, init);
            emit("Receive-only " + label + " transceiver added.");
        } catch (Throwable t) {
            emit("Receive-only " + label + " transceiver failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Attaches the observer that drives the handshake and transfer; its callbacks run on a library
     * thread and touch the shared transfer fields directly.
     */
    private void registerProofDataChannel(DataChannel channel, String origin) {
        if (channel == null) {
            emit("datachannel_register_failed channel=NULL origin=" + safeTag(origin));
            return;
        }

        trace("datachannel_registered=YES label=" + safeTag(channel.label()) + " origin=" + safeTag(origin) + " state=" + (channel.state() == null ? "NULL" : channel.state().name()));
        emit("datachannel_registered=true label=" + safeTag(channel.label()) +
                " origin=" + safeTag(origin));

        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                emit("datachannel_buffered_amount_change previous=" + previousAmount);
            }

            @Override
            public void onStateChange() {
                // The state is read once and reused, so the log line, the listener value and the
                // OPEN check all see the same value.
                DataChannel.State state = channel.state();
                String value = state == null ? "NULL" : state.name();
                trace("datachannel_state=" + value);
                traceStateSnapshot("datachannel_state_change");
                emit("datachannel_state=" + value);
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelState(value));
                }
                // On OPEN this side speaks first: the sample-mode greeting in sample mode, the
                // ping otherwise.
                if (state == DataChannel.State.OPEN) {
                    if (dataChannelSampleMode) {
                        sendProofDataChannelText("android_ready_phase22_5b");
                    } else {
                        sendProofDataChannelText("android_ping_phase22_5a");
                    }
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // Dispatch: in sample mode binary payloads go straight to the file, text starting
                // with either base64 prefix goes to the base64 handler, and both return without a
                // summary; any other message is classified and summarized.
                boolean binary = buffer != null && buffer.binary;
                int bytes = 0;
                String classification = "unknown";
                if (buffer != null && buffer.data != null) {
                    // A read-only view is read so the library's buffer position is left untouched.
                    ByteBuffer readOnlyView = buffer.data.asReadOnlyBuffer();
                    bytes = readOnlyView.remaining();
                    if (binary && dataChannelSampleMode) {
                        byte[] chunk = new byte[bytes];
                        readOnlyView.get(chunk);
                        handleDataChannelSampleBinaryChunk(chunk);
                        return;
                    } else if (!binary) {
                        byte[] data = new byte[bytes];
                        readOnlyView.get(data);
                        String text = new String(data, StandardCharsets.UTF_8);
                        // The prefixes include the trailing space, so only framed chunk messages
                        // take this path; a bare prefix word is classified like other text.
                        if (dataChannelSampleMode && (text.startsWith("pi_sample_b64_phase22_5b ") || text.startsWith("pi_live_b64_phase22_7a "))) {
                            handleDataChannelSampleBase64Chunk(text, bytes);
                            return;
                        }
                        classification = classifyProofMessage(text);
                    }
                }
                // Binary messages outside sample mode reach here with classification "unknown" and
                // only their size is summarized.
                dataChannelMessagesReceived++;
                String summary = "known_message=" + safeTag(classification) +
                        " binary=" + binary +
                        " bytes=" + bytes +
                        " count=" + dataChannelMessagesReceived;
                emit("datachannel_message_received=true " + summary + " contents_printed=false");
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelMessage(summary));
                }
                // Runs only for text, since binary messages in sample mode already returned; it
                // acts on the control markers.
                if (dataChannelSampleMode) {
                    handleDataChannelSampleTextMessage(classification, bytes);
                }
            }
        });
    }

    /**
     * Appends one binary chunk, opening the file if needed; summaries go out for chunks 1 to 5 and
     * every 50th, for example 50, 100 and 150.
     */
    private void handleDataChannelSampleBinaryChunk(byte[] chunk) {
        if (chunk == null) {
            emit("datachannel_sample_binary_chunk_skipped=null_data");
            return;
        }
        try {
            ensureDataChannelSampleOutputStream();
            if (dataChannelSampleOutputStream == null) {
                emit("datachannel_sample_binary_chunk_failed=no_output_stream");
                return;
            }
            dataChannelSampleOutputStream.write(chunk);
            dataChannelSampleBytesReceived += chunk.length;
            dataChannelSampleChunksReceived++;
            if (dataChannelSampleChunksReceived <= 5 || (dataChannelSampleChunksReceived % 50) == 0) {
                String summary = "phase22_5b_binary_chunk_received=true chunk=" + dataChannelSampleChunksReceived +
                        " bytes=" + chunk.length +
                        " total_bytes=" + dataChannelSampleBytesReceived +
                        " contents_printed=false";
                emit(summary);
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
                }
            }
        } catch (Exception e) {
            // The stream is closed on a write error; the next chunk reopens the same file in
            // append mode.
            emit("datachannel_sample_binary_chunk_error=" + e.getClass().getSimpleName() + " contents_printed=false");
            closeDataChannelSampleOutputStream();
        }
    }


    /**
     * Expects text like "<prefix> ... data=<base64>"; everything after the first " data=" is
     * trimmed, decoded with Base64.DEFAULT and appended, and a decode or write error closes the
     * stream.
     */
    private void handleDataChannelSampleBase64Chunk(String text, int bytes) {
        dataChannelMessagesReceived++;
        boolean liveMode = text != null && text.startsWith("pi_live_b64_phase22_7a ");
        if (text == null) {
            emit("phase22_5b_r2_base64_chunk_error=null_message contents_printed=false");
            return;
        }
        int marker = text.indexOf(" data=");
        if (marker < 0) {
            emit((liveMode ? "phase22_7a_live_base64_chunk_error" : "phase22_5b_r2_base64_chunk_error") + "=missing_data_field message_bytes=" + bytes + " contents_printed=false");
            return;
        }
        try {
            String data = text.substring(marker + " data=".length()).trim();
            byte[] chunk = Base64.decode(data, Base64.DEFAULT);
            ensureDataChannelSampleOutputStream();
            if (dataChannelSampleOutputStream == null) {
                emit((liveMode ? "phase22_7a_live_base64_chunk_failed" : "phase22_5b_r2_base64_chunk_failed") + "=no_output_stream");
                return;
            }
            dataChannelSampleOutputStream.write(chunk);
            dataChannelSampleBytesReceived += chunk.length;
            dataChannelSampleChunksReceived++;
            // Live data is flushed for chunks 1 to 5, every 50th chunk, and on the chunk that
            // first reaches 524288 bytes before the progress notification, so a reader of the
            // growing file sees that data.
            if (liveMode && dataChannelSampleOutputStream != null && (dataChannelSampleChunksReceived <= 5 || (dataChannelSampleChunksReceived % 50) == 0 || (!dataChannelLiveProgressNotified && dataChannelSampleBytesReceived >= DATACHANNEL_LIVE_PLAYBACK_START_BYTES))) {
                dataChannelSampleOutputStream.flush();
            }
            if (liveMode) {
                // The chunk is handed over synchronously and any exception from the listener is
                // caught, so a failing consumer does not stop the file from growing.
                if (listener != null && chunk.length > 0) {
                    try {
                        listener.onDataChannelMpegTsLiveChunk(chunk, dataChannelSampleBytesReceived, dataChannelSampleChunksReceived);
                    } catch (Exception callbackError) {
                        emit("phase22_7b_live_chunk_callback_error=" + callbackError.getClass().getSimpleName());
                    }
                }
                // Live summaries are sparser: chunks 1 to 5 and every 500th.
                if (dataChannelSampleChunksReceived <= 5 || (dataChannelSampleChunksReceived % 500) == 0) {
                    String summary = "phase22_7a_live_base64_chunk_received=true chunk=" + dataChannelSampleChunksReceived +
                            " message_bytes=" + bytes +
                            " decoded_bytes=" + chunk.length +
                            " total_bytes=" + dataChannelSampleBytesReceived +
                            " progressive_file_growing=true contents_printed=false";
                    emit(summary);
                    if (listener != null) {
                        mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
                    }
                }
                // Checked after every live chunk; it notifies only once the threshold is first
                // reached.
                maybeNotifyDataChannelLiveProgress(false);
            } else if (dataChannelSampleChunksReceived <= 5 || (dataChannelSampleChunksReceived % 100) == 0) {
                String summary = "phase22_5b_r2_base64_chunk_received=true chunk=" + dataChannelSampleChunksReceived +
                        " message_bytes=" + bytes +
                        " decoded_bytes=" + chunk.length +
                        " total_bytes=" + dataChannelSampleBytesReceived +
                        " contents_printed=false";
                emit(summary);
                if (listener != null) {
                    mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
                }
            }
        } catch (Exception e) {
            emit((liveMode ? "phase22_7a_live_base64_chunk_error=" : "phase22_5b_r2_base64_chunk_error=") + e.getClass().getSimpleName() + " contents_printed=false");
            closeDataChannelSampleOutputStream();
        }
    }

    /**
     * Acts on control markers after the summary is posted; unmatched classifications only produce
     * the summary.
     */
    private void handleDataChannelSampleTextMessage(String classification, int bytes) {
        String safe = safeTag(classification);
        String summary = "phase22_5b_text_message_received=true known_message=" + safe +
                " bytes=" + bytes +
                " contents_printed=false";
        emit(summary);
        if (listener != null) {
            mainHandler.post(() -> listener.onDataChannelFileTransferEvent(summary));
        }

        // A sample start leaves live mode, resets the counters and deletes any previous sample
        // file.
        if ("pi_sample_start_phase22_5b".equals(safe)) {
            dataChannelLiveMode = false;
            dataChannelLiveProgressNotified = false;
            prepareDataChannelSampleFile();
        } else if ("pi_sample_end_phase22_5b".equals(safe)) {
            dataChannelSampleEndSeen = true;
            // The stream is closed before the completion callback, so the listener gets a complete
            // file; the values are copied into finals because the fields can change before the
            // posted callback runs.
            closeDataChannelSampleOutputStream();
            sendProofDataChannelText("android_sample_received_phase22_5b");
            final File completedFile = dataChannelSampleFile;
            final long completedBytes = dataChannelSampleBytesReceived;
            final int completedChunks = dataChannelSampleChunksReceived;
            emit("phase22_5b_datachannel_sample_complete=true bytes=" + completedBytes +
                    " chunks=" + completedChunks +
                    " cache_path_printed=false");
            if (listener != null) {
                mainHandler.post(() -> listener.onDataChannelMpegTsSampleComplete(completedFile, completedBytes, completedChunks));
            }
        } else if ("pi_sample_abort_phase22_5b".equals(safe)) {
            // Abort only closes the stream; the file and counters stay, and a later chunk reopens
            // and appends to the same file.
            closeDataChannelSampleOutputStream();
            emit("phase22_5b_datachannel_sample_abort_seen=true");
        } else if ("pi_live_start_phase22_7a".equals(safe)) {
            // The file is prepared before the acknowledgement is sent, so chunks that follow the
            // acknowledgement land in the new file.
            prepareDataChannelLiveFile();
            sendProofDataChannelText("android_live_started_phase22_7a");
            emit("phase22_7a_datachannel_live_start_seen=true");
        } else if ("pi_live_end_phase22_7a".equals(safe)) {
            dataChannelSampleEndSeen = true;
            // Closing the stream before the end notification means the file is complete when the
            // listener is told end_seen=true.
            closeDataChannelSampleOutputStream();
            sendProofDataChannelText("android_live_received_phase22_7a");
            emit("phase22_7a_datachannel_live_end_seen=true bytes=" + dataChannelSampleBytesReceived +
                    " chunks=" + dataChannelSampleChunksReceived +
                    " cache_path_printed=false");
            maybeNotifyDataChannelLiveProgress(true);
        } else if ("pi_live_abort_phase22_7a".equals(safe)) {
            closeDataChannelSampleOutputStream();
            emit("phase22_7a_datachannel_live_abort_seen=true");
        }
    }

    /**
     * Points the transfer at a fixed file in the app cache and resets the counters; if the
     * directory cannot be created it returns before assigning the file, and a failed delete is
     * only reported.
     */
    private void prepareDataChannelSampleFile() {
        closeDataChannelSampleOutputStream();
        dataChannelSampleBytesReceived = 0L;
        dataChannelSampleChunksReceived = 0;
        dataChannelSampleEndSeen = false;
        File dir = new File(appContext.getCacheDir(), "soldetor_phase22_5b");
        if (!dir.exists() && !dir.mkdirs()) {
            emit("datachannel_sample_cache_dir_create_failed=true");
            return;
        }
        dataChannelSampleFile = new File(dir, "phase22_5b_datachannel_sample.ts");
        if (dataChannelSampleFile.exists() && !dataChannelSampleFile.delete()) {
            emit("datachannel_sample_existing_cache_delete_failed=true");
        }
        emit("datachannel_sample_cache_prepared=true path_printed=false");
    }

    /**
     * Same as the sample preparation but under a separate directory and file name, and it switches
     * the session into live mode with the threshold notification re-armed.
     */
    private void prepareDataChannelLiveFile() {
        closeDataChannelSampleOutputStream();
        dataChannelLiveMode = true;
        dataChannelLiveProgressNotified = false;
        dataChannelSampleBytesReceived = 0L;
        dataChannelSampleChunksReceived = 0;
        dataChannelSampleEndSeen = false;
        File dir = new File(appContext.getCacheDir(), "soldetor_phase22_7a_live");
        if (!dir.exists() && !dir.mkdirs()) {
            emit("datachannel_live_cache_dir_create_failed=true");
            return;
        }
        dataChannelSampleFile = new File(dir, "phase22_7a_datachannel_live_tvh.ts");
        if (dataChannelSampleFile.exists() && !dataChannelSampleFile.delete()) {
            emit("datachannel_live_existing_cache_delete_failed=true");
        }
        emit("datachannel_live_cache_prepared=true path_printed=false");
        emit("tvheadend_url_known_by_android=false tvheadend_credentials_known_by_android=false");
    }


    /**
     * Returns unless in live mode with a listener and a file; before the end marker it notifies
     * only once and only at 524288 bytes or more, for example 524000 bytes does nothing and 524500
     * notifies, while an end marker notifies regardless of size.
     */
    private void maybeNotifyDataChannelLiveProgress(boolean endSeen) {
        if (!dataChannelLiveMode || listener == null || dataChannelSampleFile == null) return;
        if (!endSeen && dataChannelLiveProgressNotified) return;
        if (!endSeen && dataChannelSampleBytesReceived < DATACHANNEL_LIVE_PLAYBACK_START_BYTES) return;
        try {
            // Flushing first makes the notified byte count match what is on disk; a flush error is
            // logged and the notification still goes out.
            if (dataChannelSampleOutputStream != null) {
                dataChannelSampleOutputStream.flush();
            }
        } catch (Exception e) {
            emit("phase22_7a_live_progress_flush_note=" + e.getClass().getSimpleName());
        }
        // End notifications leave the flag alone, so they never suppress or consume the threshold
        // notification.
        if (!endSeen) {
            dataChannelLiveProgressNotified = true;
        }
        final File progressFile = dataChannelSampleFile;
        final long progressBytes = dataChannelSampleBytesReceived;
        final int progressChunks = dataChannelSampleChunksReceived;
        emit("phase22_7a_live_progress_notify=true bytes=" + progressBytes +
                " chunks=" + progressChunks +
                " end_seen=" + endSeen +
                " cache_path_printed=false");
        mainHandler.post(() -> listener.onDataChannelMpegTsLiveProgress(progressFile, progressBytes, progressChunks, endSeen));
    }

    /**
     * Opens the stream lazily; if no file was prepared, for example chunks arriving before any
     * start marker, the sample file is prepared first, so such chunks land in the sample cache
     * file.
     */
    private void ensureDataChannelSampleOutputStream() throws IOException {
        if (dataChannelSampleOutputStream != null) {
            return;
        }
        if (dataChannelSampleFile == null) {
            prepareDataChannelSampleFile();
        }
        if (dataChannelSampleFile != null) {
            // Append mode lets a stream closed after an error or abort resume the same file
            // instead of truncating it.
            dataChannelSampleOutputStream = new FileOutputStream(dataChannelSampleFile, true);
        }
    }

    /**
     * Flushes, closes and nulls the stream; errors are logged and the field is still nulled so the
     * next write reopens.
     */
    private void closeDataChannelSampleOutputStream() {
        if (dataChannelSampleOutputStream != null) {
            try {
                dataChannelSampleOutputStream.flush();
                dataChannelSampleOutputStream.close();
            } catch (Exception e) {
                emit("datachannel_sample_output_close_note=" + e.getClass().getSimpleName());
            }
            dataChannelSampleOutputStream = null;
        }
    }

    /**
     * Sends the live stop text; it is skipped when no channel is held or the channel is not OPEN.
     */
    public void sendDataChannelLiveStop() {
        sendProofDataChannelText("android_live_stop_phase22_7a");
    }

    /**
     * Sends a UTF-8 text frame; the log shows only the classification, byte count and the
     * library's send result.
     */
    private void sendProofDataChannelText(String message) {
        if (proofDataChannel == null) {
            emit("datachannel_send_skipped=no_channel");
            return;
        }
        if (proofDataChannel.state() != DataChannel.State.OPEN) {
            emit("datachannel_send_skipped=not_open state=" + proofDataChannel.state());
            return;
        }

        // A null message sends an empty frame.
        byte[] data = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        boolean sent = proofDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), false));
        trace("datachannel_known_message_send=" + safeTag(classifyProofMessage(message)) + " send_return=" + sent + " contents_printed=false");
        dataChannelMessagesSent++;
        emit("datachannel_message_sent=true known_message=" + safeTag(classifyProofMessage(message)) +
                " bytes=" + data.length +
                " send_return=" + sent +
                " count=" + dataChannelMessagesSent +
                " contents_printed=false");
    }

    /**
     * Maps message text to a fixed token so raw text is never logged: some tokens need an exact
     * match after trimming, others only a matching prefix, and anything else becomes a single
     * unrecognized token.
     */
    private static String classifyProofMessage(String message) {
        String exact = message == null ? "" : message.trim();
        if ("android_ping_phase22_5a".equals(exact)) {
            return "android_ping_phase22_5a";
        }
        if ("pi_pong_phase22_5a".equals(exact)) {
            return "pi_pong_phase22_5a";
        }
        if ("pi_hello_phase22_5a".equals(exact)) {
            return "pi_hello_phase22_5a";
        }
        if ("android_ready_phase22_5b".equals(exact)) {
            return "android_ready_phase22_5b";
        }
        if ("android_live_started_phase22_7a".equals(exact)) {
            return "android_live_started_phase22_7a";
        }
        if ("android_live_received_phase22_7a".equals(exact)) {
            return "android_live_received_phase22_7a";
        }
        if ("android_live_stop_phase22_7a".equals(exact)) {
            return "android_live_stop_phase22_7a";
        }
        // Prefix matches let markers carry extra fields; for example "pi_sample_start_phase22_5b
        // size=10" classifies as the start marker.
        if (exact.startsWith("pi_sample_start_phase22_5b")) {
            return "pi_sample_start_phase22_5b";
        }
        if (exact.startsWith("pi_sample_b64_phase22_5b")) {
            return "pi_sample_b64_phase22_5b";
        }
        if (exact.startsWith("pi_sample_end_phase22_5b")) {
            return "pi_sample_end_phase22_5b";
        }
        if (exact.startsWith("pi_sample_abort_phase22_5b")) {
            return "pi_sample_abort_phase22_5b";
        }
        if (exact.startsWith("pi_live_start_phase22_7a")) {
            return "pi_live_start_phase22_7a";
        }
        if (exact.startsWith("pi_live_b64_phase22_7a")) {
            return "pi_live_b64_phase22_7a";
        }
        if (exact.startsWith("pi_live_end_phase22_7a")) {
            return "pi_live_end_phase22_7a";
        }
        if (exact.startsWith("pi_live_abort_phase22_7a")) {
            return "pi_live_abort_phase22_7a";
        }
        if ("android_sample_received_phase22_5b".equals(exact)) {
            return "android_sample_received_phase22_5b";
        }
        if (exact.startsWith("pi_ack_phase22_5a")) {
            return "pi_ack_phase22_5a";
        }
        return "unrecognized_safe_proof_message";
    }

    /**
     * Enables the track and feeds it to the renderer when one is set; both onAddStream and
     * onAddTrack route video tracks here.
     */
    private void attachRemoteVideo(VideoTrack track) {
        if (track == null) {
            return;
        }
        track.setEnabled(true);
        if (remoteRenderer != null) {
            track.addSink(remoteRenderer);
        }
        emit("Remote video track attached to renderer.");
        if (listener != null) {
            mainHandler.post(() -> listener.onRemoteVideoTrack());
        }
    }

    /**
     * Enabling the track is the only step; playback is left to the library's audio output.
     */
    private void enableRemoteAudio(AudioTrack track) {
        if (track == null) {
            return;
        }
        track.setEnabled(true);
        emit("Remote audio track enabled.");
    }

    /**
     * Lines are dropped when no listener is set; the timestamp is taken when the posted runnable
     * runs on the main thread, not when emit was called.
     */
    private void emit(String message) {
        String safe = message == null ? "" : message;
        if (listener != null) {
            mainHandler.post(() -> listener.onDiagnostic(timestampPrefix() + safe));
        }
    }

    /**
     * Appends " key=value" only when the key is present, non-null and passes the unsafe-key
     * filter, so each line lists just the fields that exist.
     */
    private static void appendMember(StringBuilder sb, Map<String, Object> members, String key) {
        if (sb == null || members == null || key == null || !members.containsKey(key) || !isSafeStatsKey(key)) {
            return;
        }
        Object value = members.get(key);
        if (value == null) {
            return;
        }
        sb.append(' ').append(key).append('=').append(safeStatsValue(value));
    }

    /**
     * Returns the first present, non-null key in argument order as text, or "" when none match.
     */
    private static String firstMember(Map<String, Object> members, String... keys) {
        if (members == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key != null && members.containsKey(key) && members.get(key) != null) {
                return String.valueOf(members.get(key));
            }
        }
        return "";
    }

    /**
     * Case-insensitive substring test; it is deliberately broad, so for example "remoteAddress" or
     * "ipAddress" are rejected.
     */
    private static boolean isSafeStatsKey(String key) {
        String lower = key == null ? "" : key.toLowerCase(Locale.US);
        return !lower.contains("candidate") &&
                !lower.contains("address") &&
                !lower.contains("ip") &&
                !lower.contains("url") &&
                !lower.contains("sdp") &&
                !lower.contains("token") &&
                !lower.contains("password") &&
                !lower.contains("username") &&
                !lower.contains("user_name");
    }

    /**
     * Newlines, carriage returns and tabs become underscores, candidate-looking text becomes
     * OMITTED, and long values are cut: a 120-character value prints as its first 96 characters
     * plus "...", 99 in all.
     */
    private static String safeStatsValue(Object value) {
        if (value == null) {
            return "NULL";
        }
        String s = String.valueOf(value).replace('\n', '_').replace('\r', '_').replace('\t', '_').trim();
        String lower = s.toLowerCase(Locale.US);
        if (lower.contains("candidate:") || lower.contains(" typ ") || lower.contains(" udp ") || lower.contains(" tcp ")) {
            return "OMITTED";
        }
        if (s.length() > 96) {
            return s.substring(0, 96) + "...";
        }
        return s.isEmpty() ? "EMPTY" : s;
    }

    /**
     * Trims and replaces every character outside letters, digits, underscore, dot and dash with an
     * underscore; for example "after answer!" becomes "after_answer_", and null or blank gives
     * "unspecified".
     */
    private static String safeTag(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "unspecified";
        }
        return value.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static String timestampPrefix() {
        return "[" + System.currentTimeMillis() + "] ";
    }

    /**
     * Trace lines go straight to logcat under TRACE_LOG_TAG and never reach the listener.
     * Newlines are replaced so each call stays one log line.
     */
    private void trace(String message) {
        Log.i(TRACE_LOG_TAG, message == null ? "" : message.replace('\n', '_').replace('\r', '_'));
    }

    /**
     * Builds one logcat line from the mirrored last* fields rather than querying the connection;
     * without a connection the ICE fields read NO_PC, and a failing channel state read reports
     * SNAPSHOT_ERROR.
     */
    private void traceStateSnapshot(String reason) {
        String signaling = "NO_PC";
        String gathering = "NO_PC";
        String iceConnection = "NO_PC";
        String dataChannel = "NO_CHANNEL";
        if (peerConnection != null) {
            signaling = lastSignalingState == null ? "NULL" : lastSignalingState.name();
            gathering = lastIceGatheringState == null ? "NULL" : lastIceGatheringState.name();
            iceConnection = lastIceConnectionState == null ? "NULL" : lastIceConnectionState.name();
        }
        try {
            if (proofDataChannel != null) {
                DataChannel.State state = proofDataChannel.state();
                dataChannel = state == null ? "NULL" : state.name();
            }
        } catch (Throwable t) {
            dataChannel = "SNAPSHOT_ERROR";
        }
        trace("state_snapshot reason=" + safeTag(reason) +
                " signaling=" + signaling +
                " ice_gathering=" + gathering +
                " ice_connection=" + iceConnection +
                " datachannel=" + dataChannel);
    }

    /**
     * Posts four independent snapshots 1000, 3000, 6000 and 10000 ms after the answer is set,
     * tagged for example "after_answer_3000ms"; each is skipped if the connection is gone by then.
     */
    private void scheduleStateSnapshots() {
        long[] delays = new long[]{1000L, 3000L, 6000L, 10000L};
        for (long delay : delays) {
            mainHandler.postDelayed(() -> {
                if (peerConnection != null) {
                    traceStateSnapshot("after_answer_" + delay + "ms");
                }
            }, delay);
        }
    }

    /**
     * Null counts as length 0.
     */
    private static int safeLength(String value) {
        return value == null ? 0 : value.length();
    }

    /**
     * Receives connection events on a library thread and mirrors states into the player's fields
     * before logging them.
     */
    private final class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            lastSignalingState = signalingState;
            trace("signaling_state=" + signalingState);
            emit("signaling_state=" + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            lastIceConnectionState = iceConnectionState;
            trace("ice_connection_state=" + iceConnectionState);
            traceStateSnapshot("ice_connection_change");
            emit("ice_connection_state=" + iceConnectionState);
            if (listener != null) {
                mainHandler.post(() -> listener.onConnectionStateChanged("ice=" + iceConnectionState));
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            trace("ice_connection_receiving=" + receiving);
            emit("ice_connection_receiving=" + receiving);
        }

        /**
         * The mirrored gathering state is updated first, because maybeDeliverControlledOffer reads
         * it to decide.
         */
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            lastIceGatheringState = iceGatheringState;
            trace("ice_gathering_state=" + iceGatheringState);
            emit("ice_gathering_state=" + iceGatheringState);
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                maybeDeliverControlledOffer("ice_gathering_complete");
            }
        }


        /**
         * Each candidate is also handed to the listener for trickle signaling, in addition to any
         * that end up in the delivered offer SDP.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (candidate == null) {
                emit("local_ice_candidate_created=true candidate_object=NULL candidate_contents_printed=false");
                return;
            }

            emit("local_ice_candidate_created=true sdpMid=" +
                    safeTag(candidate.sdpMid) +
                    " sdpMLineIndex=" +
                    candidate.sdpMLineIndex +
                    " candidate_contents_printed=false");

            if (listener != null) {
                mainHandler.post(() -> listener.onLocalIceCandidate(candidate));
            }
        }
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            emit("ice_candidates_removed_count=" + (candidates == null ? 0 : candidates.length));
        }

        @Override
        public void onAddStream(MediaStream stream) {
            emit("onAddStream invoked streamId=" + (stream == null ? "NULL" : stream.getId()));
            if (stream == null) {
                return;
            }
            if (stream.videoTracks != null) {
                for (VideoTrack track : stream.videoTracks) {
                    attachRemoteVideo(track);
                }
            }
            if (stream.audioTracks != null) {
                for (AudioTrack track : stream.audioTracks) {
                    enableRemoteAudio(track);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            emit("onRemoveStream invoked streamId=" + (stream == null ? "NULL" : stream.getId()));
        }

        /**
         * A remote channel is adopted only when none is held; in the proof path the local channel
         * already exists, so remote ones are only logged.
         */
        @Override
        public void onDataChannel(DataChannel dataChannel) {
            trace("remote_datachannel_received=" + (dataChannel == null ? "NO" : "YES") + " label=" + (dataChannel == null ? "NULL" : safeTag(dataChannel.label())));
            emit("data_channel_received label=" + (dataChannel == null ? "NULL" : safeTag(dataChannel.label())));
            if (proofDataChannel == null && dataChannel != null) {
                proofDataChannel = dataChannel;
                registerProofDataChannel(dataChannel, "remote_received");
            }
        }

        @Override
        public void onRenegotiationNeeded() {
            emit("renegotiation_needed=true");
        }

        /**
         * Routes the receiver's track by its runtime type; tracks of other types are only logged.
         */
        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver == null ? null : receiver.track();
            String kind = track == null ? "NULL" : track.kind();
            emit("onAddTrack kind=" + kind);
            if (track instanceof VideoTrack) {
                attachRemoteVideo((VideoTrack) track);
            } else if (track instanceof AudioTrack) {
                enableRemoteAudio((AudioTrack) track);
            }
        }
    }
}
