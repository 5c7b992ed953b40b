/*
 * Serves media from the NAS at 200,000 bytes per second, so a song is still downloading while it
 * plays, and makes the shadow player fail on chosen sources. The first test follows one song
 * through a failed original stream, a retry and a transcoded fallback, and then a second song that
 * fails every time and is skipped. The other tests use LocalStreamProxy and StreamCache directly,
 * with only the service created: whole and ranged responses, serving before the length is known,
 * 404 and 503 replies, and a download cut off midway.
 */
package com.gardavel.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.gardavel.car.player.LocalStreamProxy;
import com.gardavel.car.player.MusicService;
import com.gardavel.car.player.StreamCache;
import com.gardavel.car.ui.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** The stand-in sends media at 200 KB/s here, so a song is still downloading while it plays. */
public class StreamingTest extends AppTestBase {

    @Override protected int mediaBytesPerSecond() { return 200_000; }

    /** The player can't decode 夜路's original stream, nor 潮汐 at all. */
    @Override protected MediaInfo mediaInfo(String source) {
        // The source is a proxy URL or a file path, and getName keeps its last segment, which
        // starts with the track id.
        String name = new File(source).getName();
        MediaInfo info = super.mediaInfo(source);
        // t1 fails unless its source ends in .mp3, while t3 fails whatever its source; the error
        // fires 1 ms into playback.
        if ((name.startsWith("t1") && !name.endsWith(".mp3")) || name.startsWith("t3")) {
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1010);
        }
        return info;
    }

    @Test
    public void undecodableOriginalIsRetriedOnceThenPlayedTranscoded() throws Exception {
        MainActivity a = startMainWithSongs();
        // A plain tap is used because play would wait for the original stream, which never plays.
        tapRow(a, 0);
        waitFor("transcoded", () -> text(a, R.id.tv_now_badge).equals("FLAC 44.1kHz 16bit · 转码")
                && player.getState() == ShadowMediaPlayer.State.STARTED);
        String proxied = LocalStreamProxy.getInstance().proxyUrl("t1", 0);
        // The proxied original is tried twice, once plus one retry, and the third source is the
        // .mp3; a size of three means nothing else was tried.
        assertEquals(Arrays.asList(proxied, proxied), sources.subList(0, 2));
        assertTrue(sources.get(2), sources.get(2).endsWith(".mp3"));
        assertEquals(3, sources.size());

        // 本地文件也解码失败：提示并自动下一首
        tapRow(a, 2);
        // String.valueOf turns "no toast yet" into "null" instead of throwing.
        waitFor("error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("解码失败"));
        // Advancing the looper clock by 1.6 s lets any skip scheduled within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor("next song", () -> text(a, R.id.tv_now_title).equals("灯塔"));
    }

    @Test
    public void proxyServesTheSongWhileItDownloadsWithRange() throws Exception {
        saveLogin();
        // Only create() is called; proxy tests need no activity and no binding.
        Robolectric.buildService(MusicService.class).create();
        byte[] file = Files.readAllBytes(new File("stubs/library/t1.flac").toPath());
        String url = LocalStreamProxy.getInstance().proxyUrl("t1", 0);

        HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, whole.getResponseCode());
        assertEquals(file.length, whole.getContentLengthLong());
        assertArrayEquals(file, whole.getInputStream().readAllBytes());

        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        // Bytes 1000 to 1999 inclusive are 1000 bytes, which is exactly copyOfRange(file, 1000,
        // 2000).
        part.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/" + file.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 1000, 2000), part.getInputStream().readAllBytes());

        // 从 0 开始的范围按整首 200 回应，正文与 Content-Length 一致
        HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
        head.setRequestProperty("Range", "bytes=0-999");
        assertEquals(200, head.getResponseCode());
        // The body is the whole file, not only the first 1000 bytes asked for.
        assertArrayEquals(file, head.getInputStream().readAllBytes());
    }

    @Test
    public void proxyServesFromTheStartWhileTheLengthIsUnknown() throws Exception {
        saveLogin();
        Robolectric.buildService(MusicService.class).create();
        byte[] file = Files.readAllBytes(new File("stubs/library/t1.flac").toPath());
        StreamCache.Entry entry = StreamCache.getInstance().start("t1", 0);
        // 256 KiB must be cached within 10 s before the length is faked away.
        assertTrue(StreamCache.getInstance().awaitReady(entry, 256 * 1024, 10_000));   // 前置缓冲
        entry.total = -1;   // 如同转码流：下载完之前长度未知

        // 已超过前置缓冲便回应，不等下载完成（那时长度已知，回的会是 206）
        HttpURLConnection c = (HttpURLConnection) new URL(LocalStreamProxy.getInstance().proxyUrl("t1", 0)).openConnection();
        c.setRequestProperty("Range", "bytes=1000-");
        assertEquals(200, c.getResponseCode());
        // Even though byte 1000 onward was asked for, the answer is 200 with the whole file from
        // byte 0.
        assertArrayEquals(file, c.getInputStream().readAllBytes());
    }

    @Test
    public void proxyAnswers404And503WhenItCannotServe() throws Exception {
        Robolectric.buildService(MusicService.class).create();
        LocalStreamProxy proxy = LocalStreamProxy.getInstance();
        assertEquals(404, status(proxy.proxyUrl("t1", 0)));   // 未登录，缓存无法下载
        saveLogin();
        // Changing the /o/ path segment to /x/ gives a path the proxy does not serve.
        assertEquals(404, status(proxy.proxyUrl("t1", 0).replace("/o/", "/x/")));
        // An unknown song id, once logged in, gets 503 rather than 404.
        assertEquals(503, status(proxy.proxyUrl("no-such-song", 0)));
    }

    @Test
    public void downloadCutShortIsFailedNotKeptAsComplete() throws Exception {
        saveLogin();
        Robolectric.buildService(MusicService.class).create();
        StreamCache cache = StreamCache.getInstance();
        StreamCache.Entry entry = cache.start("t1", 0);
        // The transfer rate keeps the download running after 100,000 bytes, so the stop cuts it
        // off midway.
        assertTrue(cache.awaitReady(entry, 100_000, 10_000));
        nas.stop();   // NAS 中途断开
        waitFor("download end", () -> entry.failed || entry.done);
        assertTrue(entry.failed);
        // The ready file must not exist, so a partial download is never taken for a complete one.
        assertFalse(entry.readyFile.exists());
    }

    private static int status(String url) throws Exception {
        // getResponseCode returns 404 and 503 as numbers instead of throwing, unlike reading the
        // body.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}
