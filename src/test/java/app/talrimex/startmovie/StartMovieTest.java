package app.talrimex.startmovie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a person would: types a stream URL on the launcher, clicks Play, plays it. */
@RunWith(RobolectricTestRunner.class)
public class StartMovieTest {
    HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();

    /** Serves the clip, or for any path holding "m3u8" an HLS playlist that lists it. */
    @Before
    public void serve() throws Exception {
        byte[] clip = Files.readAllBytes(Paths.get("src/test/resources/clip.ts"));
        byte[] playlist = ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nclip.ts\n#EXT-X-ENDLIST\n").getBytes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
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
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper and the player until the player reaches the state, for at most 60 s of its clock. */
    static void waitFor(Player player, int state) throws InterruptedException {
        for (int i = 0; i < 600 && player.getPlaybackState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(state, player.getPlaybackState());
    }

    static Player player(Video_Player activity) {
        return ((PlayerControlView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    @Test
    public void launcherPlaysTypedUrl() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.editText)).setText(url("/movie.ts"));
        ((ViewGroup) main.findViewById(R.id.editText).getParent()).getChildAt(1).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        Video_Player activity = Robolectric.buildActivity(Video_Player.class, intent).setup().get();

        waitFor(player(activity), Player.STATE_READY);
        assertEquals("/movie.ts", requests.get(0));
    }
}
