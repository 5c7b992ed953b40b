/*
 * Serves locally cached audio to a player over loopback HTTP while the cache is still downloading.
 * init() sets up StreamCache and starts the listening thread; the resulting port goes into URLs
 * built by proxyUrl(). Each connection gets its own daemon thread running handleClient(), which
 * maps the path to an item id and quality and asks StreamCache for an Entry. It waits briefly for
 * data, writes a 200 or 206 header, then copies bytes from the entry's file, reading only up to
 * entry.downloaded. When it catches up, it waits on entry.lock for more.
 */
package com.gardavel.car.player;

import android.content.Context;
import android.util.Log;

import com.gardavel.car.util.LogFile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 本地 HTTP 转发代理（127.0.0.1）：
 *  - 支持 HTTP Range，用于起播定位 / 拖动 / seek
 *  - 基于 StreamCache 边下边播
 */
public class LocalStreamProxy {

    private static final String TAG = "FnCarProxy";
    private static LocalStreamProxy instance;

    /**
     * Lazily creates the single shared proxy; synchronized so concurrent first calls cannot build
     * two instances.
     */
    public static synchronized LocalStreamProxy getInstance() {
        if (instance == null) instance = new LocalStreamProxy();
        return instance;
    }

    /**
     * Stays 0 until startServer() binds, so URLs built before init() carry port 0.
     */
    private volatile int port = 0;
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    private Context appContext;

    private LocalStreamProxy() {}

    /**
     * Repeated calls are harmless: the cache is re-initialised only when a context is given, and
     * startServer() returns at once once running.
     */
    public synchronized void init(Context context) {
        if (context != null) {
            this.appContext = context.getApplicationContext();
            StreamCache.getInstance().init(context);
        }
        startServer();
    }

    /** 0=原画，1=转码流 */
    public String proxyUrl(String itemId, int quality) {
        String kind  = quality == 1 ? "/t/" : "/o/";
        String ext   = quality == 1 ? ".mp3" : ".bin";
        return "http://127.0.0.1:" + port + kind + itemId + ext;
    }

    public String getDirectProxyUrl(String itemId) { return proxyUrl(itemId, 0); }

    public String getTranscodeProxyUrl(String itemId) { return proxyUrl(itemId, 1); }

    private synchronized void startServer() {
        if (running) return;
        try {
            serverSocket = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
            port = serverSocket.getLocalPort();
            running = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            final Socket s = serverSocket.accept();
                            Thread ct = new Thread(new Runnable() {
                                @Override
                                public void run() { handleClient(s); }
                            }, "FnCarProxyConn");
                            ct.setDaemon(true);
                            ct.start();
                        } catch (Exception e) {
                            // An accept failure while still running is swallowed and the loop
                            // retries; only a cleared running flag ends the thread.
                            if (!running) return;
                        }
                    }
                }
            }, "FnCarStreamProxy");
            t.setDaemon(true);
            t.start();
            Log.i(TAG, "proxy listening on 127.0.0.1:" + port);
        } catch (Exception e) {
            Log.e(TAG, "proxy start failed", e);
        }
    }

    private void handleClient(Socket s) {
        InputStream in = null;
        OutputStream out = null;
        RandomAccessFile raf = null;
        try {
            in = s.getInputStream();
            out = s.getOutputStream();

            // Only the request line and headers are read through this reader; the method and body
            // are never examined.
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
            String requestLine = br.readLine();
            if (requestLine == null || requestLine.length() == 0) return;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }
            String target = parts[1];

            String range = null;
            String line;
            while ((line = br.readLine()) != null && line.length() > 0) {
                String low = line.toLowerCase();
                // substring(6) skips the six characters of "range:", keeping the original-case
                // value.
                if (low.startsWith("range:")) range = line.substring(6).trim();
            }

            int quality = 0;
            String rawId;
            if (target.startsWith("/t/")) {
                quality = 1;
                rawId = target.substring(3);
            } else if (target.startsWith("/o/")) {
                quality = 0;
                rawId = target.substring(3);
            } else {
                writeSimple(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                return;
            }

            // 去掉查询串以及已存在的扩展名
            int q = rawId.indexOf('?');
            // For example "/t/abc.mp3?x=1" becomes "abc.mp3?x=1", then "abc.mp3" here, then "abc"
            // after the extension strip below.
            if (q >= 0) rawId = rawId.substring(0, q);
            if (rawId.endsWith(".mp4") || rawId.endsWith(".bin") || rawId.endsWith(".mp3")) {
                rawId = rawId.substring(0, rawId.length() - 4);
            }

            StreamCache cache = StreamCache.getInstance();
            // A null entry means StreamCache cannot serve this id, answered as 404.
            StreamCache.Entry entry = cache.start(rawId, quality);
            if (entry == null) {
                writeSimple(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                return;
            }
            cache.touch(entry);

            Log.i(TAG, "req " + target + " range=" + range + " kind=" + quality
                    + " downloaded=" + entry.downloaded + " total=" + entry.total
                    + " done=" + entry.done + " ct=" + entry.contentType);

            long start = 0;
            long desiredEnd = -1;
            if (range != null && range.startsWith("bytes=")) {
                // Only the first range of a list is used, and dash > 0 requires a start number, so
                // a suffix form like "bytes=-500" leaves start at 0. An unparseable value also
                // resets start to 0.
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-');
                if (dash > 0) {
                    try {
                        start = Long.parseLong(spec.substring(0, dash).trim());
                        // 可选 end
                        String endStr = spec.substring(dash + 1).trim();
                        if (endStr.length() > 0) desiredEnd = Long.parseLong(endStr);
                    } catch (Exception ignore) {
                        start = 0;
                    }
                }
            }

            // 等待前置缓冲（或完成）
            long prebufferTarget = quality == 1 ? (220 * 1024) : (256 * 1024);
            // downloaded 超过前置缓冲，或已完成，或已知 total 且已有数据，即可开始响应
            long waitDeadline = System.currentTimeMillis() + 15000;
            // Polls every 80 ms for up to 15 s. It leaves early once the entry is done, failed or
            // stopped, once the prebuffer target is downloaded, or once any bytes exist and the
            // total length is known. After a timeout with no data, handling still continues.
            while (System.currentTimeMillis() < waitDeadline
                    && !entry.done && !entry.failed && !entry.stop
                    && entry.downloaded < prebufferTarget
                    && !(entry.downloaded > 0 && entry.total > 0)) {
                try { Thread.sleep(80); } catch (InterruptedException ie) { break; }
            }

            // 下载完全失败，返回 503
            if (entry.downloaded <= 0 && (entry.failed || entry.stop)) {
                writeSimple(out, "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                return;
            }

            long total = entry.total;
            boolean isPartial = false;
            // A start at or beyond a known total, or any start while the total is unknown, is reset
            // to 0 and served as a full 200.
            if (start > 0) {
                if (total > 0 && start < total) isPartial = true;
                else start = 0;
            }
            // 如果 start 超出已下载部分也当成 0 处理（边下边请求场景）
            if (isPartial && start > entry.downloaded) {
                // 若 downloaded 还没覆盖到 start，退化为从 0 开始返回
                start = 0;
                isPartial = false;
            }
            // 整首 200 回应不按请求的 end 截断，正文与 Content-Length 一致
            if (!isPartial) desiredEnd = -1;

            StringBuilder resp = new StringBuilder();
            if (isPartial && total > 0) {
                // 若 client 显式指定 end 且 < 总长，就用它，否则用 total-1
                long end = (desiredEnd > 0 && desiredEnd < total - 1) ? desiredEnd : total - 1;
                resp.append("HTTP/1.1 206 Partial Content\r\n");
                resp.append("Content-Range: bytes ").append(start).append('-').append(end)
                        .append('/').append(total).append("\r\n");
                resp.append("Content-Length: ").append(end - start + 1).append("\r\n");
            } else {
                if (total > 0) {
                    resp.append("HTTP/1.1 200 OK\r\n");
                    resp.append("Content-Length: ").append(total).append("\r\n");
                } else {
                    // 未知长度，不给 Content-Length，以 Connection: close 作为边界
                    resp.append("HTTP/1.1 200 OK\r\n");
                }
            }
            resp.append("Content-Type: ").append(entry.contentType).append("\r\n");
            resp.append("Accept-Ranges: bytes\r\n");
            resp.append("Cache-Control: no-store\r\n");
            resp.append("Connection: close\r\n\r\n");
            writeSimple(out, resp.toString());

            Log.i(TAG, "resp 200 total=" + total + " partial=" + isPartial + " start=" + start);
            LogFile.i("proxy", "resp total=" + total + " partial=" + isPartial + " start=" + start);

            // 优先读取下载中的分片文件，不存在则读取完成文件，并定位到 start
            try {
                // The part file is preferred while it exists; if opening throws, the ready file is
                // tried instead.
                raf = new RandomAccessFile(entry.partFile.exists() ? entry.partFile : entry.readyFile, "r");
            } catch (Throwable t) {
                raf = new RandomAccessFile(entry.readyFile, "r");
            }
            raf.seek(start);

            byte[] buf = new byte[64 * 1024];
            long pos = start;
            while (true) {
                // 已下载到足够位置则读
                long downloaded = entry.downloaded;
                if (pos < downloaded) {
                    // Reads never pass the downloaded snapshot, so bytes not yet written by the
                    // downloader are never sent, nor the requested end. Each chunk is at most 64 KiB.
                    long limit = desiredEnd > 0 ? Math.min(downloaded, desiredEnd + 1) : downloaded;
                    int toRead = (int) Math.min(buf.length, limit - pos);
                    int n = raf.read(buf, 0, toRead);
                    if (n <= 0) break;
                    out.write(buf, 0, n);
                    out.flush();
                    pos += n;
                    // Stops once the byte at desiredEnd has been sent; without an end the loop
                    // runs until the data is exhausted.
                    if (desiredEnd > 0 && pos > desiredEnd) break;
                    continue;
                }
                // 已下载结束，无需等待
                if (entry.done) {
                    // When done, any bytes still ahead of pos are drained by looping back to the
                    // read branch; otherwise the response is complete.
                    if (pos >= entry.downloaded) break;
                    continue;
                }
                // 仍在下载，等待新数据
                if (entry.failed || entry.stop) {
                    Log.w(TAG, "stream aborted at pos=" + pos + " downloaded=" + entry.downloaded);
                    break;
                }
                synchronized (entry.lock) {
                    // State is rechecked under the lock so that a change since the unlocked checks
                    // does not cause a needless wait. The 3 s timeout then forces a recheck even
                    // without a notify.
                    if (pos < entry.downloaded || entry.done || entry.failed || entry.stop) continue;
                    try { entry.lock.wait(3000); } catch (InterruptedException ie) {
                        // Restores the interrupt flag before leaving so the owning thread can
                        // still observe it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "client handling failed: " + t);
        } finally {
            // Closing raf, output and socket each in its own try ensures one failure does not skip
            // the others; Connection: close makes socket close the end of the body.
            if (raf != null) try { raf.close(); } catch (Exception ignore) {}
            if (out != null) try { out.flush(); out.close(); } catch (Exception ignore) {}
            try { s.close(); } catch (Exception ignore) {}
        }
    }

    private static void writeSimple(OutputStream out, String s) throws Exception {
        out.write(s.getBytes("US-ASCII"));
        out.flush();
    }
}
