/*
 * STAND-IN: a small replacement for the NAS's music service, which can't be had here. A plain Java
 * program on the JDK's HTTP server that reads a sample library (library.txt beside the audio
 * files), checks the account, hands out session tokens, keeps favourites in memory, pages and
 * searches, serves original files with Range, transcodes to MP3 with Debian's lame (flac -d in
 * front for FLAC) and serves covers and LRC lyrics. The tests and the start run it in-process.
 *
 * Alone: java stubs/nas/NasServer.java [port] [library dir] [media bytes per second, 0 = unlimited]
 */
package nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NasServer {

    static class Song {
        String guid, title, albumGuid, lyric;
        String[] artists;
        File file;
        volatile boolean favorite;
        String format;
        int sampleRate, bitDepth, channels, bitrate, duration;
    }

    static class Group {
        String guid, name, cover;
        List<Song> songs = new ArrayList<>();
    }

    private final File dir;
    private final int bytesPerSecond;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Song> songs = new LinkedHashMap<>();
    private final Map<String, Group> albums = new LinkedHashMap<>();
    private final Map<String, Group> playlists = new LinkedHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer http;

    private NasServer(File dir, int bytesPerSecond) throws IOException {
        this.dir = dir;
        this.bytesPerSecond = bytesPerSecond;
        for (String line : Files.readAllLines(new File(dir, "library.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            if (f[0].equals("account")) {
                accounts.put(f[1], f[2]);
            } else if (f[0].equals("album")) {
                Group a = new Group();
                a.guid = f[1]; a.name = f[2]; a.cover = f[3].equals("-") ? "" : f[3];
                albums.put(a.guid, a);
            } else if (f[0].equals("track")) {
                Song s = new Song();
                s.guid = f[1]; s.title = f[2]; s.artists = f[3].split(","); s.albumGuid = f[4];
                s.file = new File(dir, f[5]);
                s.lyric = f[6].equals("-") ? null : f[6];
                s.favorite = f[7].equals("yes");
                readSpec(s);
                songs.put(s.guid, s);
                albums.get(s.albumGuid).songs.add(s);
            } else if (f[0].equals("playlist")) {
                Group p = new Group();
                p.guid = f[1]; p.name = f[2];
                for (String g : f[3].split(",")) p.songs.add(songs.get(g));
                p.cover = albums.get(p.songs.get(0).albumGuid).cover;
                playlists.put(p.guid, p);
            }
        }
    }

    /** Reads format, sample rate, depth, channels, bitrate and duration from the file's header. */
    private static void readSpec(Song s) throws IOException {
        byte[] b = Files.readAllBytes(s.file.toPath());
        String name = s.file.getName().toLowerCase(Locale.US);
        s.format = name.substring(name.lastIndexOf('.') + 1);
        if (s.format.equals("flac")) {
            // STREAMINFO follows "fLaC" and a 4-byte block header; its bytes 10-17 pack
            // rate(20) channels-1(3) bits-1(5) samples(36).
            long v = 0;
            for (int i = 18; i < 26; i++) v = (v << 8) | (b[i] & 0xff);
            s.sampleRate = (int) (v >>> 44);
            s.channels = (int) ((v >>> 41) & 7) + 1;
            s.bitDepth = (int) ((v >>> 36) & 31) + 1;
            long samples = v & 0xFFFFFFFFFL;
            s.duration = (int) Math.max(1, Math.round((double) samples / s.sampleRate));
            s.bitrate = (int) (b.length * 8L / Math.max(1, samples / s.sampleRate));
        } else {
            // MPEG-1 Layer III: skip an ID3v2 tag, then read the first frame header.
            int p = 0;
            if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                p = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
            int[] rates = {44100, 48000, 32000};
            s.bitrate = kbps[(b[p + 2] >> 4) & 15] * 1000;
            s.sampleRate = rates[(b[p + 2] >> 2) & 3];
            s.channels = ((b[p + 3] >> 6) & 3) == 3 ? 1 : 2;
            s.duration = (int) Math.max(1, Math.round((b.length - p) * 8.0 / s.bitrate));
        }
    }

    public static NasServer start(File dir, int port, int bytesPerSecond) throws IOException {
        NasServer s = new NasServer(dir, bytesPerSecond);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nas-stub");
            t.setDaemon(true);
            return t;
        }));
        s.http.createContext("/api/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/library");
        NasServer s = start(dir, port, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("NAS stand-in on 127.0.0.1:" + s.port() + " library " + dir.getAbsolutePath());
    }

    // ==================== requests ====================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (path.equals("/api/login")) {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String pass = accounts.get(q.getOrDefault("username", ""));
                if (pass == null || !pass.equals(q.get("password"))) {
                    json(ex, 401, "{\"error\":\"用户名或密码错误\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                json(ex, 200, "{\"token\":" + str(token) + "}");
                return;
            }
            if (!tokens.contains(q.getOrDefault("token", ""))) {
                json(ex, 401, "{\"error\":\"登录已失效，请重新登录\"}");
                return;
            }
            Song song = songs.get(q.getOrDefault("guid", ""));
            switch (path) {
                case "/api/tracks":
                    json(ex, 200, page(new ArrayList<>(songs.values()), q)); return;
                case "/api/favorites": {
                    List<Song> fav = new ArrayList<>();
                    for (Song s : songs.values()) if (s.favorite) fav.add(s);
                    json(ex, 200, page(fav, q)); return;
                }
                case "/api/search": {
                    String kw = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
                    List<Song> hits = new ArrayList<>();
                    for (Song s : songs.values()) {
                        String text = s.title + "\n" + String.join("\n", s.artists) + "\n" + albums.get(s.albumGuid).name;
                        if (!kw.isEmpty() && text.toLowerCase(Locale.ROOT).contains(kw)) hits.add(s);
                    }
                    json(ex, 200, page(hits, q)); return;
                }
                case "/api/playlists":
                    json(ex, 200, groups(new ArrayList<>(playlists.values()), q)); return;
                case "/api/albums":
                    json(ex, 200, groups(new ArrayList<>(albums.values()), q)); return;
                case "/api/playlist/tracks":
                case "/api/album/tracks": {
                    Group g = (path.startsWith("/api/album/") ? albums : playlists).get(q.getOrDefault("guid", ""));
                    if (g == null) { json(ex, 404, "{\"error\":\"不存在\"}"); return; }
                    json(ex, 200, page(g.songs, q)); return;
                }
                case "/api/cover": {
                    for (Group a : albums.values()) {
                        if (!a.cover.isEmpty() && a.cover.equals(q.get("id"))) {
                            send(ex, 200, "image/png", Files.readAllBytes(new File(dir, a.cover).toPath()));
                            return;
                        }
                    }
                    json(ex, 404, "{\"error\":\"无封面\"}"); return;
                }
            }
            if (song == null) { json(ex, 404, "{\"error\":\"歌曲不存在\"}"); return; }
            switch (path) {
                case "/api/favorite":
                    song.favorite = Boolean.parseBoolean(q.get("favorite"));
                    json(ex, 200, "{\"ok\":true,\"isFavorite\":" + song.favorite + "}"); return;
                case "/api/lyric":
                    if (song.lyric == null) { json(ex, 404, "{\"error\":\"无歌词\"}"); return; }
                    send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(new File(dir, song.lyric).toPath()));
                    return;
                case "/api/stream": stream(ex, song); return;
                case "/api/transcode": transcode(ex, song); return;
                default: json(ex, 404, "{\"error\":\"未知接口\"}");
            }
        } catch (Exception e) {
            try { json(ex, 500, "{\"error\":" + str(String.valueOf(e)) + "}"); } catch (Exception ignore) {}
        } finally {
            ex.close();
        }
    }

    /** The original file, whole or from a "bytes=a-b" range. */
    private void stream(HttpExchange ex, Song s) throws IOException {
        long len = s.file.length(), start = 0, end = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split(",")[0].split("-", -1);
            start = r[0].isEmpty() ? len - Long.parseLong(r[1]) : Long.parseLong(r[0]);
            if (!r[0].isEmpty() && !r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
            if (start < 0 || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", s.format.equals("flac") ? "audio/flac" : "audio/mpeg");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, end - start + 1);
        try (RandomAccessFile raf = new RandomAccessFile(s.file, "r")) {
            raf.seek(start);
            byte[] buf = new byte[16 * 1024];
            OutputStream out = ex.getResponseBody();
            for (long left = end - start + 1; left > 0; ) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) break;
                pace(n);
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /** An MP3 stream made by lame while it is sent; FLAC is decoded by flac -d first. */
    private void transcode(HttpExchange ex, Song s) throws IOException {
        String path = s.file.getAbsolutePath();
        List<Process> procs = s.format.equals("flac")
                ? ProcessBuilder.startPipeline(Arrays.asList(
                        new ProcessBuilder("flac", "-d", "-c", "-s", path),
                        new ProcessBuilder("lame", "--quiet", "-b", "128", "-", "-")))
                : List.of(new ProcessBuilder("lame", "--quiet", "--mp3input", "-b", "128", path, "-").start());
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        try (InputStream in = procs.get(procs.size() - 1).getInputStream()) {
            byte[] buf = new byte[16 * 1024];
            OutputStream out = ex.getResponseBody();
            int n;
            while ((n = in.read(buf)) > 0) {
                pace(n);
                out.write(buf, 0, n);
            }
        } finally {
            for (Process p : procs) p.destroy();
        }
    }

    /** Holds media to the configured rate, as a NAS reached over a slow link would. */
    private void pace(int bytes) {
        if (bytesPerSecond <= 0) return;
        try { Thread.sleep(bytes * 1000L / bytesPerSecond); } catch (InterruptedException ignore) {}
    }

    // ==================== JSON ====================

    /** One page of a list, from the page (1-based) and size parameters. */
    private static <T> List<T> slice(List<T> list, Map<String, String> q) {
        int size = Integer.parseInt(q.getOrDefault("size", "100"));
        int from = Math.min(list.size(), (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private String page(List<Song> list, Map<String, String> q) {
        StringBuilder sb = new StringBuilder("{\"total\":" + list.size() + ",\"list\":[");
        for (Song s : slice(list, q)) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            Group a = albums.get(s.albumGuid);
            StringBuilder artists = new StringBuilder();
            for (String name : s.artists) artists.append(artists.length() > 0 ? "," : "").append("{\"name\":").append(str(name)).append('}');
            sb.append("{\"guid\":").append(str(s.guid)).append(",\"title\":").append(str(s.title))
                    .append(",\"coverId\":\"\",\"duration\":").append(s.duration)
                    .append(",\"isFavorite\":").append(s.favorite).append(",\"hasLyric\":").append(s.lyric != null)
                    .append(",\"album\":{\"guid\":").append(str(a.guid)).append(",\"name\":").append(str(a.name))
                    .append(",\"coverId\":").append(str(a.cover)).append("},\"artists\":[").append(artists)
                    .append("],\"audioSpec\":{\"format\":").append(str(s.format)).append(",\"codec\":").append(str(s.format))
                    .append(",\"bitrate\":").append(s.bitrate).append(",\"sampleRate\":").append(s.sampleRate)
                    .append(",\"bitDepth\":").append(s.bitDepth).append(",\"channel\":").append(s.channels)
                    .append(",\"size\":").append(s.file.length()).append(",\"duration\":").append(s.duration).append("}}");
        }
        return sb.append("]}").toString();
    }

    private String groups(List<Group> list, Map<String, String> q) {
        StringBuilder sb = new StringBuilder("{\"total\":" + list.size() + ",\"list\":[");
        for (Group g : slice(list, q)) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"guid\":").append(str(g.guid)).append(",\"name\":").append(str(g.name))
                    .append(",\"coverId\":").append(str(g.cover)).append(",\"trackCount\":").append(g.songs.size()).append('}');
        }
        return sb.append("]}").toString();
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null || query.isEmpty()) return m;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
