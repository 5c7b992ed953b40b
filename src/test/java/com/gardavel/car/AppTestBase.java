package com.gardavel.car;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gardavel.car.api.GardaVelApi;
import com.gardavel.car.player.MusicService;
import com.gardavel.car.ui.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nas.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as Android would join it, against the NAS stand-in on 127.0.0.1: the service is
 * created and handed to bindService, the activities are built through Robolectric, and the
 * MediaPlayer is Robolectric's, driven only through its shadow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String USER = "car";
    protected static final String PASS = "drive2026";

    protected Application app;
    protected NasServer nas;
    protected MusicService service;
    protected ShadowMediaPlayer player;
    /** Every data source the player was given, in order. */
    protected final List<String> sources = new ArrayList<>();

    @Before
    public void startNas() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nas = NasServer.start(new File("stubs/library"), 0, mediaBytesPerSecond());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String src = ReflectionHelpers.getField(ds, "dataSource");
            sources.add(src);
            return mediaInfo(src);
        });
    }

    @After
    public void stopNas() {
        nas.stop();
    }

    /** How fast the stand-in sends media; 0 is as fast as it can. */
    protected int mediaBytesPerSecond() { return 0; }

    /** What the player finds in a source: a 4-second song that prepares at once. */
    protected MediaInfo mediaInfo(String source) { return new MediaInfo(4000, 0); }

    protected String server() { return "127.0.0.1:" + nas.port(); }

    protected void saveLogin() throws Exception {
        GardaVelApi api = GardaVelApi.getInstance();
        api.init(app);
        api.login(app, server(), USER, PASS);
    }

    /** Creates MusicService, hands its binder to bindService, and starts the launcher activity. */
    protected MainActivity startMain() {
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logged in, main screen up with the four songs of the library. */
    protected MainActivity startMainWithSongs() throws Exception {
        saveLogin();
        final MainActivity a = startMain();
        waitFor("song list", () -> rows(a).size() == 4);
        return a;
    }

    /** Taps row pos and waits until the player is playing that row's song. */
    protected void play(MainActivity a, int pos, String title) {
        tapRow(a, pos);
        waitFor("playing " + title, () -> title.equals(text(a, R.id.tv_now_title))
                && !text(a, R.id.tv_now_badge).contains("缓冲中")
                && player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));   // 播放进度每轮走 1 毫秒
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles the browser list shows, read through its adapter. */
    protected static List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.lv_browser);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView title = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_item_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    protected static void tapRow(Activity a, int pos) {
        ListView lv = a.findViewById(R.id.lv_browser);
        lv.performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
