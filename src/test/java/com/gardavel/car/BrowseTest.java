package com.gardavel.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gardavel.car.api.GardaVelApi;
import com.gardavel.car.ui.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import nas.NasServer;

import org.junit.Test;

public class BrowseTest extends AppTestBase {

    @Test
    public void startLogsInWithTheSavedConnection() throws Exception {
        saveLogin();
        // The activity must therefore log in by itself at start, and the four rows appearing are
        // the proof that it did.
        GardaVelApi.getInstance().logout(app);   // 只留下保存的地址和账号
        final MainActivity a = startMain();
        waitFor("auto-login", () -> rows(a).size() == 4);
        // An automatic login shows the name with the "(已连接)" suffix, whereas LoginTest expects the
        // "账号: " form after a login typed on the login screen.
        assertEquals(USER + " (已连接)", text(a, R.id.tv_user_info));
    }

    @Test
    public void failedAutoLoginShowsWhyAndRefreshRetries() throws Exception {
        saveLogin();
        GardaVelApi.getInstance().logout(app);
        // The port is kept so that the server can come back later on the very address the saved
        // login points to.
        int port = nas.port();
        nas.stop();   // NAS 暂时连不上
        final MainActivity a = startMain();
        // The failed connection is reported asynchronously, so the test waits for the text and
        // then also requires the reason in the same empty-list message.
        waitFor("failure message", () -> text(a, R.id.tv_list_empty).contains("未连通"));
        assertTrue(text(a, R.id.tv_list_empty).contains("无法连接服务器"));

        // Restarting on the old port, at full speed, makes the saved address reachable again, so
        // the refresh button has to retry the login itself and not only the list.
        nas = NasServer.start(new File("stubs/library"), port, 0);
        click(a, R.id.btn_refresh);
        waitFor("songs after refresh", () -> rows(a).size() == 4);
        // Once songs load, the earlier failure message must be hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_list_empty).getVisibility());
    }

    @Test
    public void lostSessionShowsWhyAndRefreshLogsInAgain() throws Exception {
        saveLogin();
        // Here the token stays saved, so it is only the restart on the same port that makes the
        // server reject it.
        int port = nas.port();
        nas.stop();
        nas = NasServer.start(new File("stubs/library"), port, 0);   // 重启后旧 token 作废
        final MainActivity a = startMain();
        // Exact equality pins the "加载失败: " prefix followed by the reason.
        waitFor("session message", () -> text(a, R.id.tv_list_empty).equals("加载失败: 登录已失效，请重新登录"));
        // The rejected token must also clear the logged-in state, which is why the following
        // refresh performs a full login again.
        assertFalse(GardaVelApi.getInstance().isLoggedIn());
        click(a, R.id.btn_refresh);
        waitFor("songs after refresh", () -> rows(a).size() == 4);
    }

    @Test
    public void allSongsTabListsTheLibrary() throws Exception {
        final MainActivity a = startMainWithSongs();
        // Moving to favourites and waiting for its single row changes the list first, so coming
        // back proves the all-songs tab reloads instead of keeping old rows.
        click(a, R.id.btn_tab_fav);
        waitFor("favourites", () -> rows(a).size() == 1);
        click(a, R.id.btn_tab_all);
        waitFor("all songs", () -> rows(a).size() == 4);
        // Rows appear in the order the library returns them.
        assertEquals(Arrays.asList("夜路", "霓虹", "潮汐", "灯塔"), rows(a));
        assertEquals("全部歌曲 (4)", text(a, R.id.tv_list_title));
        assertTrue(a.findViewById(R.id.btn_tab_all).isSelected());
    }

    @Test
    public void lateListOfAnEarlierTabIsDropped() throws Exception {
        final MainActivity a = startMainWithSongs();
        int port = nas.port();
        nas.stop();
        Socket fav;
        // A plain socket bound to the same port, with a backlog of 8, takes the server's place so
        // the favourites request can be caught and held unanswered.
        try (ServerSocket hold = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))) {
            click(a, R.id.btn_tab_fav);
            while (true) {   // 收藏列表的请求先挂住不答
                fav = hold.accept();
                // Only the request line is read; any connection whose first line is not the
                // favourites call is closed and the loop accepts the next one.
                if (new BufferedReader(new InputStreamReader(fav.getInputStream())).readLine().contains("/api/favorites")) break;
                fav.close();
            }
        }
        // Closing the listening socket at the end of the try block frees the port for the new
        // server, while the held connection stays open.
        nas = NasServer.start(new File("stubs/library"), port, 0);
        saveLogin();   // 新起的 NAS 不认旧 token
        click(a, R.id.btn_tab_all);
        waitFor("all songs", () -> text(a, R.id.tv_list_title).equals("全部歌曲 (4)"));

        // The held favourites request is answered only now, after the all-songs list is showing;
        // 11 is the byte length of {"list":[]}.
        fav.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\n{\"list\":[]}".getBytes(StandardCharsets.US_ASCII));
        fav.close();
        // Success here means nothing changes, so there is no condition to wait on; fifty rounds of
        // 10 ms sleeps and idles give the late reply about half a second to land.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Had the stale favourites reply been applied, the title, the four rows or the hidden
        // empty message would have changed.
        assertEquals("全部歌曲 (4)", text(a, R.id.tv_list_title));
        assertEquals(4, rows(a).size());
        assertEquals(View.GONE, a.findViewById(R.id.tv_list_empty).getVisibility());
    }

    @Test
    public void favouritesTabListsFavourites() throws Exception {
        final MainActivity a = startMainWithSongs();
        click(a, R.id.btn_tab_fav);
        waitFor("favourites", () -> text(a, R.id.tv_list_title).equals("我的收藏 (1)"));
        assertEquals(Collections.singletonList("霓虹"), rows(a));
    }

    @Test
    public void playlistOpensItsSongsAndBackReturns() throws Exception {
        final MainActivity a = startMainWithSongs();
        click(a, R.id.btn_tab_playlists);
        // The playlists tab lists playlist rows, not songs, so play-all is hidden there.
        waitFor("playlists", () -> rows(a).equals(Collections.singletonList("开车听")));
        assertEquals(View.GONE, a.findViewById(R.id.btn_play_all).getVisibility());
        tapRow(a, 0);
        waitFor("playlist songs", () -> text(a, R.id.tv_list_title).equals("开车听 (2)"));
        // The songs come in playlist order, which differs from the library order checked in the
        // all-songs test.
        assertEquals(Arrays.asList("潮汐", "夜路"), rows(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_back_list).getVisibility());
        click(a, R.id.btn_back_list);
        waitFor("playlists again", () -> text(a, R.id.tv_list_title).equals("我的歌单 (1)"));
        assertEquals(View.GONE, a.findViewById(R.id.btn_back_list).getVisibility());
    }

    @Test
    public void albumOpensItsSongsAndBackReturns() throws Exception {
        final MainActivity a = startMainWithSongs();
        click(a, R.id.btn_tab_albums);
        waitFor("albums", () -> rows(a).equals(Arrays.asList("城市夜归", "海岸线")));
        // Row 1 is the second album in the list.
        tapRow(a, 1);
        waitFor("album songs", () -> text(a, R.id.tv_list_title).equals("海岸线 (2)"));
        assertEquals(Arrays.asList("潮汐", "灯塔"), rows(a));
        click(a, R.id.btn_back_list);
        waitFor("albums again", () -> text(a, R.id.tv_list_title).equals("专辑列表 (2)"));
    }

    @Test
    public void searchIgnoresBlankAndListsMatches() throws Exception {
        final MainActivity a = startMainWithSongs();
        click(a, R.id.btn_tab_search);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_search_bar).getVisibility());
        EditText et = a.findViewById(R.id.et_search);
        // Three spaces count as blank: the title keeps its tab heading, showing that no search
        // result was loaded.
        et.setText("   ");
        click(a, R.id.btn_do_search);
        assertEquals("搜索歌曲", text(a, R.id.tv_list_title));

        et.setText("海岸");
        // The keyboard's search action must start a search just as the button does.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "海岸" matches the album name 海岸线 and no song title, so both of that album's songs come
        // back.
        waitFor("album match", () -> text(a, R.id.tv_list_title).equals("搜索结果 (2)"));
        assertEquals(Arrays.asList("潮汐", "灯塔"), rows(a));
    }
}
