/*
 * Drives the app end to end under Robolectric: a local HTTP server serves a test clip or a
 * one-entry HLS playlist, a URL is typed on the launcher, its Play button is clicked, and the
 * player activity is built from the resulting intent. Each test then polls the player with
 * until(), which advances the main looper's clock while giving background loading threads real
 * time. The server logs every request path and can be switched to failing, so tests can check
 * which URLs the player fetches and how it recovers. Other tests drive keys, taps, lifecycle calls
 * and surface callbacks directly and check visibility, position and release.
 */
package app.talrimex.startmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the app as a person would: a URL typed on the launcher, Play clicked, then the player screen. */
@RunWith(RobolectricTestRunner.class)
public class StartMovieTest {
    HttpServer server;
    /**
     * The server's handler thread appends here while the test thread reads, hence a concurrent
     * list; down is volatile for the same reason.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile boolean down;

    /** Serves a 10 s clip, or for any path holding "m3u8" an HLS playlist that lists it; while down, 503. */
    @Before
    public void serve() throws Exception {
        byte[] clip = Files.readAllBytes(Paths.get("src/test/resources/clip.ts"));
        // The playlist names one 10 s segment by a relative name, so the player resolves it
        // against the playlist URL and fetches /clip.ts from the same server.
        byte[] playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nclip.ts\n#EXT-X-ENDLIST\n".getBytes();
        // Port 0 lets the system pick a free port; start() reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // Every path is recorded before the down check, so failed requests are logged too.
            requests.add(uri);
            if (down) {
                // A length of -1 sends the 503 with no body.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            // The check covers the whole URI, query included, so "/live.m3u8?id=1" gets the
            // playlist and "/mpegts?id=2" gets the clip.
            byte[] body = uri.contains("m3u8") ? playlist : clip;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Zero means the server closes at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Types the URL on the launcher, clicks Play and builds the player screen that it starts. */
    ActivityController<Video_Player> start(String path) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText editText = main.findViewById(R.id.editText);
        // A null path leaves the field empty rather than sending a bare server address.
        editText.setText(path == null ? "" : "http://127.0.0.1:" + server.getAddress().getPort() + path);
        ((ViewGroup) editText.getParent()).getChildAt(1).performClick();
        // The intent MainActivity started carries the typed URL as its extra; setup() then
        // creates, starts and resumes the player screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Video_Player.class, intent).setup();
    }

    static PlayerControlView controls(Video_Player activity) {
        return activity.findViewById(R.id.player_view);
    }

    /** Runs the main looper and the player until the condition holds, for at most 60 s of its clock. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 600 steps of 100 ms give 60 s of looper time; the 10 ms real sleep lets the player's
        // loading threads progress. On timeout this returns quietly and callers assert afterwards.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static Player waitFor(Video_Player activity, int state) throws InterruptedException {
        Player player = controls(activity).getPlayer();
        until(() -> player.getPlaybackState() == state);
        // Asserting after polling turns a timeout into a test failure.
        assertEquals(state, player.getPlaybackState());
        return player;
    }

    static boolean key(Video_Player activity, int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void launcherPlaysTypedUrl() throws Exception {
        waitFor(start("/movie.ts").get(), Player.STATE_READY);
        // A path ending in .ts is expected to be fetched exactly as typed, with nothing appended.
        assertEquals("/movie.ts", requests.get(0));
    }

    @Test
    public void urlChoosesSource() throws Exception {
        waitFor(start("/live.m3u8?id=1").get(), Player.STATE_READY);
        // Exactly two requests are expected: the playlist with "&type=.m3u8" appended, then the
        // segment it lists.
        assertEquals(List.of("/live.m3u8?id=1&type=.m3u8", "/clip.ts"), requests);

        requests.clear();
        waitFor(start("/mpegts?id=2").get(), Player.STATE_READY);
        // A path with no known extension is expected to get "&type=.ts" appended.
        assertEquals("/mpegts?id=2&type=.ts", requests.get(0));
    }

    @Test
    public void playerIsPreparedAgainAfterNetworkError() throws Exception {
        // The server fails from the first request, so the player's initial load must end in an
        // error.
        down = true;
        Video_Player activity = start("/movie.ts").get();
        List<ExoPlaybackException> errors = new CopyOnWriteArrayList<>();
        controls(activity).getPlayer().addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                errors.add(error);
            }
        });
        until(() -> !errors.isEmpty());
        assertFalse(errors.isEmpty());
        // Reaching READY on the same activity after the server recovers shows the player was
        // prepared again without any user action.
        down = false;
        waitFor(activity, Player.STATE_READY);
    }

    @Test
    public void controlsFollowStateTapsAndClicks() throws Exception {
        Video_Player activity = start("/movie.ts").get();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Both flags must be set on the decor view; other bits of the visibility are masked off.
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        waitFor(activity, Player.STATE_READY);
        assertFalse(controls(activity).isVisible());

        View surface = activity.findViewById(R.id.surface_view);
        // Successive taps on the surface toggle the controls on and off.
        surface.performClick();
        assertTrue(controls(activity).isVisible());
        surface.performClick();
        assertFalse(controls(activity).isVisible());

        controls(activity).performClick();
        assertTrue(controls(activity).isVisible());
        // The click on the controls view must also raise a toast with exactly this text.
        assertEquals("4444", ShadowToast.getTextOfLatestToast());
        View progress = activity.findViewById(R.id.exo_progress);
        assertTrue(progress.isEnabled() && progress.isFocusable());
    }

    @Test
    public void keysSeekShowControlsAndClose() throws Exception {
        Video_Player activity = start("/movie.ts").get();
        Player player = waitFor(activity, Player.STATE_READY);
        player.setPlayWhenReady(false); // paused, so that the position stands still between the keys
        long position = player.getCurrentPosition();
        // A start below 5000 makes the second left key hit the clamp: for 1200, right gives 6200,
        // left gives 1200, and left again gives 0 instead of -3800.
        assertTrue(position < 5000 && !controls(activity).isVisible());

        assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(position + 5000, player.getCurrentPosition());
        assertTrue(controls(activity).isVisible());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(position, player.getCurrentPosition());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, player.getCurrentPosition());

        // Back must be consumed, finish the activity and release the player back to IDLE.
        assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void closingReleasesAndFinishes() throws Exception {
        // Each way uses a fresh activity: lifecycle pause, surface loss, a denied permission for
        // request code 1, and a new intent; each must finish and leave the player IDLE.
        for (int way = 0; way < 4; way++) {
            ActivityController<Video_Player> controller = start("/movie.ts");
            Video_Player activity = controller.get();
            Player player = controls(activity).getPlayer();
            if (way == 0) {
                controller.pause();
            } else if (way == 1) {
                activity.surfaceDestroyed(null);
            } else if (way == 2) {
                activity.onRequestPermissionsResult(1, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
            } else {
                activity.onNewIntent(new Intent());
            }
            assertTrue(activity.isFinishing());
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        }
    }

    @Test
    public void surfaceAndVideoSizeReachTheView() {
        Video_Player activity = start("/movie.ts").get();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        activity.surfaceCreated(surface.getHolder());
        // Two callbacks are expected on the holder once the surface is created.
        assertEquals(2, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());

        activity.onVideoSizeChanged(1280, 720, 0, 1f);
        View frame = activity.findViewById(R.id.aspect_ratio_layout);
        frame.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        // A 1280x720 video with pixel ratio 1 is 16:9, so a 1600-wide frame should measure 1600 *
        // 720 / 1280 = 900 high.
        assertEquals(900, frame.getMeasuredHeight());
    }
}
