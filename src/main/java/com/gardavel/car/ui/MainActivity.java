/*
 * Drives the main car-screen UI: a tabbed browser over all tracks, favorites, playlists, albums
 * and search, plus a now-playing panel with transport controls, a seek bar and scrolling lyrics.
 * Every GardaVelApi fetch runs on a new background thread and posts its result back with
 * runOnUiThread, where it replaces one of three cached lists and redraws the shared
 * BrowserAdapter. currentListMode decides which of those lists the adapter and the item-click
 * handler read, so each loader sets the mode before its data arrives. Playback is handed to a
 * bound MusicService, which calls back through the PlayerListener methods to update progress,
 * track info, play state and lyrics.
 */
package com.gardavel.car.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavel.car.R;
import com.gardavel.car.api.GardaVelApi;
import com.gardavel.car.model.Album;
import com.gardavel.car.model.LyricLine;
import com.gardavel.car.model.Playlist;
import com.gardavel.car.model.Track;
import com.gardavel.car.player.MusicService;
import com.gardavel.car.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a PlayerListener once the service is bound and unregisters in onDestroy
 * before unbinding, so callbacks reach this activity only while the binding exists.
 */
public class MainActivity extends Activity implements MusicService.PlayerListener {

    // ==== Views ====
    private TextView tvUserInfo;
    private Button btnTabAll, btnTabFav, btnTabPlaylists, btnTabAlbums, btnTabSearch;
    private Button btnTranscodeMode, btnSwitchAccount;
    private Button btnBackList, btnPlayAll, btnRefresh, btnDoSearch;

    /**
     * tvListEmpty serves as the loading message, the empty-list message and the error message at
     * once; showLoading and finishLoading are its only writers.
     */
    private TextView tvListTitle, tvListEmpty;
    private LinearLayout layoutSearchBar;
    private EditText etSearch;
    private ListView lvBrowser;
    private ListView lvLyrics;
    private TextView tvNoLyrics;

    private ImageView ivNowCover;
    private TextView tvNowTitle, tvNowArtist, tvNowBadge;
    private Button btnNowFav;
    private TextView tvTimeCurrent, tvTimeTotal;
    private SeekBar sbProgress;
    private Button btnMode, btnPrev, btnPlayPause, btnNext;

    // ==== Adapters ====
    private BrowserAdapter browserAdapter;
    private LyricAdapter lyricAdapter;

    // ==== Data Cache ====
    final List<Track> displayedTracks = new ArrayList<Track>();
    /**
     * Only the cache matching currentListMode is shown. Each is cleared and refilled inside one
     * UI-thread runnable when its loader finishes, so the adapter, which runs on the same thread,
     * never counts a partly filled list.
     */
    final List<Playlist> displayedPlaylists = new ArrayList<Playlist>();
    final List<Album> displayedAlbums = new ArrayList<Album>();
    private final List<LyricLine> displayedLyrics = new ArrayList<LyricLine>();
    /**
     * Index into displayedLyrics of the highlighted line; -1 means none, which makes the next
     * progress update highlight and scroll even when the first line is the match.
     */
    private int activeLyricIndex = -1;

    // ==== Service ====
    private MusicService musicService;
    /**
     * isBound records whether unbindService is still due in onDestroy; musicService stays null
     * until onServiceConnected runs, so every control checks it before use.
     */
    private boolean isBound = false;
    /**
     * True while a finger is on the seek bar; onProgressChanged then stops writing service
     * progress into the bar so the thumb is not pulled back mid-drag.
     */
    private boolean isUserSeeking = false;

    // ==== State Modes ====
    private int currentTab = TAB_ALL;
    /**
     * currentTab remembers the last tab so Back and Refresh can reload it through switchTab;
     * opening a playlist or album leaves it unchanged.
     */
    private static final int TAB_ALL = 0, TAB_FAV = 1, TAB_PLAYLISTS = 2, TAB_ALBUMS = 3, TAB_SEARCH = 4;
    /**
     * List modes are separate from tabs because All, Favorites, Search and both detail views all
     * show tracks.
     */
    static final int LIST_MODE_TRACKS = 0, LIST_MODE_PLAYLISTS = 1, LIST_MODE_ALBUMS = 2;
    int currentListMode = LIST_MODE_TRACKS;
    /**
     * Bumped by every list load and by the search tab; a loader shows its result or error only
     * while its number is still the newest, so a late reply never lands under another tab.
     */
    private int listLoadSeq = 0;

    /**
     * Binding completes asynchronously, so listener registration and the initial play-mode label
     * happen here rather than in onCreate.
     */
    private final ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder b = (MusicService.MusicBinder) service;
            musicService = b.getService();
            isBound = true;
            musicService.addListener(MainActivity.this);
            btnMode.setText(musicService.getPlayModeText());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the reference is dropped, so every control becomes a
            // no-op until the system reconnects and onServiceConnected runs again; the binding
            // itself stays, so onDestroy still unbinds.
            musicService = null;
        }
    };

    /**
     * Renders whole seconds as mm:ss, clamping negatives to zero; 125 gives 02:05, and minutes are
     * never folded into hours, so 6000 gives 100:00.
     */
    private static String formatSec(int sec) {
        if (sec < 0) sec = 0;
        return String.format("%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * Ends the loading text: shows the status label with message when showMessage is true,
     * otherwise hides it and leaves its text alone; loaders pass list.isEmpty(), so an empty
     * result shows the message and a non-empty one clears the loading text.
     */
    private void finishLoading(boolean showMessage, String message) {
        if (showMessage) tvListEmpty.setText(message);
        tvListEmpty.setVisibility(showMessage ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API singleton must be initialised before initViews, which reads the saved username
        // and transcode flag from it.
        final GardaVelApi api = GardaVelApi.getInstance();
        api.init(this);

        setContentView(R.layout.activity_main);
        initViews();

        // startService before bindService keeps the service running after this activity unbinds in
        // onDestroy, so playback can outlive the screen; BIND_AUTO_CREATE creates it if it is not
        // yet running.
        Intent intent = new Intent(this, MusicService.class);
        startService(intent);
        isBound = bindService(intent, serviceConn, BIND_AUTO_CREATE);

        // 未登录时使用已保存的服务器和账号自动登录
        if (api.isLoggedIn()) {
            // With a live session the first tab loads at once; otherwise the saved server,
            // username and password are replayed in a background login below.
            switchTab(TAB_ALL);
        } else {
            showLoading("正在自动连接飞牛ID [" + api.getServerInput() + "] 账号 [" + api.getUsername() + "] ...");
            tvUserInfo.setText("连接中: " + api.getUsername());
            // login does network work, so it runs off the UI thread, and both outcomes hop back
            // with runOnUiThread before touching any view.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        api.login(MainActivity.this, api.getServerInput(), api.getUsername(), api.getPassword());
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                tvUserInfo.setText(api.getUsername() + " (已连接)");
                                Toast.makeText(MainActivity.this, "已自动登录飞牛音乐 (" + api.getUsername() + ")", Toast.LENGTH_SHORT).show();
                                // The first tab loads only after the login succeeds, so the list
                                // fetch never starts without a session.
                                switchTab(TAB_ALL);
                            }
                        });
                    } catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                tvUserInfo.setText("未连接 (点击底部设置)");
                                // On failure the label keeps the exception message visible;
                                // Refresh retries with the same saved credentials.
                                finishLoading(true, "自动登录 [" + api.getServerInput() + "] 未连通:\n" + e.getMessage() + "\n\n可点右上角「刷新」重试，或点左下角「连接设置 / 账号」修改地址");
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Looks up every view and wires all listeners; it has to run after setContentView and before
     * anything calls switchTab, because handlers and loaders use these fields directly.
     */
    private void initViews() {
        tvUserInfo = findViewById(R.id.tv_user_info);
        btnTabAll = findViewById(R.id.btn_tab_all);
        btnTabFav = findViewById(R.id.btn_tab_fav);
        btnTabPlaylists = findViewById(R.id.btn_tab_playlists);
        btnTabAlbums = findViewById(R.id.btn_tab_albums);
        btnTabSearch = findViewById(R.id.btn_tab_search);
        btnTranscodeMode = findViewById(R.id.btn_transcode_mode);
        btnSwitchAccount = findViewById(R.id.btn_switch_account);

        btnBackList = findViewById(R.id.btn_back_list);
        tvListTitle = findViewById(R.id.tv_list_title);
        btnPlayAll = findViewById(R.id.btn_play_all);
        btnRefresh = findViewById(R.id.btn_refresh);
        layoutSearchBar = findViewById(R.id.layout_search_bar);
        etSearch = findViewById(R.id.et_search);
        btnDoSearch = findViewById(R.id.btn_do_search);
        tvListEmpty = findViewById(R.id.tv_list_empty);
        lvBrowser = findViewById(R.id.lv_browser);

        ivNowCover = findViewById(R.id.iv_now_cover);
        tvNowTitle = findViewById(R.id.tv_now_title);
        tvNowArtist = findViewById(R.id.tv_now_artist);
        tvNowBadge = findViewById(R.id.tv_now_badge);
        btnNowFav = findViewById(R.id.btn_now_fav);

        lvLyrics = findViewById(R.id.lv_lyrics);
        tvNoLyrics = findViewById(R.id.tv_no_lyrics);
        tvTimeCurrent = findViewById(R.id.tv_time_current);
        tvTimeTotal = findViewById(R.id.tv_time_total);
        sbProgress = findViewById(R.id.sb_progress);
        btnMode = findViewById(R.id.btn_mode);
        btnPrev = findViewById(R.id.btn_prev);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnNext = findViewById(R.id.btn_next);

        String un = GardaVelApi.getInstance().getUsername();
        // An empty saved username shows a generic connected label instead of a blank account line.
        tvUserInfo.setText(un.isEmpty() ? "已连接 NAS" : "账号: " + un);
        updateTranscodeBtnText();

        // Adapters
        browserAdapter = new BrowserAdapter();
        lvBrowser.setAdapter(browserAdapter);
        lyricAdapter = new LyricAdapter();
        lvLyrics.setAdapter(lyricAdapter);

        // Listeners
        btnTabAll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { switchTab(TAB_ALL); } });
        btnTabFav.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { switchTab(TAB_FAV); } });
        btnTabPlaylists.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { switchTab(TAB_PLAYLISTS); } });
        btnTabAlbums.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { switchTab(TAB_ALBUMS); } });
        btnTabSearch.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { switchTab(TAB_SEARCH); } });

        // ==== 无损自动转码/原流直连切换开关 ====
        btnTranscodeMode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                GardaVelApi api = GardaVelApi.getInstance();
                boolean target = !api.isAutoTranscode();
                // Flips the auto-transcode flag held by GardaVelApi, then relabels the button by
                // reading the flag back, so the label matches what the API stores.
                api.setAutoTranscode(MainActivity.this, target);
                updateTranscodeBtnText();
                Toast.makeText(MainActivity.this, target ? "已开启：FLAC/无损自动转码流式播放 (推荐 4.3 车机)" : "已切换：优先尝试原文件直连播放", Toast.LENGTH_SHORT).show();
            }
        });

        btnSwitchAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Logs out, opens LoginActivity and finishes this activity; onDestroy then removes
                // the listener and unbinds.
                GardaVelApi.getInstance().logout(MainActivity.this);
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });

        // 列表内快捷操作
        btnBackList.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { switchTab(currentTab); } });

        btnPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Play All applies only to track lists; it queues the whole displayed list
                // starting at index 0.
                if (currentListMode != LIST_MODE_TRACKS) return;
                if (!displayedTracks.isEmpty() && musicService != null) {
                    musicService.setQueueAndPlay(displayedTracks, 0);
                }
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final GardaVelApi api = GardaVelApi.getInstance();
                // When the session is gone, Refresh retries the saved login in the background and
                // reloads the current tab on success; with a session it only reloads the current
                // tab.
                if (!api.isLoggedIn()) {
                    showLoading("正在重新连接 [" + api.getServerInput() + "] ...");
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try {
                                api.login(MainActivity.this, api.getServerInput(), api.getUsername(), api.getPassword());
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        tvUserInfo.setText(api.getUsername() + " (已连接)");
                                        // currentTab is read when the login completes, so a tab
                                        // tapped during the login is the one reloaded.
                                        switchTab(currentTab);
                                    }
                                });
                            } catch (final Exception e) {
                                runOnUiThread(new Runnable() {
                                    @Override public void run() { finishLoading(true, "连接失败: " + e.getMessage()); }
                                });
                            }
                        }
                    }).start();
                } else {
                    switchTab(currentTab);
                }
            }
        });

        btnDoSearch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { performSearch(); }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same search as the button; returning true
                // consumes it, while other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        lvBrowser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // A tap means different things per mode: in track mode the whole displayed list
                // goes to the service starting at the tapped row; in playlist and album mode it
                // opens that container's tracks. The bounds checks keep each lookup inside the
                // current cache.
                if (currentListMode == LIST_MODE_TRACKS) {
                    if (pos < 0 || pos >= displayedTracks.size()) return;
                    if (musicService != null) {
                        musicService.setQueueAndPlay(displayedTracks, pos);
                        // Redraws rows so the now-playing highlight is recomputed against the
                        // service's current track.
                        browserAdapter.notifyDataSetChanged();
                    }
                } else if (currentListMode == LIST_MODE_PLAYLISTS) {
                    if (pos < 0 || pos >= displayedPlaylists.size()) return;
                    Playlist pl = displayedPlaylists.get(pos);
                    loadPlaylistDetail(pl);
                } else if (currentListMode == LIST_MODE_ALBUMS) {
                    if (pos < 0 || pos >= displayedAlbums.size()) return;
                    Album al = displayedAlbums.get(pos);
                    loadAlbumDetail(al);
                }
            }
        });

        // 播放控制区
        btnNowFav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleCurrentTrackFavorite(); }
        });

        btnMode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (musicService != null) {
                    // Mode cycling lives in the service; the label is read back from it after each
                    // step.
                    musicService.cyclePlayMode();
                    btnMode.setText(musicService.getPlayModeText());
                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (musicService != null) musicService.playPrev(); }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (musicService != null) musicService.togglePlayPause(); }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (musicService != null) musicService.playNext(true); }
        });

        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Seek bar progress is in seconds, as formatSec and seekToSeconds both treat it;
                // while dragging, only the time label follows the thumb.
                if (fromUser) tvTimeCurrent.setText(formatSec(progress));
            }

            @Override public void onStartTrackingTouch(SeekBar sb) { isUserSeeking = true; }

            @Override public void onStopTrackingTouch(SeekBar sb) {
                // The seek is sent once on release rather than on every change, and isUserSeeking
                // is cleared first so the next service update is drawn again.
                isUserSeeking = false;
                if (musicService != null) musicService.seekToSeconds(sb.getProgress());
            }
        });
    }

    private void updateTranscodeBtnText() {
        boolean on = GardaVelApi.getInstance().isAutoTranscode();
        btnTranscodeMode.setText(on ? "无损:自动转码" : "无损:原流直连");
    }

    /**
     * Highlights the chosen tab, hides Back (the detail views show it again), shows the search bar
     * only on the search tab, then starts that tab's loader. The search tab fetches nothing: it
     * switches to track mode and redraws whatever displayedTracks already holds until
     * performSearch replaces it.
     */
    private void switchTab(int tab) {
        currentTab = tab;
        btnTabAll.setSelected(tab == TAB_ALL);
        btnTabFav.setSelected(tab == TAB_FAV);
        btnTabPlaylists.setSelected(tab == TAB_PLAYLISTS);
        btnTabAlbums.setSelected(tab == TAB_ALBUMS);
        btnTabSearch.setSelected(tab == TAB_SEARCH);

        btnBackList.setVisibility(View.GONE);
        layoutSearchBar.setVisibility(tab == TAB_SEARCH ? View.VISIBLE : View.GONE);

        if (tab == TAB_ALL) {
            tvListTitle.setText("全部歌曲"); loadAllTracks();
        } else if (tab == TAB_FAV) {
            tvListTitle.setText("我的收藏"); loadFavoriteTracks();
        } else if (tab == TAB_PLAYLISTS) {
            tvListTitle.setText("我的歌单"); loadPlaylists();
        } else if (tab == TAB_ALBUMS) {
            tvListTitle.setText("专辑列表"); loadAlbums();
        } else if (tab == TAB_SEARCH) {
            tvListTitle.setText("搜索歌曲"); currentListMode = LIST_MODE_TRACKS; btnPlayAll.setVisibility(View.VISIBLE);
            listLoadSeq++;
            browserAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every loader follows one pattern: set currentListMode and Play All, show a loading message,
     * fetch on a new thread, then on the UI thread refill the matching cache, put the count in the
     * title, redraw, and show the empty message only when nothing came back. An exception replaces
     * the loading text with its message. A result or error that arrives after a newer load began
     * is dropped.
     */
    private void loadAllTracks() {
        currentListMode = LIST_MODE_TRACKS;
        btnPlayAll.setVisibility(View.VISIBLE);
        showLoading("正在加载全部歌曲...");
        final int seq = ++listLoadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Track> list = GardaVelApi.getInstance().getTrackList(1, 200);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (seq != listLoadSeq) return;
                            displayedTracks.clear(); displayedTracks.addAll(list);
                            tvListTitle.setText("全部歌曲 (" + list.size() + ")");
                            browserAdapter.notifyDataSetChanged();
                            finishLoading(list.isEmpty(), "曲库暂无歌曲");
                        }
                    });
                } catch (final Exception e) { runOnUiThread(new Runnable() { @Override public void run() { if (seq == listLoadSeq) finishLoading(true, "加载失败: " + e.getMessage()); } }); }
            }
        }).start();
    }

    /**
     * Same flow as loadAllTracks, with favorites filling displayedTracks.
     */
    private void loadFavoriteTracks() {
        currentListMode = LIST_MODE_TRACKS;
        btnPlayAll.setVisibility(View.VISIBLE);
        showLoading("正在加载收藏歌曲...");
        final int seq = ++listLoadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Track> list = GardaVelApi.getInstance().getFavoriteTracks();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (seq != listLoadSeq) return;
                            displayedTracks.clear(); displayedTracks.addAll(list);
                            tvListTitle.setText("我的收藏 (" + list.size() + ")");
                            browserAdapter.notifyDataSetChanged();
                            finishLoading(list.isEmpty(), "暂无收藏歌曲");
                        }
                    });
                } catch (final Exception e) { runOnUiThread(new Runnable() { @Override public void run() { if (seq == listLoadSeq) finishLoading(true, "加载失败: " + e.getMessage()); } }); }
            }
        }).start();
    }

    private void loadPlaylists() {
        currentListMode = LIST_MODE_PLAYLISTS;
        // Play All is hidden because it acts only in track mode.
        btnPlayAll.setVisibility(View.GONE);
        showLoading("正在加载歌单...");
        final int seq = ++listLoadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Playlist> list = GardaVelApi.getInstance().getPlaylists();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (seq != listLoadSeq) return;
                            displayedPlaylists.clear(); displayedPlaylists.addAll(list);
                            tvListTitle.setText("我的歌单 (" + list.size() + ")");
                            browserAdapter.notifyDataSetChanged();
                            finishLoading(list.isEmpty(), "暂无自建歌单");
                        }
                    });
                } catch (final Exception e) { runOnUiThread(new Runnable() { @Override public void run() { if (seq == listLoadSeq) finishLoading(true, "加载歌单失败: " + e.getMessage()); } }); }
            }
        }).start();
    }

    private void loadPlaylistDetail(final Playlist pl) {
        // Opens a playlist's tracks in track mode and shows Back; currentTab stays on playlists,
        // so Back reloads the playlist list. The title shows the name at once and gains the count
        // when the tracks arrive.
        currentListMode = LIST_MODE_TRACKS;
        btnBackList.setVisibility(View.VISIBLE);
        btnPlayAll.setVisibility(View.VISIBLE);
        tvListTitle.setText(pl.name);
        showLoading("正在打开歌单: " + pl.name + "...");
        final int seq = ++listLoadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Track> list = GardaVelApi.getInstance().getPlaylistTracks(pl.guid);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (seq != listLoadSeq) return;
                            displayedTracks.clear(); displayedTracks.addAll(list);
                            tvListTitle.setText(pl.name + " (" + list.size() + ")");
                            browserAdapter.notifyDataSetChanged();
                            finishLoading(list.isEmpty(), "该歌单内暂无歌曲");
                        }
                    });
                } catch (final Exception e) { runOnUiThread(new Runnable() { @Override public void run() { if (seq == listLoadSeq) finishLoading(true, "歌单加载失败: " + e.getMessage()); } }); }
            }
        }).start();
    }

    private void loadAlbums() {
        // Mirrors loadPlaylists for albums, filling displayedAlbums in album mode.
        currentListMode = LIST_MODE_ALBUMS;
        btnPlayAll.setVisibility(View.GONE);
        showLoading("正在加载专辑...");
        final int seq = ++listLoadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Album> list = GardaVelApi.getInstance().getAlbums(1, 100);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (seq != listLoadSeq) return;
                            displayedAlbums.clear(); displayedAlbums.addAll(list);
                            tvListTitle.setText("专辑列表 (" + list.size() + ")");
                            browserAdapter.notifyDataSetChanged();
                            finishLoading(list.isEmpty(), "暂无专辑");
                        }
                    });
                } catch (final Exception e) { runOnUiThread(new Runnable() { @Override public void run() { if (seq == listLoadSeq) finishLoading(true, "加载专辑失败: " + e.getMessage()); } }); }
            }
        }).start();
    }

    private void loadAlbumDetail(final Album al) {
        // Same as loadPlaylistDetail but for an album's guid; Back returns to the album list
        // because currentTab is still the albums tab.
        currentListMode = LIST_MODE_TRACKS;
        btnBackList.setVisibility(View.VISIBLE);
        btnPlayAll.setVisibility(View.VISIBLE);
        tvListTitle.setText(al.name);
        showLoading("正在打开专辑: " + al.name + "...");
        final int seq = ++listLoadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Track> list = GardaVelApi.getInstance().getAlbumTracks(al.guid);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (seq != listLoadSeq) return;
                            displayedTracks.clear(); displayedTracks.addAll(list);
                            tvListTitle.setText(al.name + " (" + list.size() + ")");
                            browserAdapter.notifyDataSetChanged();
                            finishLoading(list.isEmpty(), "该专辑内暂无歌曲");
                        }
                    });
                } catch (final Exception e) { runOnUiThread(new Runnable() { @Override public void run() { if (seq == listLoadSeq) finishLoading(true, "专辑加载失败: " + e.getMessage()); } }); }
            }
        }).start();
    }

    private void performSearch() {
        final String kw = etSearch.getText().toString().trim();
        // Blank or whitespace-only input does nothing.
        if (kw.isEmpty()) return;
        // Any failure while hiding the keyboard is swallowed so it cannot stop the search.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        } catch (Exception ignored) {}

        // The trimmed keyword is captured in a final local so the worker thread uses the value
        // from the moment of the tap.
        currentListMode = LIST_MODE_TRACKS;
        btnPlayAll.setVisibility(View.VISIBLE);
        showLoading("正在搜索: " + kw + "...");
        final int seq = ++listLoadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Track> list = GardaVelApi.getInstance().searchTracks(kw);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (seq != listLoadSeq) return;
                            displayedTracks.clear(); displayedTracks.addAll(list);
                            tvListTitle.setText("搜索结果 (" + list.size() + ")");
                            browserAdapter.notifyDataSetChanged();
                            finishLoading(list.isEmpty(), "未找到匹配的歌曲");
                        }
                    });
                } catch (final Exception e) { runOnUiThread(new Runnable() { @Override public void run() { if (seq == listLoadSeq) finishLoading(true, "搜索失败: " + e.getMessage()); } }); }
            }
        }).start();
    }

    private void showLoading(String text) {
        // Always shows the label with the given text; finishLoading is what hides it again.
        tvListEmpty.setText(text);
        tvListEmpty.setVisibility(View.VISIBLE);
    }

    private void toggleCurrentTrackFavorite() {
        // The new state is the opposite of the track's current flag. It is sent to the server off
        // the UI thread and written to the Track only after the call returns without error, so a
        // failed request leaves both the object and the button unchanged.
        if (musicService == null || musicService.getCurrentTrack() == null) return;
        final Track t = musicService.getCurrentTrack();
        final boolean targetFav = !t.isFavorite;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    GardaVelApi.getInstance().setFavorite(t.guid, targetFav);
                    t.isFavorite = targetFav;
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            updateFavButton(t.isFavorite);
                            Toast.makeText(MainActivity.this, targetFav ? "已加入我的收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() { Toast.makeText(MainActivity.this, "操作失败: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
                    });
                }
            }
        }).start();
    }

    private void updateFavButton(boolean fav) {
        // #F87171 marks a favorite; #F8FAFC is the same normal text colour the browser rows use.
        btnNowFav.setText(fav ? "♥ 已收藏" : "♡ 收藏");
        btnNowFav.setTextColor(Color.parseColor(fav ? "#F87171" : "#F8FAFC"));
    }

    /**
     * Picks the last lyric line whose start is at or before positionMs and stops at the first
     * later line, which relies on lines ascending by timeMs. With starts at 0, 3000 and 6000 ms
     * and positionMs 5000 it picks index 1; before the first start it stays at 0. Redraw and
     * scroll happen only when the index changes, so each progress tick costs one scan.
     */
    private void updateActiveLyricLine(int positionMs) {
        if (displayedLyrics.isEmpty()) return;
        int idx = 0;
        for (int i = 0; i < displayedLyrics.size(); i++) {
            if (positionMs >= displayedLyrics.get(i).timeMs) idx = i;
            else break;
        }
        if (idx != activeLyricIndex) {
            activeLyricIndex = idx;
            lyricAdapter.notifyDataSetChanged();
            // 平滑滚动，使当前歌词行位于列表上方三分之一处
            int offset = lvLyrics.getHeight() / 3;
            lvLyrics.smoothScrollToPositionFromTop(activeLyricIndex, offset, 250);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding so no callback reaches a destroyed activity;
        // because the service was also started, it keeps running.
        if (isBound) {
            if (musicService != null) musicService.removeListener(this);
            unbindService(serviceConn);
            isBound = false;
        }
        super.onDestroy();
    }

    // ==== PlayerListener 回调实现 ====
    @Override
    public void onProgressChanged(int currentPos, int duration, int lyricPositionMs) {
        // While the user drags, the bar and time label freeze, but the lyric highlight still
        // follows lyricPositionMs, which the service passes separately in milliseconds.
        if (!isUserSeeking) {
            // The max changes only when a positive duration differs from it, so a zero duration
            // from a track still loading keeps the previous range.
            if (duration > 0 && sbProgress.getMax() != duration) {
                sbProgress.setMax(duration);
                tvTimeTotal.setText(formatSec(duration));
            }
            sbProgress.setProgress(currentPos);
            tvTimeCurrent.setText(formatSec(currentPos));
        }
        updateActiveLyricLine(lyricPositionMs);
    }

    @Override
    public void onTrackChanged(Track t, String transcodeStatusText) {
        // A null track is ignored, leaving the previous track's info on screen.
        if (t == null) return;
        tvNowTitle.setText(t.title);
        tvNowArtist.setText(t.artistName + " · " + t.albumName);
        tvNowBadge.setText(transcodeStatusText);
        updateFavButton(t.isFavorite);

        // The cover is loaded through the ImageLoader singleton, with ic_launcher as the fallback
        // image.
        ImageLoader.getInstance().loadCover(t.coverId, 320, ivNowCover, R.drawable.ic_launcher);

        // A duration of zero or less keeps the old range until onProgressChanged reports a
        // positive one.
        if (t.duration > 0) {
            sbProgress.setMax(t.duration);
            tvTimeTotal.setText(formatSec(t.duration));
        }
        // Redraws the browser so the highlighted row moves to the new track.
        browserAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying, boolean isBufferOrSeek) {
        // Buffering or seeking takes precedence over the play/pause label.
        if (isBufferOrSeek) {
            btnPlayPause.setText("缓冲中...");
        } else {
            btnPlayPause.setText(isPlaying ? "⏸ 暂停" : "▶ 播放");
        }
    }

    @Override
    public void onLyricsLoaded(List<LyricLine> lyrics) {
        displayedLyrics.clear();
        if (lyrics != null) displayedLyrics.addAll(lyrics);
        activeLyricIndex = -1;
        lyricAdapter.notifyDataSetChanged();
        tvNoLyrics.setVisibility(displayedLyrics.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(String msg) {
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    // ==========================================
    // 列表适配器：Browser ListView
    // ==========================================
    private class BrowserAdapter extends BaseAdapter {
        /**
         * getCount must pick the same cache that getView reads for the current mode, otherwise
         * getView would index past the list.
         */
        @Override public int getCount() {
            return (currentListMode == LIST_MODE_PLAYLISTS) ? displayedPlaylists.size() :
                   (currentListMode == LIST_MODE_ALBUMS) ? displayedAlbums.size() : displayedTracks.size();
        }
        @Override public Object getItem(int pos) { return null; }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Rows reuse convertView through a ViewHolder tag, so each branch sets every text and
            // colour it uses instead of inheriting them from whatever the recycled view last
            // showed.
            ViewHolder h;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_track, parent, false);
                h = new ViewHolder();
                h.tvIndex = convertView.findViewById(R.id.tv_item_index);
                h.tvTitle = convertView.findViewById(R.id.tv_item_title);
                h.tvSub = convertView.findViewById(R.id.tv_item_subtitle);
                h.tvBadge = convertView.findViewById(R.id.tv_item_badge);
                h.tvDuration = convertView.findViewById(R.id.tv_item_duration);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            CoverHelper.bind(MainActivity.this, convertView, pos);

            // Row numbers are 1-based and zero-padded to two digits: position 0 shows 01, position
            // 99 shows 100.
            h.tvIndex.setText(String.format("%02d", pos + 1));
            if (currentListMode == LIST_MODE_TRACKS) {
                Track t = displayedTracks.get(pos);
                Track current = musicService != null ? musicService.getCurrentTrack() : null;
                // The playing row is matched by guid against the service's current track rather
                // than by position, so the highlight survives list reloads.
                boolean isPlaying = current != null && current.guid.equals(t.guid);

                h.tvTitle.setText(t.title);
                h.tvTitle.setTextColor(isPlaying ? Color.parseColor("#60A5FA") : Color.parseColor("#F8FAFC"));
                h.tvIndex.setTextColor(isPlaying ? Color.parseColor("#60A5FA") : Color.parseColor("#64748B"));

                h.tvSub.setText(t.artistName + " · " + t.albumName);

                // 显示音频格式徽标
                String fmt = t.format == null || t.format.isEmpty() ? "AUDIO" : t.format.toUpperCase();
                // Tracks with a null or empty format show AUDIO; all others show the format
                // upper-cased.
                h.tvBadge.setText(fmt);
                h.tvBadge.setVisibility(View.VISIBLE);
                h.tvDuration.setText(t.getFormattedDuration());

            } else if (currentListMode == LIST_MODE_PLAYLISTS) {
                Playlist pl = displayedPlaylists.get(pos);
                h.tvTitle.setText(pl.name);
                h.tvTitle.setTextColor(Color.parseColor("#F8FAFC"));
                h.tvIndex.setTextColor(Color.parseColor("#64748B"));
                h.tvSub.setText("点按进入查看");
                h.tvBadge.setText("歌单");
                h.tvDuration.setText("进入 →");

            } else if (currentListMode == LIST_MODE_ALBUMS) {
                Album al = displayedAlbums.get(pos);
                h.tvTitle.setText(al.name);
                h.tvTitle.setTextColor(Color.parseColor("#F8FAFC"));
                h.tvIndex.setTextColor(Color.parseColor("#64748B"));
                // trackCount comes from the album record itself, not from a fetch of its tracks.
                h.tvSub.setText("专辑 · 共 " + al.trackCount + " 首歌曲");
                h.tvBadge.setText("专辑");
                h.tvDuration.setText("进入 →");
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvIndex, tvTitle, tvSub, tvBadge, tvDuration;
        }
    }

    // ==========================================
    // 列表适配器：Lyrics ListView
    // ==========================================
    private class LyricAdapter extends BaseAdapter {
        /**
         * Reads displayedLyrics directly, so onLyricsLoaded must notify after replacing it.
         */
        @Override public int getCount() { return displayedLyrics.size(); }
        @Override public Object getItem(int pos) { return displayedLyrics.get(pos); }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_lyric, parent, false);
                tv = convertView.findViewById(R.id.tv_lyric_line);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }

            tv.setText(displayedLyrics.get(pos).text);
            // The active line is enlarged from 22 to 30 sp and recoloured; every recycled row is
            // reset here so only activeLyricIndex stays highlighted.
            if (pos == activeLyricIndex) {
                tv.setTextColor(Color.parseColor("#60A5FA")); // 歌词播放高亮
                tv.setTextSize(30);
            } else {
                tv.setTextColor(Color.parseColor("#94A3B8")); // 普通灰度歌词
                tv.setTextSize(22);
            }
            return convertView;
        }
    }
}
