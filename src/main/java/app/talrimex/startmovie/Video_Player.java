/*
 * An activity that plays one video stream full screen, taken from a URL in the launching intent
 * and drawn on a SurfaceView under an ExoPlayer control overlay. onResume calls initPlayer, which
 * builds the player and chooses an HLS or a progressive source from the URL text; surfaceCreated
 * hands the surface to the player if one has been built. Pausing, stopping, destroying, the back
 * key, a new intent, losing the surface and a denied permission all go through releasePlayer,
 * which tears the player down and always finishes the activity. The overlay is shown or hidden by
 * surface taps, key events and the player's buffering and ready states.
 */
package app.talrimex.startmovie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

public class Video_Player extends Activity implements ExoPlayer.EventListener, VideoListener, SurfaceHolder.Callback, View.OnClickListener

{

    private static final String TAG = "Video_Player";

    private Handler mainHandler;

    private PlayerControlView playback;
    /**
     * Only surface taps flip this flag; key events and player state changes show or hide the
     * overlay without updating it.
     */
    private boolean Is_OnShow=false;

    private  PlayerView simpleExoPlayerView;

    private String url;
    /**
     * Holds "0" or "1"; the lifecycle callbacks and the back key set it to "1" just before they
     * release the player.
     */
    private String isFinished = "0";
    private WebView mywebview;



    private TrackSelector trackSelector;
    private Uri videoUri;
    /**
     * Replaced by a string resource in initPlayer before any data source is built.
     */
    private String userAgent = "Movieshow_Android_Player";
    private SimpleExoPlayer player;
    private View rootView;
    private SurfaceView mSurfaceView;
    private AspectRatioFrameLayout mAspectRatioLayout;
    private ExoPlayer.EventListener exoPlayerEventListener;
    private Boolean isHls = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video__player);

        Hide_Navig_Bar();

        if (isFinished.equals("1")) {
            releasePlayer();

        }

        //Surface view
        mSurfaceView = findViewById(R.id.surface_view);
        // Registering the activity as callback is what lets surfaceCreated and surfaceDestroyed
        // attach the surface to the player or release it.
        mSurfaceView.getHolder().addCallback(this);

        mAspectRatioLayout = findViewById(R.id.aspect_ratio_layout);


        mainHandler = new Handler();

        playback = findViewById(R.id.player_view);
        playback.requestFocus();


        // The tap listener goes on the SurfaceView, not on the control view, so taps on the video
        // toggle the overlay.
        setSurfaceClickListener();

        playback.show();

    }

    /**
     * The URL extra must be present: a null url makes url.contains throw a NullPointerException
     * before any player exists.
     */
    public void initPlayer() {


        userAgent = getResources().getString(R.string.user);


        url = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE);
         // The URL decides the source type. One containing ".m3u8" gets "&type=.m3u8" appended and
         // goes to HlsMediaSource. One containing "mpegts" gets "&type=.ts" and goes to
         // ProgressiveMediaSource, as does any other URL.
         if (url.contains(".m3u8")) {
            url = url + "&type=.m3u8";
            isHls = true;
        } else if (url.contains("mpegts")) {
            url = url + "&type=.ts";
            isHls = false;
        }else
         {isHls=false;
        }


        videoUri = Uri.parse(url);


        // An adaptive selection lets the track selector switch between variants as the measured
        // bandwidth changes.
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();


        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
        // Registers the activity for state changes and errors, and the next line registers it for
        // video size changes, which drive the aspect ratio.
        player.addListener(this);
        player.addVideoListener(this);


        playback.setPlayer(player);


        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Util.getUserAgent adds app and library version details to the given name; the bandwidth
        // meter is passed as transfer listener, so these downloads feed its estimate.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, userAgent), bandwidthMeter);


        // Only the progressive branch uses these extractors; HLS parses its own segments.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();


        // isHls is set on every path above, so this branch always matches the type chosen for this
        // URL.
        if (!isHls) {
            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(videoUri);
            player.prepare(videoSource);
            // Playback starts as soon as enough data is buffered, with no user action.
            player.setPlayWhenReady(true);

        } else {

            MediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
            player.prepare(videoSource);
            player.setPlayWhenReady(true);

        }


    }


    private void Hide_Navig_Bar() {


        // Before API 16 only the window fullscreen flag exists; from API 16 system UI flags also
        // hide the navigation bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {


            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar

                    View.SYSTEM_UI_FLAG_FULLSCREEN;


            // Android clears the hide-navigation flag on the next user touch, which is why tap and
            // click handlers call this method again.
            decorView.setSystemUiVisibility(uiOptions);


        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // The old player is released before the new intent is stored, so getIntent returns the new
        // intent afterwards.
        releasePlayer();
        setIntent(intent);
    }


    /**
     * Order matters here. The surface is detached, which waits until the renderers let go of it,
     * before the listener is removed and the player is released, and this method also always
     * finishes the activity.
     */
    public void releasePlayer() {


        player.setVideoSurfaceHolder(null);
        player.removeListener(this);
        mainHandler.removeMessages(0);

        player.stop();
        player.setPlayWhenReady(false);
        player.release();

        videoUri = null;

        trackSelector = null;


        Video_Player.this.finish();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a new player from the current intent's URL.
        initPlayer();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag is "1" at the check below, so that branch runs every time, calling release and
        // finish again after releasePlayer.
        isFinished = "1";
        releasePlayer();


        if (isFinished.equals("1")) {
            player.release();
            finish();

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isFinished = "1";
        releasePlayer();


        if (isFinished.equals("1")) {
            player.release();
            finish();

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        isFinished = "1";
        releasePlayer();


        if (isFinished.equals("1")) {
            player.release();
            finish();

        }

    }


    public void setSurfaceClickListener() {


        mSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (Is_OnShow) {

                    playback.hide();
                    Is_OnShow=false;


                } else {

                    playback.show();
                    // Showing the controls follows a touch, which brings the navigation bar back,
                    // so the bars are hidden again.
                    Hide_Navig_Bar();

                    Is_OnShow=true;

                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as on a cancelled request, or a first permission that is denied
        // closes the player; later entries are not checked.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            releasePlayer();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event, down or up, makes the overlay visible.
        playback.show();
        // The activity's own handling, including onKeyDown, runs first; the control view gets the
        // event as a media key only if that returns false.
        return super.dispatchKeyEvent(event) || playback.dispatchMediaKeyEvent(event);
    }

    /**
     * A position in milliseconds narrowed from long to int, which holds at most 2147483647 ms,
     * about 24.8 days.
     */
    int timeseek;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key press enables the seek bar and makes it focusable so D-pad focus can reach it.
        playback.findViewById(R.id.exo_progress).setEnabled(true);

        playback.findViewById(R.id.exo_progress).setFocusable(true);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {

                // Returning true stops the default back handling from running again after
                // releasePlayer has already finished the activity.
                case KeyEvent.KEYCODE_BACK:

                    isFinished = "1";
                    releasePlayer();

                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // A position of 12000 ms gives a seek to 17000 ms; returning true keeps the
                    // default D-pad handling from also moving focus.
                    timeseek= (int) player.getCurrentPosition();
                    timeseek=timeseek+5000;

                    player.seekTo(timeseek);
                    playback.findViewById(R.id.exo_progress).setFocusable(true);

                    return true;


                case KeyEvent.KEYCODE_DPAD_LEFT:
                    playback.findViewById(R.id.exo_progress).setFocusable(true);
                    timeseek= (int) player.getCurrentPosition();
                    // A position of 3000 gives -2000, and seekTo gets 0 instead.
                    timeseek=Math.max(0, timeseek-5000);

                    player.seekTo(timeseek);

                    return true;
            }
        }

        // Keys other than back and left or right D-pad keep their default behaviour.
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The overlay hides once data is ready and shows while buffering; idle and ended states
        // leave it as it is.
        if (playbackState == ExoPlayer.STATE_READY) {
            playback.hide();

        }
        if (playbackState == ExoPlayer.STATE_BUFFERING) {
            playback.show();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // An error leaves the player idle: prepare it again with the same source and go on playing.
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The null check covers a surface created while no player has been built yet.
        if (player != null) {
            player.setVideoSurfaceHolder(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (player != null) {



            // Losing the surface ends playback and closes the activity, since releasePlayer
            // finishes it.
            releasePlayer();

        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Width times pixel ratio over height gives the display ratio, e.g. 1440 x 1080 with pixel
        // ratio 1.333 gives about 1.778, the same as 1920 x 1080 with square pixels.
        mAspectRatioLayout.setAspectRatio(width * pixelWidthHeightRatio / height);
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onClick(View v) {
        // Shows a long toast with fixed text, then the controls, and hides the system bars again
        // after the touch.
        playback.findViewById(R.id.exo_progress).setFocusable(true);
        playback.findViewById(R.id.exo_progress).setEnabled(true);
        Toast.makeText(this, "4444", Toast.LENGTH_LONG).show();
        playback.show();
        Hide_Navig_Bar();
    }
}
