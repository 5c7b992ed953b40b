/*
 * Wraps the music server's HTTP API behind one shared instance. `login` posts the form credentials
 * to the bare base URL and keeps the returned token. Every later call goes through `apiUrl`, which
 * appends that token, and then through `request`, which opens the connection via `open`, maps
 * non-200 answers to exceptions and returns the body text. List calls then read the JSON "list"
 * array into model objects, while the media URL getters only build strings and touch no network.
 * The volatile fields are written by login, logout or a 401 and read from any thread, so `init`
 * must run first or every URL is built from an empty server.
 */
package com.gardavel.car.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardavel.car.model.Album;
import com.gardavel.car.model.LyricLine;
import com.gardavel.car.model.Playlist;
import com.gardavel.car.model.Track;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * NAS 音乐服务客户端（单例）：登录拿 token，之后每个请求都在查询串里带上 token，
 * 媒体地址因此可以直接交给播放器。连接信息保存在 SharedPreferences。
 */
public class GardaVelApi {

    /**
     * Name of the preferences file; the keys used are server, username, password, token and
     * auto_transcode.
     */
    private static final String PREFS = "gardavel_api";
    private static GardaVelApi instance;

    /**
     * Static synchronized, so two threads calling first at the same moment still get one instance.
     */
    public static synchronized GardaVelApi getInstance() {
        if (instance == null) instance = new GardaVelApi();
        return instance;
    }

    /**
     * Volatile because login runs on a worker thread while UI and download threads read these; the
     * server is kept as typed and normalized by baseUrl on every use.
     */
    private volatile String serverInput = "";
    private volatile String username = "";
    private volatile String password = "";
    /**
     * null means logged out; request sets it to null on a 401 from any URL other than login.
     */
    private volatile String token;
    private volatile boolean autoTranscode = false;
    /**
     * Created once, lazily inside open under this instance's lock, then shared by every https
     * connection.
     */
    private SSLSocketFactory sslFactory;

    private GardaVelApi() {}

    /** 读取已保存的服务器、账号、转码开关和会话 token */
    public synchronized void init(Context context) {
        // Missing keys fall back to empty strings, a null token and transcoding off, replacing
        // whatever is in memory.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        serverInput = prefs.getString("server", "");
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        token = prefs.getString("token", null);
        autoTranscode = prefs.getBoolean("auto_transcode", false);
    }

    public String getServerInput() { return serverInput; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public boolean isLoggedIn() { return token != null; }
    public boolean isAutoTranscode() { return autoTranscode; }

    public void setAutoTranscode(Context context, boolean on) {
        autoTranscode = on;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("auto_transcode", on).apply();
    }

    /**
     * 地址可带或不带 http:// / https:// 与端口。失败时抛出可直接显示的中文原因。
     */
    public void login(Context context, String server, String user, String pass) throws Exception {
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        server = server == null ? "" : server.trim();
        user = user == null ? "" : user.trim();
        pass = pass == null ? "" : pass;
        if (server.isEmpty()) throw new Exception("请填写服务器地址");
        if (user.isEmpty()) throw new Exception("请填写用户名");

        // Login uses baseUrl, not apiUrl, so no token parameter is added; a non-null body makes
        // request send a form POST.
        String body = "username=" + enc(user) + "&password=" + enc(pass);
        JSONObject res = new JSONObject(request(baseUrl(server) + "/api/login", body));
        String newToken = res.optString("token", "");
        // An empty or absent token fails before any field changes, so a previous session stays
        // intact.
        if (newToken.isEmpty()) throw new Exception("服务器未返回登录凭证");

        // Fields and preferences are written only after the server answered with a token.
        serverInput = server;
        username = user;
        password = pass;
        token = newToken;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("username", user)
                .putString("password", pass).putString("token", newToken).apply();
    }

    /** 只丢弃会话，保留地址和账号供下次填入 */
    public void logout(Context context) {
        token = null;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").apply();
    }

    // ==================== 曲库 ====================

    public List<Track> getTrackList(int page, int size) throws Exception {
        // Page and size are plain ints and need no encoding.
        return tracks("/api/tracks?page=" + page + "&size=" + size);
    }

    /**
     * The trailing "?" makes apiUrl append the token with no "&", giving
     * "/api/favorites?token=...".
     */
    public List<Track> getFavoriteTracks() throws Exception { return tracks("/api/favorites?"); }

    public List<Track> getPlaylistTracks(String guid) throws Exception {
        return tracks("/api/playlist/tracks?guid=" + enc(guid));
    }

    public List<Track> getAlbumTracks(String guid) throws Exception {
        return tracks("/api/album/tracks?guid=" + enc(guid));
    }

    public List<Track> searchTracks(String keyword) throws Exception {
        return tracks("/api/search?keyword=" + enc(keyword));
    }

    public List<Playlist> getPlaylists() throws Exception {
        JSONArray arr = list("/api/playlists?");
        List<Playlist> out = new ArrayList<Playlist>();
        for (int i = 0; i < arr.length(); i++) out.add(Playlist.fromJson(arr.getJSONObject(i)));
        return out;
    }

    public List<Album> getAlbums(int page, int size) throws Exception {
        JSONArray arr = list("/api/albums?page=" + page + "&size=" + size);
        List<Album> out = new ArrayList<Album>();
        for (int i = 0; i < arr.length(); i++) out.add(Album.fromJson(arr.getJSONObject(i)));
        return out;
    }

    public void setFavorite(String guid, boolean fav) throws Exception {
        // The empty, non-null body turns this into a POST; the response text is discarded and
        // failures propagate.
        request(apiUrl("/api/favorite?guid=" + enc(guid) + "&favorite=" + fav), "");
    }

    /** 从不抛异常：取不到歌词时返回空列表 */
    public List<LyricLine> getLyrics(String guid) {
        try {
            // Any failure (unreachable server, non-200, bad text) ends in the catch; a 401 still
            // clears the token inside request first.
            return LyricLine.parse(request(apiUrl("/api/lyric?guid=" + enc(guid)), null));
        } catch (Exception e) {
            return new ArrayList<LyricLine>();
        }
    }

    // ==================== 媒体地址 ====================

    public String getDirectStreamUrl(String guid) { return apiUrl("/api/stream?guid=" + enc(guid)); }

    /** 服务器实时转码的 MP3 流 */
    public String getTranscodeStreamUrl(String guid) { return apiUrl("/api/transcode?guid=" + enc(guid)); }

    /**
     * Example: coverId "a b", size 120 gives "/api/cover?id=a+b&size=120&token=...".
     */
    public String getCoverUrl(String coverId, int size) {
        return apiUrl("/api/cover?id=" + enc(coverId) + "&size=" + size);
    }

    /** https 连接只用 TLS 1.2 / 1.1 / 1.0 */
    public HttpURLConnection open(String url) throws IOException {
        // openConnection does not connect yet, so the TLS and timeout settings below apply to the
        // first request.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            synchronized (this) {
                // Holding this instance's lock ensures only one factory is created even when cover
                // and download threads open at once.
                if (sslFactory == null) sslFactory = Tls12SocketFactory.createTls12Factory();
            }
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
            ((HttpsURLConnection) conn).setHostnameVerifier(Tls12SocketFactory.getDefaultHostnameVerifier());
        }
        // An 8 s connect and 20 s read limit; a timeout is an IOException, which request reports
        // as a connection failure.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(20000);
        return conn;
    }

    // ==================== 内部 ====================

    private static String baseUrl(String server) {
        String s = server.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.contains("://") ? s : "http://" + s;
    }

    private String apiUrl(String pathAndQuery) {
        // Example: "/api/tracks?page=1&size=50" gets "&token=abc"; "/api/playlists?" gets
        // "token=abc". A null token yields "token=".
        String sep = pathAndQuery.endsWith("?") ? "" : "&";
        return baseUrl(serverInput) + pathAndQuery + sep + "token=" + enc(token == null ? "" : token);
    }

    private List<Track> tracks(String pathAndQuery) throws Exception {
        JSONArray arr = list(pathAndQuery);
        List<Track> out = new ArrayList<Track>();
        for (int i = 0; i < arr.length(); i++) out.add(Track.fromJson(arr.getJSONObject(i)));
        return out;
    }

    private JSONArray list(String pathAndQuery) throws Exception {
        // The body must be a JSON object or a JSONException is thrown; a missing "list" key gives
        // an empty array.
        JSONArray arr = new JSONObject(request(apiUrl(pathAndQuery), null)).optJSONArray("list");
        return arr != null ? arr : new JSONArray();
    }

    /** body 为 null 时 GET，否则以表单 POST；非 200 抛出服务器给的原因 */
    private String request(String url, String body) throws Exception {
        // The finally block disconnects on every path, including the throws below.
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Writing the body is what opens the connection for a POST; it is sent as UTF-8.
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // For a GET, this call is what actually sends the request.
            int code = conn.getResponseCode();
            if (code == 200) return read(conn.getInputStream());
            String err = "";
            // Any failure to read or parse the error body just leaves err empty, so the HTTP-code
            // message is used instead.
            try { err = new JSONObject(read(conn.getErrorStream())).optString("error", ""); } catch (Exception ignore) {}
            // 会话失效：丢掉 token，「刷新」会用保存的账号重新登录
            if (code == 401 && !url.contains("/api/login")) token = null;
            // This is a plain Exception, not an IOException, so the catch below lets it pass
            // through unchanged.
            throw new Exception(err.isEmpty() ? "服务器返回错误 (HTTP " + code + ")" : err);
        } catch (IOException e) {
            throw new Exception("无法连接服务器 " + url.replaceAll("/api/.*", "") + ": " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads until read returns 0 or -1, closes the stream and decodes UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return bos.toString("UTF-8");
    }

    private static String enc(String s) {
        // null becomes ""; URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
