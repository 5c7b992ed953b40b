/*
 * Downloads audio into the app cache so playback can read a file that is still growing. `start`
 * hands out one Entry per track and kind, keyed by its ready-file path, and runs `download` on a
 * daemon thread. That thread appends to partFile, raises downloaded and calls `signal` so
 * `awaitReady` callers wake up. On success it renames the part file to readyFile and calls `trim`.
 * `abandon` and `stopOthers` set stop, which ends the read loop and deletes the part file. The
 * entries map is touched only under the instance lock, while Entry fields are volatile because the
 * download thread and readers share them; `init` must run before `start` returns anything.
 */
package com.gardavel.car.player;

import android.content.Context;

import com.gardavel.car.api.GardaVelApi;
import com.gardavel.car.model.Track;
import com.gardavel.car.util.LogFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 边下边播缓存（单例）：每首歌每种 kind（0=原流，1=转码 MP3）一个下载会话，
 * 下载中写 partFile，完成后改名为 readyFile；已完成的文件再次播放时直接复用。
 * 缓存目录超过上限时按最近使用时间淘汰。
 */
public class StreamCache {

    /**
     * 500 MiB, i.e. 524,288,000 bytes, measured over every file in the directory, part files
     * included.
     */
    private static final long MAX_CACHE_BYTES = 500L * 1024 * 1024;
    private static StreamCache instance;

    public static synchronized StreamCache getInstance() {
        if (instance == null) instance = new StreamCache();
        return instance;
    }

    public static class Entry {
        final String guid;
        final int kind;
        /**
         * Written only by the download thread; readers compare it against the byte count they
         * need.
         */
        public volatile long downloaded = 0;
        /** -1 = 长度未知 */
        public volatile long total = -1;
        public volatile boolean done = false;
        public volatile boolean failed = false;
        /**
         * Set by abandon and checked before every read, so a download stops within one 32 KiB
         * chunk.
         */
        public volatile boolean stop = false;
        public volatile String contentType = "application/octet-stream";
        /**
         * Carries a nanoTime suffix, so a new download never writes into a part file that an
         * abandoned thread still has open.
         */
        public final File partFile;
        public final File readyFile;
        /** 每收到一批数据 notifyAll 一次 */
        public final Object lock = new Object();

        Entry(String guid, int kind, File partFile, File readyFile) {
            this.guid = guid;
            this.kind = kind;
            this.partFile = partFile;
            this.readyFile = readyFile;
        }

        /**
         * done alone is not enough: if trim deleted the ready file, the entry counts as incomplete
         * and start replaces it.
         */
        public boolean isComplete() { return done && readyFile.exists(); }

        /**
         * Before completion this is the part file being written; callers should fetch it again
         * after done.
         */
        public String getFilePath() { return (isComplete() ? readyFile : partFile).getAbsolutePath(); }

        void signal() {
            synchronized (lock) { lock.notifyAll(); }
        }
    }

    /**
     * Key is the ready-file path, so there is at most one live entry per guid and kind.
     */
    private final Map<String, Entry> entries = new HashMap<String, Entry>();
    private File dir;

    private StreamCache() {}

    public synchronized void init(Context context) {
        dir = new File(context.getApplicationContext().getCacheDir(), "stream");
        dir.mkdirs();
    }

    /**
     * 返回该曲该 kind 的下载会话：进行中的、磁盘上已完成的，或新开一个下载；无法提供时返回 null。
     */
    public synchronized Entry start(String guid, int kind) {
        // Returns null before init, for a null or empty guid, and when no token is held.
        if (dir == null || guid == null || guid.isEmpty() || !GardaVelApi.getInstance().isLoggedIn()) return null;
        // Characters outside letters, digits, "_" and "-" become "_": guid "ab/c", kind 1 gives
        // name "ab_c_1" and file "ab_c_1.mp3".
        String name = guid.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + kind;
        File ready = new File(dir, name + (kind == 1 ? ".mp3" : ".audio"));
        Entry e = entries.get(ready.getPath());
        // A running download, or a finished one whose file still exists, is reused; failed,
        // stopped or deleted ones fall through and get a fresh entry.
        if (e != null && !e.failed && !e.stop && (!e.done || e.isComplete())) return e;

        e = new Entry(guid, kind, new File(dir, name + "." + System.nanoTime() + ".part"), ready);
        entries.put(ready.getPath(), e);
        // A ready file left from earlier is served at once with no network; kind 0 keeps the
        // generic content type.
        if (ready.exists()) {
            e.downloaded = e.total = ready.length();
            if (kind == 1) e.contentType = "audio/mpeg";
            e.done = true;
            return e;
        }
        final Entry entry = e;
        Thread t = new Thread(new Runnable() {
            @Override public void run() { download(entry); }
        }, "FnCarDownload");
        // Daemon, so an unfinished download does not keep the process alive.
        t.setDaemon(true);
        t.start();
        return e;
    }

    private void download(Entry e) {
        GardaVelApi api = GardaVelApi.getInstance();
        // The URL is built here, so it carries whatever token is held when the thread runs.
        String url = e.kind == 1 ? api.getTranscodeStreamUrl(e.guid) : api.getDirectStreamUrl(e.guid);
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        try {
            conn = api.open(url);
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            // getContentLength is -1 when the server sends no length, matching the "unknown"
            // meaning of total.
            e.total = conn.getContentLength();
            if (conn.getContentType() != null) e.contentType = conn.getContentType();
            InputStream in = conn.getInputStream();
            out = new FileOutputStream(e.partFile);
            byte[] buf = new byte[32 * 1024];
            int n;
            // Ends at end of stream, when read returns -1, or when stop is seen before the next
            // read.
            while (!e.stop && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                e.downloaded += n;
                e.signal();
            }
            // Closed before the rename, so the whole file is flushed when it becomes the ready
            // file.
            out.close();
            out = null;
            if (e.stop) {
                e.partFile.delete();
            } else if (e.total > 0 && e.downloaded != e.total) {
                throw new Exception("incomplete " + e.downloaded + "/" + e.total);
            } else if (e.partFile.renameTo(e.readyFile)) {
                // total is set before done, so a reader that sees done also sees the final size.
                e.total = e.downloaded;
                e.done = true;
                trim(e.readyFile);
            } else {
                throw new Exception("rename failed");
            }
        } catch (Exception ex) {
            LogFile.i("cache", "download failed " + e.guid + " kind=" + e.kind + ": " + ex.getMessage());
            e.failed = true;
            e.partFile.delete();
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignore) {}
            if (conn != null) conn.disconnect();
            // The last signal wakes waiters on every outcome, so awaitReady can return false on
            // failure or stop.
            e.signal();
        }
    }

    /** 记为最近使用 */
    public void touch(Entry e) {
        // Updating lastModified is what makes trim treat this file as recently used.
        if (e != null && e.isComplete()) e.readyFile.setLastModified(System.currentTimeMillis());
    }

    /** 停掉其他曲目的下载 */
    public synchronized void stopOthers(String guid) {
        // Copied first because abandon removes entries from the map during the loop; finished
        // entries are left alone.
        List<Entry> all = new ArrayList<Entry>(entries.values());
        for (Entry e : all) {
            if (!e.guid.equals(guid) && !e.done) abandon(e);
        }
    }

    /** 等到已下载 bytes 字节或下载完成；失败、停止或超时返回 false */
    public boolean awaitReady(Entry e, long bytes, long timeoutMs) {
        if (e == null) return false;
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (e.lock) {
            while (true) {
                if (e.done || e.downloaded >= bytes) return true;
                long left = deadline - System.currentTimeMillis();
                if (e.failed || e.stop || left <= 0) return false;
                try { e.lock.wait(left); } catch (InterruptedException ie) { return false; }
            }
        }
    }

    /** 开播前的预缓冲字节数，与本地代理的前置缓冲一致 */
    public long prefetchBytes(Track track, int kind) {
        // 220 KiB (225,280 bytes) for the transcoded stream, 256 KiB (262,144 bytes) otherwise;
        // the track argument is not used.
        return kind == 1 ? 220 * 1024 : 256 * 1024;
    }

    public synchronized void abandon(Entry e) {
        if (e == null) return;
        e.stop = true;
        // Removes the mapping only if it still points at this entry, so a newer entry for the same
        // file stays.
        if (entries.get(e.readyFile.getPath()) == e) entries.remove(e.readyFile.getPath());
        e.signal();
    }

    /** 后台预取，不等待 */
    public void prefetch(String guid, int kind) {
        start(guid, kind);
    }

    /** 缓存超出上限时删掉最久未用的完成文件（keep 除外） */
    private synchronized void trim(File keep) {
        // Synchronized with start, so entries are not handed out while files are being deleted.
        File[] files = dir.listFiles();
        if (files == null) return;
        long size = 0;
        for (File f : files) size += f.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                // Sorted oldest lastModified first, so the least recently used files go first.
                return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? 0 : 1);
            }
        });
        for (File f : files) {
            if (size <= MAX_CACHE_BYTES) break;
            // The kept file and part files are skipped but still count toward size, so trimming
            // can stop above the limit.
            if (f.equals(keep) || f.getName().endsWith(".part")) continue;
            size -= f.length();
            f.delete();
        }
    }
}
