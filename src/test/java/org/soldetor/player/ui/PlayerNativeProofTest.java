package org.soldetor.player.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.soldetor.player.AppTestSupport.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.soldetor.player.R;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.standin.SoldeTorStandInServer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * The device-mode player's native (libVLC) proofs: init without a stream, a picked MPEG-TS sample
 * played from the cache, and the LAN live proof's URL checks and playback through a proxy on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerNativeProofTest {
    private SoldeTorStandInServer server;
    private PlayerActivity player;

    @After
    public void tearDown() {
        if (player != null) player.findViewById(R.id.cleanupButton).performClick();
        if (server != null) server.stop();
    }

    private PlayerActivity devicePlayer() throws Exception {
        server = startServer(baseData());
        giveUsableNetwork();
        player = openDevicePlayer(server, 0, 0);
        return player;
    }

    /** Consecutive 188-byte MPEG-TS packets, each starting with the sync byte. */
    private static byte[] tsPackets(int count) {
        byte[] data = new byte[count * 188];
        for (int p = 0; p < count; p++) {
            data[p * 188] = 0x47;
            data[p * 188 + 1] = 0x01;
            data[p * 188 + 3] = (byte) (0x10 | (p & 0x0f));
            for (int i = 4; i < 188; i++) data[p * 188 + i] = (byte) (p + i);
        }
        return data;
    }

    @Test
    public void nativeInitProofPassesWithoutStream() throws Exception {
        devicePlayer();
        player.findViewById(R.id.nativePlayerProofButton).performClick();
        waitUntil("init proof", () -> overlay(player).startsWith("Native player proof passed"), 10_000);

        assertEquals("Native player proof passed \u2014 no stream started \u2014 2.1 Live Two", overlay(player));
        String log = diagnostics(player);
        assertTrue(log.contains("native_player_initialized=true"));
        assertTrue(log.contains("native_player_media_player_present=true"));
        assertTrue(log.contains("native_player_surface_present=true"));
        assertFalse(log.contains("stream_session_uuid="));
        assertFalse(log.contains("vlc_event="));
    }

    @Test
    public void pickedSampleIsCopiedToCacheAndPlayedAndCancelIsReported() throws Exception {
        devicePlayer();
        ShadowActivity shadow = shadowOf(player);

        player.findViewById(R.id.pickMpegTsSampleButton).performClick();
        ShadowActivity.IntentForResult cancelled = shadow.getNextStartedActivityForResult();
        assertEquals(2203, cancelled.requestCode);
        shadow.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("MPEG-TS sample not selected \u2014 2.1 Live Two", overlay(player));

        byte[] sample = tsPackets(150);
        File picked = new File(player.getFilesDir(), "picked-sample.ts");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(sample);
        }
        player.findViewById(R.id.pickMpegTsSampleButton).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(2203, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        waitUntil("sample end", () -> diagnostics(player).contains("vlc_event=EndReached"), 20_000);

        String log = diagnostics(player);
        assertTrue(log.contains("mpegts_cache_bytes_copied=" + sample.length));
        assertTrue(log.contains("native_playback_active=true kind=local_mpegts_file"));
        assertTrue(log.contains("vlc_event=Vout count=1"));
        assertTrue(log.contains("native_playback_active=false reason=vlc_end_reached"));
        File cached = new File(player.getCacheDir(), "soldetor_phase22_3b/phase22_3b_selected_sample.ts");
        assertArrayEquals(sample, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void lanLiveProofRefusesEachUnsafeUrl() throws Exception {
        devicePlayer();
        TextView url = player.findViewById(R.id.lanLiveUrlEditText);
        String[][] cases = {
                {"", "Enter the temporary LAN proof URL", "empty_url"},
                {"rtsp://192.168.1.20:8090/phase22/live.ts", "Use the temporary http:// LAN proof URL", "unsupported_scheme"},
                {"http:///phase22/live.ts", "LAN proof URL is missing host", "missing_host"},
                {"http://viewer:secret@192.168.1.20:8090/phase22/live.ts", "URL must not contain credentials", "embedded_credentials_present"},
                {"http://203.0.113.9:8090/phase22/live.ts", "Use a private LAN IP for this proof", "not_private_lan_host"},
                {"http://127.0.0.1:8090/phase22/live.ts", "Use a private LAN IP for this proof", "not_private_lan_host"},
                {"http://172.32.0.9:8090/phase22/live.ts", "Use a private LAN IP for this proof", "not_private_lan_host"},
                {"http://10.0.0.9:9981/phase22/live.ts", "Direct TVHeadend ports are blocked", "tvheadend_port"},
                {"http://172.16.0.9:8090/phase22/stream/channel/1", "TVHeadend URLs are blocked", "forbidden_tvheadend_marker"},
                {"http://192.168.1.20:8090/live/channel.ts", "Use the /phase22/ temporary proof endpoint", "path_not_phase22_test_endpoint"},
        };
        for (String[] c : cases) {
            url.setText(c[0]);
            player.findViewById(R.id.playLanLiveProofButton).performClick();
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(c[0], diagnostics(player).endsWith("lan_live_passthrough_blocked=" + c[2] + "\n"));
        }

        url.setText("http://192.168.1.20:8090/phase22/live.ts");
        player.findViewById(R.id.directDataChannelProofButton).performClick();
        player.findViewById(R.id.playLanLiveProofButton).performClick();
        assertEquals("Stop/Cleanup current stream before LAN live proof", ShadowToast.getTextOfLatestToast());
        assertFalse(diagnostics(player).contains("native_playback_active=true"));
    }

    @Test
    public void lanLiveProofPlaysValidUrlThroughProxyToTheEnd() throws Exception {
        byte[] stream = tsPackets(400);
        AtomicReference<String> requestLine = new AtomicReference<>();
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        Thread serving = new Thread(() -> {
            try (Socket socket = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                requestLine.set(in.readLine());
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    // Request headers are not needed.
                }
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/MP2T\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.write(stream);
                out.flush();
            } catch (Exception ignored) {
                // The test's assertions report what did not arrive.
            }
        });
        serving.setDaemon(true);
        serving.start();
        String oldHost = System.getProperty("http.proxyHost");
        String oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            devicePlayer();
            ((TextView) player.findViewById(R.id.lanLiveUrlEditText)).setText("http://192.168.77.10:8090/phase22/live/test.ts");
            player.findViewById(R.id.playLanLiveProofButton).performClick();
            waitUntil("LAN end", () -> diagnostics(player).contains("vlc_event=EndReached"), 20_000);

            assertEquals("GET http://192.168.77.10:8090/phase22/live/test.ts HTTP/1.1", requestLine.get());
            String log = diagnostics(player);
            assertTrue(log.contains("native_playback_active=true kind=lan_live_passthrough"));
            assertTrue(log.contains("vlc_event=Playing"));
            assertTrue(log.contains("vlc_event=Vout count=1"));
            assertFalse(log.contains("vlc_event=EncounteredError"));
            assertTrue(log.contains("native_playback_active=false reason=vlc_end_reached"));
        } finally {
            if (oldHost == null) System.clearProperty("http.proxyHost"); else System.setProperty("http.proxyHost", oldHost);
            if (oldPort == null) System.clearProperty("http.proxyPort"); else System.setProperty("http.proxyPort", oldPort);
            proxy.close();
        }
    }

    @Test
    public void lanPlayAfterAnEarlierPlayStopsAndDetachesFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File sample = new File(app.getCacheDir(), "earlier.ts");
        Files.write(sample.toPath(), tsPackets(20));
        List<String> states = new ArrayList<>();
        VlcPassThroughPlayer vlc = new VlcPassThroughPlayer(app);
        vlc.initialize(new VLCVideoLayout(app), new VlcPassThroughPlayer.Listener() {
            @Override public void onDiagnostic(String message) { }

            @Override public void onNativePlayerState(String state) { states.add(state); }
        });
        vlc.playSafeApprovedLocalFile(sample);
        vlc.playSafeApprovedUri(Uri.parse("http://192.168.77.10:8090/phase22/live.ts"));
        // Released before the main looper runs, so neither play opens its input.
        vlc.release();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(states.toString(), states.contains("lan_live_play_requested_waiting_for_vlc_events"));
        assertFalse(states.toString(), states.contains("lan_live_play_error"));
    }
}
