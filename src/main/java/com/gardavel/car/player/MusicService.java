/*
 * Runs music playback as a bound, sticky Android service that keeps a track queue with a current
 * index, picks an original or transcoded stream variant per track, fills the shared stream cache,
 * and then plays from a direct URL, a complete cached file or the local proxy. Control enters
 * through the binder's public methods or start-command actions and reaches playCurrentTrack on the
 * calling thread. A daemon prepare thread then does the blocking cache waits, and the MediaPlayer
 * is touched only from work posted back through mainHandler. Each start bumps playSeq, and every
 * background step compares its captured copy so that late work from an older start drops out.
 * MediaPlayer callbacks then drive state, retries and auto-advance, while a 500 ms ticker pushes
 * progress to all listeners.
 */
package com.gardavel.car.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.gardavel.car.R;
import com.gardavel.car.api.GardaVelApi;
import com.gardavel.car.model.LyricLine;
import com.gardavel.car.model.Track;
import com.gardavel.car.ui.MainActivity;
import com.gardavel.car.util.ImageLoader;
import com.gardavel.car.util.LogFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 播放核心：播放队列、边下边播缓存、前台通知与车机媒体按键/RemoteControlClient。
 */
public class MusicService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
                   AudioManager.OnAudioFocusChangeListener {

    /**
     * Actions handled by onStartCommand; an intent with any other action, or none, is ignored.
     */
    public static final String ACTION_PREV   = "com.gardavel.car.ACTION_PREV";
    public static final String ACTION_NEXT   = "com.gardavel.car.ACTION_NEXT";
    public static final String ACTION_PLAY   = "com.gardavel.car.ACTION_PLAY";
    public static final String ACTION_PAUSE  = "com.gardavel.car.ACTION_PAUSE";
    public static final String ACTION_TOGGLE = "com.gardavel.car.ACTION_TOGGLE";

    /**
     * cyclePlayMode steps through these values with modulo 3, so adding a mode means changing that
     * modulus as well.
     */
    public static final int MODE_LIST_LOOP  = 0;
    public static final int MODE_SINGLE_LOOP = 1;
    public static final int MODE_SHUFFLE = 2;

    private static final String TAG = "FnCarPlayer";

    /**
     * Local binder only: clients call getService() and then invoke the public methods directly on
     * this instance.
     */
    private final IBinder binder = new MusicBinder();
    /**
     * Created by initMediaPlayer and nulled in onDestroy; worker threads never call it directly
     * and post to mainHandler instead.
     */
    private MediaPlayer mediaPlayer;

    private AudioManager audioManager;
    private RemoteControlClient remoteControlClient;
    private ComponentName mediaButtonReceiverComponent;

    /**
     * currentIndex points into this list, and -1 means nothing is selected; getQueue hands out the
     * live list, so outside edits change what playNext sees.
     */
    private final List<Track> queue = new ArrayList<>();
    private int currentIndex = -1;
    private int playMode = MODE_LIST_LOOP;

    /**
     * Volatile because the watchdog thread reads isPrepared while the main thread writes it.
     */
    private volatile boolean isPrepared = false;
    private volatile boolean isBuffering = false;
    /**
     * playingLocalFile and currentKind describe the source actually handed to MediaPlayer; onError
     * uses them to choose between retry, transcode and skip. Kind 0 is the original stream and 1
     * is transcoded, matching the badges set at start.
     */
    private boolean playingLocalFile = false;
    private int currentKind = 0;
    /**
     * Incremented on every start; threads and posted runnables capture it and abort once it no
     * longer matches. Volatile because the prepare and watchdog threads poll it.
     */
    private volatile int playSeq = 0;
    /**
     * Set by the one same-kind retry in onError and cleared by every other non-forced start.
     */
    private boolean retriedOriginal = false;
    // 连续切歌事件去重
    private String lastPlayGuid = null;
    /**
     * Together with lastPlayGuid, forms the 3-second window that playCurrentTrack uses to drop
     * repeated starts of one track.
     */
    private long lastPlayStart = 0;

    /**
     * Last badge sent with onTrackChanged, kept so addListener can replay it to a listener that
     * joins later.
     */
    private String currentStreamBadge = "直连";
    /**
     * Replaced by a fresh empty list at each start, and filled only if the lyric fetch finishes
     * while the same track is still current.
     */
    private List<LyricLine> currentLyrics = new ArrayList<>();

    private final List<PlayerListener> listeners = new ArrayList<>();
    /**
     * Main-looper handler through which every worker-thread result is delivered; it also drives
     * progressRunnable.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    public interface PlayerListener {
        void onTrackChanged(Track track, String badge);
        void onPlayStateChanged(boolean playing, boolean buffering);
        void onProgressChanged(int seconds, int totalSeconds, int progressMs);
        void onError(String message);
        void onLyricsLoaded(List<LyricLine> lines);
    }

    public class MusicBinder extends Binder {
        public MusicService getService() { return MusicService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /**
     * Singletons are initialised before any playback can be requested, with the API first. The
     * progress ticker starts here and keeps running until onDestroy, even when nothing is playing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogFile.init(this);
        GardaVelApi.getInstance().init(this);  // 必须早于任何 API 调用
        LocalStreamProxy.getInstance().init(this);
        StreamCache.getInstance().init(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        initMediaPlayer();
        setupRemoteControlClient();
        mainHandler.post(progressRunnable);
    }

    /**
     * Releases any previous player before building a new one. It uses the music stream and a
     * partial wake lock so playback keeps the CPU awake, and routes all four MediaPlayer callbacks
     * to this service.
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) try { mediaPlayer.release(); } catch (Exception e) {}
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    /**
     * Every 500 ms while prepared, reports whole seconds plus raw milliseconds. The total falls
     * back to the track's duration field when the player reports none, so dur -1 with t.duration
     * 245 gives 245. Exceptions are swallowed so that rescheduling always happens.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            try {
                if (mediaPlayer != null && isPrepared) {
                    int cur = mediaPlayer.getCurrentPosition();
                    int dur = mediaPlayer.getDuration();
                    Track t = getCurrentTrack();
                    int totalSec = dur > 0 ? dur / 1000 : (t != null ? t.duration : 0);
                    notifyProgress(cur / 1000, totalSec, cur);
                }
            } catch (Exception e) {}
            mainHandler.postDelayed(this, 500);
        }
    };

    /**
     * Skips duplicate registration and immediately replays the current track, play state and
     * lyrics to the new listener, so a late-binding screen is in sync without waiting for the next
     * change.
     */
    public void addListener(PlayerListener l) {
        if (!listeners.contains(l)) listeners.add(l);
        Track t = getCurrentTrack();
        if (t != null) notifyListener(l, t);
    }

    public void removeListener(PlayerListener l) { listeners.remove(l); }

    /**
     * Sends the track with the current badge, the play state and the lyrics to one listener.
     */
    private void notifyListener(PlayerListener l, Track t) {
        l.onTrackChanged(t, currentStreamBadge);
        l.onPlayStateChanged(isPlaying(), isBuffering);
        l.onLyricsLoaded(currentLyrics);
    }

    private void notifyError(String m) { for (PlayerListener l : listeners) l.onError(m); }
    private void notifyLyricsLoaded(List<LyricLine> ls) { for (PlayerListener l : listeners) l.onLyricsLoaded(ls); }

    /**
     * isPlaying is sampled once so all listeners receive the same value.
     */
    private void notifyPlayState() {
        final boolean p = isPlaying();
        for (PlayerListener l : listeners) l.onPlayStateChanged(p, isBuffering);
    }

    /**
     * Stores the badge before the fan-out so later addListener calls replay the newest one.
     */
    private void notifyTrackChanged(Track t, String b) {
        currentStreamBadge = b;
        for (PlayerListener l : listeners) l.onTrackChanged(t, b);
    }

    private void notifyProgress(int s, int tot, int ms) {
        for (PlayerListener l : listeners) l.onProgressChanged(s, tot, ms);
    }

    /**
     * Fetches on a daemon thread and applies the result on the main thread only when the current
     * track's guid still equals the requested one, so lyrics for a skipped track are discarded.
     */
    private void loadLyricsAsync(final String guid) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                final List<LyricLine> lines = GardaVelApi.getInstance().getLyrics(guid);
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        Track c = getCurrentTrack();
                        if (c != null && guid.equals(c.guid)) {
                            currentLyrics = lines;
                            notifyLyricsLoaded(lines);
                        }
                    }
                });
            }
        }, "FnCarLyric");
        t.setDaemon(true); t.start();
    }

    /**
     * The size passed is 400; when the bitmap arrives, the same guid check as for lyrics keeps
     * artwork for a skipped track off the remote metadata.
     */
    private void loadCoverAsync(final Track track) {
        ImageLoader.getInstance().loadCoverBitmap(track.coverId, 400,
                new ImageLoader.BitmapCallback() {
                    @Override public void onLoaded(final Bitmap bmp) {
                        Track current = getCurrentTrack();
                        if (current != null && current.guid.equals(track.guid))
                            updateRemoteMetadata(track, bmp);
                    }
                });
    }

    // ==================== 播放控制 ====================

    private int decideKind(Track t, boolean force) {
        // Returns 1 (transcode) when forced, when the lossless switch is on and the track is
        // lossless or unsupported, or when the lower-cased format or codec is in the listed set;
        // otherwise it returns 0, and null fields count as empty. For example, format "FLAC" with
        // codec "flac" gives 0 with the switch off, while format "m4a" with codec "ALAC" gives 1.
        if (force || (GardaVelApi.getInstance().isAutoTranscode() && t.isLosslessOrUnsupported())) return 1;
        String fmt = t.format == null ? "" : t.format.toLowerCase();
        String cod = t.codec == null ? "" : t.codec.toLowerCase();
        if (fmt.equals("ape") || fmt.equals("wma") || fmt.equals("dsf")
                || fmt.equals("dff") || fmt.equals("dsd") || fmt.equals("aiff")
                || fmt.equals("alac")
                || cod.equals("ape") || cod.equals("wma") || cod.equals("alac")
                || cod.equals("dts") || cod.equals("ac3") || cod.equals("eac3"))
            return 1;
        return 0;
    }

    /**
     * Must run on the main thread, because it notifies listeners and posts nothing before touching
     * their state.
     */
    private void playCurrentTrack(boolean forceTranscode) {
        // 去重：3 秒内对同一首的重复开播直接忽略
        if (!forceTranscode) retriedOriginal = false;
        final Track peek = getCurrentTrack();
        // A start for the same guid within 3000 ms of the last one returns without touching state.
        // If the first start was at t=0, a call at t=2500 is ignored, while a call at t=3100
        // proceeds.
        if (peek != null && peek.guid.equals(lastPlayGuid)
                && System.currentTimeMillis() - lastPlayStart < 3000) {
            LogFile.i("player", "skip duplicate play " + peek.guid);
            return;
        }
        // Stamped before the null check, so an empty selection also resets the duplicate window.
        lastPlayGuid = peek == null ? null : peek.guid;
        lastPlayStart = System.currentTimeMillis();
        final Track track = getCurrentTrack();
        if (track == null) return;

        requestAudioFocus();

        // Bumping playSeq invalidates any in-flight prepare thread, watchdog or posted start
        // belonging to the previous track.
        final int seq = ++playSeq;
        isPrepared = false;
        isBuffering = true;
        // A new list rather than clear(), because listeners may still hold the previous list
        // object.
        currentLyrics = new ArrayList<>();
        notifyLyricsLoaded(currentLyrics);
        // Interim badge shown while buffering; doPrepareAndStart replaces it with the stream-kind
        // badge once a source is chosen.
        notifyTrackChanged(track, track.getAudioBadge() + " · 缓冲中");
        notifyPlayState();
        updateRemoteMetadata(track, null);
        updateForegroundNotification();

        loadLyricsAsync(track.guid);
        loadCoverAsync(track);

        // The cache waits can block for minutes, so they run on a daemon thread and only their
        // results are posted back.
        Thread prepareThread = new Thread(new Runnable() {
            @Override public void run() { prepareAndStart(track, forceTranscode, seq); }
        }, "FnCarPrepare");
        prepareThread.setDaemon(true);
        prepareThread.start();
    }

    // ========= 准备线程入口：任何异常都绝不让进程闪退 =========
    private void prepareAndStart(final Track track, final boolean forceTranscode, final int seq) {
        try {
            doPrepareAndStart(track, forceTranscode, seq);
        } catch (final Throwable ex) {
            Log.e(TAG, "prepare failed", ex);
            final String msg = "准备播放失败: " + ex;
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    isBuffering = false;
                    notifyPlayState();
                    notifyError(msg);
                }
            });
        }
    }

    private void doPrepareAndStart(final Track track, final boolean forceTranscode, final int seq) {
        final StreamCache cache = StreamCache.getInstance();
        // Stops downloads of other tracks before claiming this one.
        cache.stopOthers(track.guid);   // 为新曲让出下载
        int kind = decideKind(track, forceTranscode);

        // ① 认领本地边下边播会话
        StreamCache.Entry entry = cache.start(track.guid, kind);

        // ② 首播预取一部分再开播（最多等 15 秒）
        boolean ready = cache.awaitReady(entry, cache.prefetchBytes(track, kind), 15000L);

        // ③ 一点数据都没拿到 → 换另一种 kind 再试（最多等 12 秒）
        if (!ready && (entry == null || entry.downloaded <= 0)) {
            kind = kind == 1 ? 0 : 1;
            if (entry != null) cache.abandon(entry);
            entry = cache.start(track.guid, kind);   // kind 反向再试
            ready = (entry != null) && cache.awaitReady(entry, cache.prefetchBytes(track, kind), 12000L);
        }

        // Stops here if a newer start happened during the waits, so an old track never takes over
        // the player.
        if (seq != playSeq) return;

        // Fallback means there is no entry, or an entry with neither readiness nor bytes; an entry
        // holding 4096 bytes but not ready still counts as cached.
        final boolean fallback = !(entry != null && (ready || entry.downloaded > 0));

        // ④ 转码流：已有数据时等待下载完成（最多 180 秒）再开播
        if (entry != null && kind == 1 && !entry.isComplete() && entry.downloaded > 0) {
            long cutoff = System.currentTimeMillis() + 180000L;
            while (!entry.isComplete() && !entry.failed && seq == playSeq
                    && System.currentTimeMillis() < cutoff) {
                try { Thread.sleep(300); } catch (InterruptedException e) { break; }
            }
        }

        // ⑤ 选播放源：无缓存走直连 / 完整缓存文件走本地 / 否则走边下边播本地代理
        final boolean playLocal = !fallback && entry.isComplete();
        final String source = fallback
                ? GardaVelApi.getInstance().getDirectStreamUrl(track.guid)
                : (playLocal ? entry.getFilePath()
                             : LocalStreamProxy.getInstance().proxyUrl(track.guid, kind));
        final int finalKind = kind;

        // ⑥ 兜底 watchdog：边下边播超时未出正片 → 改播本地文件
        if (!playLocal) startStreamWatchdog(seq, entry);

        // The seq check is repeated on the main thread because another start may run between the
        // post and its execution.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (seq != playSeq) return;
                currentKind = finalKind;
                playingLocalFile = playLocal;
                Log.i(TAG, "play src=" + source + " local=" + playLocal + " kind=" + finalKind);
                LogFile.i("player", "play kind=" + finalKind + " local=" + playLocal
                        + " src=" + source + " caller=" + callers());
                Track t = getCurrentTrack();
                String badge = t != null ? t.getAudioBadge() : "";
                notifyTrackChanged(t, badge + (finalKind == 1 ? " · 转码" : " · 原流"));
                try {
                    // reset() returns the player to idle from any state before setDataSource;
                    // prepareAsync then ends in onPrepared or onError.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(source);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    Log.w(TAG, "setDataSource failed: " + e);
                    isBuffering = false;
                    notifyPlayState();
                    notifyError("播放失败: " + e.getMessage());
                }
            }
        });

        // ⑦ 预取下一首音频
        prefetchNext(kind);
    }

    /** 播放调用点栈(便于从日志判断谁在反复切歌)：取前几帧业务调用者 */
    private static String callers() {
        try {
            StackTraceElement[] st = new Throwable().getStackTrace();
            StringBuilder sb = new StringBuilder();
            // 跳过 MusicService 自身及其内部类的帧，最多取 4 个调用者
            for (int i = 1, n = 0; i < st.length && n < 4; i++) {
                String c = st[i].getClassName();
                if (c.contains("MusicService$") || c.endsWith("MusicService")) continue;
                if (sb.length() > 0) sb.append(" < ");
                sb.append(c.substring(c.lastIndexOf('.') + 1)).append('.').append(st[i].getMethodName());
                n++;
            }
            return sb.toString();
        } catch (Throwable ex) { return "?"; }
    }

    /** 边下边播若 10 秒未就绪 → 等下载完成后切到本地文件 */
    private void startStreamWatchdog(final int seq, final StreamCache.Entry entry) {
        if (entry == null) return;
        Thread w = new Thread(new Runnable() {
            @Override public void run() {
                try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
                if (seq != playSeq || isPrepared) return;
                // 超时后最多再等 180 秒下载完成
                long cutoff = System.currentTimeMillis() + 180000L;
                while (!entry.isComplete() && !entry.failed && seq == playSeq
                        && System.currentTimeMillis() < cutoff) {
                    if (isPrepared) return;
                    try { Thread.sleep(500); } catch (InterruptedException e) { return; }
                }
                if (seq != playSeq || isPrepared || !entry.isComplete()) return;
                final String path = entry.getFilePath();
                Log.i(TAG, "watchdog: 流式未就绪，改播本地文件 " + path);
                LogFile.i("player", "watchdog switch local " + path);
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // Rechecked on the main thread because the stream may have prepared
                        // between the post and its execution.
                        if (seq != playSeq || isPrepared) return;
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(path);
                            // Set before preparing, so an error from this file skips the two retry
                            // branches in onError.
                            playingLocalFile = true;
                            mediaPlayer.prepareAsync();
                        } catch (Exception ex) {
                            Log.w(TAG, "watchdog 切换失败: " + ex);
                        }
                    }
                });
            }
        }, "FnCarStreamWatchdog");
        w.setDaemon(true);
        w.start();
    }

    /**
     * 后台预取队列中下一首的音频到本地缓存（按下一首自身格式决定 kind）。
     */
    private void prefetchNext(int currentKind) {
        try {
            if (queue.size() < 2) return;
            int nextIdx = (currentIndex + 1) % queue.size();
            Track next = queue.get(nextIdx);
            if (next == null) return;
            int nk = decideKind(next, false);
            StreamCache.getInstance().prefetch(next.guid, nk);
        } catch (Exception e) {}
    }

    // ==================== 音频焦点 / 车机 ====================


    private void requestAudioFocus() {
        // The focus result is not checked; the media-button receiver is registered again on every
        // request.
        try {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);
        } catch (Exception e) {}
    }

    /**
     * Media buttons are delivered to MediaButtonReceiver through a broadcast PendingIntent, and
     * the flags advertise previous, play, pause, stop, next and play/pause to the remote control.
     */
    private void setupRemoteControlClient() {
        try {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mediaButtonReceiverComponent);
            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
            remoteControlClient = new RemoteControlClient(pi);
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            audioManager.registerRemoteControlClient(remoteControlClient);
        } catch (Exception e) {}
    }

    /**
     * Uses the fixed id 1001, so each call replaces the same foreground notification. It is
     * ongoing only while playing, shows default text when no track is selected, and opens
     * MainActivity when tapped.
     */
    private void updateForegroundNotification() {
        try {
            Track t = getCurrentTrack();
            String title = t != null ? t.title : "飞牛音乐车机版";
            String text = t != null ? t.artistName + " - " + t.albumName : "准备就绪";
            Notification n = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOngoing(isPlaying())
                    .build();
            startForeground(1001, n);
        } catch (Exception e) {}
    }

    /**
     * Duration is converted from seconds to milliseconds in long arithmetic, because the cast
     * applies before the multiply, so 245 becomes 245000L. Artwork is added only for a live
     * bitmap, and the metachanged broadcast is sent whenever a track is given.
     */
    private void updateRemoteMetadata(Track t, Bitmap cover) {
        try {
            if (remoteControlClient != null && t != null) {
                RemoteControlClient.MetadataEditor ed = remoteControlClient.editMetadata(true);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, t.title);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, t.artistName);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, t.albumName);
                ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, (long) t.duration * 1000);
                if (cover != null && !cover.isRecycled())
                    ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, cover);
                ed.apply();
            }
            if (t != null) {
                Intent intent = new Intent("com.android.music.metachanged");
                intent.putExtra("track", t.title);
                intent.putExtra("artist", t.artistName);
                intent.putExtra("album", t.albumName);
                intent.putExtra("playing", isPlaying());
                sendBroadcast(intent);
            }
        } catch (Exception e) {}
    }

    private void updateRemoteState(int state) {
        try {
            if (remoteControlClient != null) remoteControlClient.setPlaybackState(state);
        } catch (Exception e) {}
    }

    @Override
    public void onAudioFocusChange(int fc) {
        LogFile.i("player", "audioFocus change=" + fc);
        switch (fc) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && isPlaying()) mediaPlayer.setVolume(0.25f, 0.25f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null) mediaPlayer.setVolume(1.0f, 1.0f);
                break;
        }
    }

    // ==================== 服务指令 & 生命周期 ====================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String a = intent.getAction();
            if (a != null) {
                LogFile.i("player", "action=" + a);
                if (ACTION_TOGGLE.equals(a)) togglePlayPause();
                else if (ACTION_PLAY.equals(a)) resume();
                else if (ACTION_PAUSE.equals(a)) pause();
                else if (ACTION_NEXT.equals(a)) playNext(true);
                else if (ACTION_PREV.equals(a)) playPrev();
            }
        }
        return START_STICKY;
    }

    /**
     * The ticker is removed first so it cannot run against a released player.
     */
    @Override public void onDestroy() {
        mainHandler.removeCallbacks(progressRunnable);
        try {
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            if (remoteControlClient != null) audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiverComponent);
            audioManager.abandonAudioFocus(this);
        } catch (Exception e) {}
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The order matters: playing pauses, buffering before prepare does nothing, a prepared but
     * paused player resumes, and only a player that is neither starts the current track afresh.
     */
    public void togglePlayPause() {
        if (isPlaying()) pause();
        else if (isBuffering && !isPrepared) {}   // 缓冲中再按一下无事可做
        else if (isPrepared) resume();
        else if (getCurrentTrack() != null) playCurrentTrack(false);
    }

    /**
     * Acts only when the player is prepared and actually playing, so repeated pause calls are
     * harmless.
     */
    public void pause() {
        if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updateRemoteState(RemoteControlClient.PLAYSTATE_PAUSED);
            notifyPlayState();
            updateForegroundNotification();
        }
    }

    /**
     * Focus is requested again on every resume, because a previous loss may have released it.
     */
    public void resume() {
        if (mediaPlayer != null && isPrepared) {
            requestAudioFocus();
            mediaPlayer.start();
            updateRemoteState(RemoteControlClient.PLAYSTATE_PLAYING);
            notifyPlayState();
            updateForegroundNotification();
        }
    }

    public boolean isPlaying() {
        try { return mediaPlayer != null && isPrepared && mediaPlayer.isPlaying(); }
        catch (Exception e) { return false; }
    }

    /**
     * Automatic advance in single-loop mode replays the same track, while manual skips always
     * move. In shuffle, a random hit on the current index moves one further, so size 5 with
     * current 2 and a draw of 2 gives 3. A one-track queue takes the sequential path, and (0+1)%1
     * replays index 0.
     */
    public void playNext(boolean manual) {
        if (queue.isEmpty()) return;
        if (!manual && playMode == MODE_SINGLE_LOOP) { playCurrentTrack(false); return; }
        int next;
        if (playMode == MODE_SHUFFLE && queue.size() > 1) {
            next = random.nextInt(queue.size());
            // 随机到当前这首则顺延一首
            if (next == currentIndex) next = (next + 1) % queue.size();
        } else {
            next = (currentIndex + 1) % queue.size();
        }
        currentIndex = next;
        playCurrentTrack(false);
    }

    /**
     * Shuffle may land on any index, including the current one; sequential mode wraps backwards,
     * so index 0 in a queue of 5 gives 4.
     */
    public void playPrev() {
        if (queue.isEmpty()) return;
        currentIndex = playMode == MODE_SHUFFLE && queue.size() > 1
                ? random.nextInt(queue.size()) : (currentIndex - 1 + queue.size()) % queue.size();
        playCurrentTrack(false);
    }

    /**
     * Copies the given tracks into the internal queue and clamps the start index, so 9 with three
     * tracks gives 2 and -1 gives 0; null or empty input leaves everything unchanged.
     */
    public void setQueueAndPlay(List<Track> tracks, int startIndex) {
        if (tracks == null || tracks.isEmpty()) return;
        queue.clear();
        queue.addAll(tracks);
        currentIndex = Math.max(0, Math.min(startIndex, queue.size() - 1));
        StreamCache.getInstance().stopOthers(queue.get(currentIndex).guid);   // 换队时停掉其他曲目的下载
        playCurrentTrack(false);
    }

    /**
     * Ignored until the player is prepared; seconds are converted to milliseconds as int.
     */
    public void seekToSeconds(int seconds) {
        if (mediaPlayer != null && isPrepared) {
            try { mediaPlayer.seekTo(seconds * 1000); } catch (Exception e) {}
        }
    }

    public int cyclePlayMode() {
        playMode = (playMode + 1) % 3;
        return playMode;
    }

    public String getPlayModeText() {
        switch (playMode) {
            case MODE_SINGLE_LOOP: return "单曲循环";
            case MODE_SHUFFLE: return "随机播放";
            default: return "列表循环";
        }
    }

    /**
     * Returns null for the initial -1 or any index outside the current queue.
     */
    public Track getCurrentTrack() {
        return currentIndex >= 0 && currentIndex < queue.size() ? queue.get(currentIndex) : null;
    }

    public int getCurrentIndex() { return currentIndex; }
    public List<Track> getQueue() { return queue; }
    public int getPlayMode() { return playMode; }

    // ==================== MediaPlayer 事件 ====================

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared duration=" + mp.getDuration() + " playingLocal=" + playingLocalFile);
        LogFile.i("player", "onPrepared dur=" + mp.getDuration() + " local=" + playingLocalFile + " kind=" + currentKind);
        isPrepared = true;
        isBuffering = false;
        mp.start();
        updateRemoteState(RemoteControlClient.PLAYSTATE_PLAYING);
        notifyPlayState();
        updateForegroundNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Auto-advance requires isPrepared, so a completion arriving while no source is prepared
        // does not skip.
        if (isPrepared) playNext(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "mediaplayer ERROR what=" + what + " extra=" + extra
                + " local=" + playingLocalFile + " kind=" + currentKind);
        LogFile.i("player", "ERROR what=" + what + " extra=" + extra
                + " local=" + playingLocalFile + " kind=" + currentKind);
        isPrepared = false;

        // 原流出错：先原样重试一次，再不行改走转码
        if (currentKind == 0 && !playingLocalFile && !retriedOriginal) {
            retriedOriginal = true;
            lastPlayStart = 0;   // 重试与改走转码都不受 3 秒去重限制
            mainHandler.post(new Runnable() {
                // playCurrentTrack(false) clears the flag, so it is set again after the retry start.
                @Override public void run() { playCurrentTrack(false); retriedOriginal = true; }
            });
            return true;
        }
        if (currentKind == 0 && !playingLocalFile) {
            // currentKind is set to 1 at once, so another error arriving before the forced start
            // runs falls through to the skip branch.
            currentKind = 1;
            lastPlayStart = 0;
            mainHandler.post(new Runnable() {
                @Override public void run() { playCurrentTrack(true); }
            });
            return true;
        }

        isBuffering = false;
        updateRemoteState(RemoteControlClient.PLAYSTATE_ERROR);
        notifyPlayState();
        notifyError("解码失败 (what=" + what + ")，自动下一首");
        // 稍等 1.5 秒后自动下一首
        mainHandler.postDelayed(new Runnable() {
            // Queue size is read when the delayed runnable runs, not when it was posted. The skip
            // counts as manual, so single-loop mode moves on instead of replaying the failed song.
            @Override public void run() { if (queue.size() > 1) playNext(true); }
        }, 1500);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {}
}
