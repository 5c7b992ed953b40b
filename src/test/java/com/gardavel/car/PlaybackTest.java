/*
 * Plays songs through MainActivity and a bound MusicService, with Robolectric's MediaPlayer
 * standing in for the real one and being driven through its shadow: the now-playing panel,
 * transport buttons, seeking, play modes, lyrics, favouriting, the lossless switch, media keys and
 * the unplug broadcast, the foreground notification and metadata broadcast, cover images and the
 * log file. The field player is the shadow of the last MediaPlayer created, so its state checks
 * follow whichever player the service is using at the moment. System broadcasts go through
 * deliver, which hands the service command a receiver starts to MusicService by hand.
 */
package com.gardavel.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.gardavel.car.player.LocalStreamProxy;
import com.gardavel.car.ui.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppTestBase {

    @Test
    public void tappedSongAndPlayAllPlayWithNowPlayingPanel() throws Exception {
        MainActivity a = startMainWithSongs();
        play(a, 1, "霓虹");
        assertEquals("林间 / 阿远 · 城市夜归", text(a, R.id.tv_now_artist));
        assertEquals("MP3 44.1kHz · 原流", text(a, R.id.tv_now_badge));
        assertEquals("⏸ 暂停", text(a, R.id.btn_play_pause));
        // Tapping one row queues all four songs of the list, not only the tapped one.
        assertEquals(4, service.getQueue().size());

        // Play-all followed by tapping row 0 must leave the queue positioned on index 0.
        click(a, R.id.btn_play_all);
        play(a, 0, "夜路");
        assertEquals(0, service.getCurrentIndex());
    }

    @Test
    public void transportButtonsControlThePlayer() throws Exception {
        MainActivity a = startMainWithSongs();
        play(a, 1, "霓虹");
        // Pause takes effect within the click's idle, and the button label flips to the play form.
        click(a, R.id.btn_play_pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals("▶ 播放", text(a, R.id.btn_play_pause));
        click(a, R.id.btn_play_pause);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        SeekBar sb = a.findViewById(R.id.sb_progress);
        // The bar counts seconds: progress 3 becomes a seek to 3000 ms once tracking stops.
        sb.setProgress(3);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(sb).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(sb);
        seek.onStopTrackingTouch(sb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, player.getCurrentPositionRaw());

        // Next from row 1 moves to row 2, and previous returns to row 1.
        click(a, R.id.btn_next);
        waitFor("next", () -> text(a, R.id.tv_now_title).equals("潮汐"));
        click(a, R.id.btn_prev);
        waitFor("previous", () -> text(a, R.id.tv_now_title).equals("霓虹"));

        // Each press moves to the next of three modes, and the third press lands back on list
        // loop.
        click(a, R.id.btn_mode);
        assertEquals("单曲循环", text(a, R.id.btn_mode));
        click(a, R.id.btn_mode);
        assertEquals("随机播放", text(a, R.id.btn_mode));
        click(a, R.id.btn_mode);
        assertEquals("列表循环", text(a, R.id.btn_mode));
    }

    @Test
    public void lyricsShowForTheSongThatHasThem() throws Exception {
        MainActivity a = startMainWithSongs();
        play(a, 1, "霓虹");
        ListView lyrics = a.findViewById(R.id.lv_lyrics);
        // 霓虹 has four lyric lines; the wait is needed because they arrive after playback has
        // started.
        waitFor("lyrics", () -> lyrics.getAdapter().getCount() == 4);
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_lyrics).getVisibility());

        play(a, 2, "潮汐");
        // 潮汐 has no lyrics, so the list empties and the no-lyrics text shows.
        assertEquals(0, lyrics.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_lyrics).getVisibility());
    }

    @Test
    public void nowPlayingSongCanBeFavourited() throws Exception {
        MainActivity a = startMainWithSongs();
        play(a, 0, "夜路");
        assertEquals("♡ 收藏", text(a, R.id.btn_now_fav));
        click(a, R.id.btn_now_fav);
        waitFor("favourited", () -> text(a, R.id.btn_now_fav).equals("♥ 已收藏"));
        click(a, R.id.btn_tab_fav);
        // The count goes from the library's one favourite to two, with 夜路 added.
        waitFor("favourites", () -> text(a, R.id.tv_list_title).equals("我的收藏 (2)"));
    }

    @Test
    public void losslessSwitchPlaysFlacTranscoded() throws Exception {
        MainActivity a = startMainWithSongs();
        assertEquals("无损:原流直连", text(a, R.id.btn_transcode_mode));
        play(a, 3, "灯塔");
        // With the default direct mode, 灯塔 plays its original stream.
        assertTrue(text(a, R.id.tv_now_badge).endsWith("· 原流"));

        click(a, R.id.btn_transcode_mode);
        assertEquals("无损:自动转码", text(a, R.id.btn_transcode_mode));
        play(a, 0, "夜路");
        // After the switch, the FLAC song 夜路 is played transcoded.
        assertEquals("FLAC 44.1kHz 16bit · 转码", text(a, R.id.tv_now_badge));

        // Asked with 1 as the second argument, the proxy answers as audio/mpeg; the masks check
        // the first byte is all ones and the top three bits of the second are set.
        HttpURLConnection c = (HttpURLConnection) new URL(LocalStreamProxy.getInstance().proxyUrl("t1", 1)).openConnection();
        assertEquals("audio/mpeg", c.getContentType());
        byte[] head = c.getInputStream().readNBytes(2);
        assertEquals(0xFF, head[0] & 0xFF);   // MP3 帧同步
        assertEquals(0xE0, head[1] & 0xE0);
    }

    @Test
    public void mediaKeysAndUnplugReachTheService() throws Exception {
        MainActivity a = startMainWithSongs();
        play(a, 1, "霓虹");
        // Clearing earlier service starts lets deliver pick up only the command the receiver
        // starts.
        shadowOf(app).clearStartedServices();

        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        pressKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("next", () -> text(a, R.id.tv_now_title).equals("潮汐"));

        // The next song's new player must reach STARTED first; otherwise the pause from the unplug
        // broadcast could not be seen.
        waitFor("playing", () -> player.getState() == ShadowMediaPlayer.State.STARTED);
        deliver(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    }

    private void pressKey(int keyCode) {
        // Only a key-down event is sent with the media-button broadcast.
        deliver(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /** Broadcasts as the system would, then runs the command the receiver started. */
    private void deliver(Intent broadcast) {
        // Idling runs the receiver; Robolectric then only records the service command it starts,
        // so it is passed to onStartCommand here and idled again so its effects land.
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull("receiver started no service command", command);
        service.onStartCommand(command, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foregroundNotificationAndRemoteMetadataFollowTheSong() throws Exception {
        MainActivity a = startMainWithSongs();
        play(a, 1, "霓虹");
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("霓虹", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification joins artist and album with " - ", whereas the panel uses " · ".
        assertEquals("林间 / 阿远 - 城市夜归", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        Intent meta = null;
        // The loop keeps the last metachanged broadcast, which belongs to the current song.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.metachanged".equals(i.getAction())) meta = i;
        }
        assertNotNull(meta);
        assertEquals("霓虹", meta.getStringExtra("track"));
        assertEquals("城市夜归", meta.getStringExtra("album"));
    }

    @Test
    public void coversFillRowsAndNowPlayingWithLauncherIconAsFallback() throws Exception {
        MainActivity a = startMainWithSongs();
        ListView lv = a.findViewById(R.id.lv_browser);
        // Both rows are fresh views from the adapter: row 0's cover is loaded asynchronously, and
        // row 2, which has none, gets the launcher icon straight away.
        ImageView withCover = lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_item_cover);
        ImageView without = lv.getAdapter().getView(2, null, lv).findViewById(R.id.iv_item_cover);
        waitFor("row cover", () -> isStandInCover(withCover.getDrawable()));
        assertEquals(R.drawable.ic_launcher, shadowOf(without.getDrawable()).getCreatedFromResId());

        play(a, 1, "霓虹");
        ImageView now = a.findViewById(R.id.iv_now_cover);
        waitFor("now-playing cover", () -> isStandInCover(now.getDrawable()));
    }

    private static boolean isStandInCover(Drawable d) {
        // A cover from the library is recognised only by being a bitmap 64 pixels wide.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    @Test
    public void playerAndProxyEventsGoToTheLogFile() throws Exception {
        MainActivity a = startMainWithSongs();
        play(a, 1, "霓虹");
        // Reading t2 to the end through the proxy makes the proxy write its response line to the
        // log.
        try (InputStream in = new URL(LocalStreamProxy.getInstance().proxyUrl("t2", 0)).openStream()) {
            in.readAllBytes();
        }
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "car.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("[player] play kind=0"));
        assertTrue(log, log.contains("[player] onPrepared"));
        // The whole log is the failure message, so a mismatch shows what was written instead.
        assertTrue(log, log.contains("[proxy] resp total=32599"));
    }
}
