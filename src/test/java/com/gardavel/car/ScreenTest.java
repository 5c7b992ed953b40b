/*
 * Inflates the app's layouts and checks that each view id the code looks up is present with the
 * class it is cast to. check inflates the layout afresh on every call, finds each id and asserts
 * type.isInstance, which is also false for a missing view, so an absent id fails just as a wrong
 * type does. Subclasses pass, so checking an EditText as a TextView would also succeed.
 */
package com.gardavel.car;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

/** The layouts aapt built hold every view the code looks up, with the type it casts to. */
public class ScreenTest extends AppTestBase {

    @Test
    public void layoutsHoldEveryViewTheCodeLooksUp() {
        check(R.layout.activity_login, Button.class, R.id.btn_fill_default, R.id.btn_login);
        check(R.layout.activity_login, EditText.class, R.id.et_server, R.id.et_username, R.id.et_password);
        check(R.layout.activity_login, TextView.class, R.id.tv_login_status);
        // All sixteen buttons of the main screen are checked in one call, so one missing id stops
        // the test at the first failure.
        check(R.layout.activity_main, Button.class, R.id.btn_tab_all, R.id.btn_tab_fav, R.id.btn_tab_playlists,
                R.id.btn_tab_albums, R.id.btn_tab_search, R.id.btn_transcode_mode, R.id.btn_switch_account,
                R.id.btn_back_list, R.id.btn_play_all, R.id.btn_refresh, R.id.btn_do_search, R.id.btn_now_fav,
                R.id.btn_mode, R.id.btn_prev, R.id.btn_play_pause, R.id.btn_next);
        check(R.layout.activity_main, TextView.class, R.id.tv_user_info, R.id.tv_list_title, R.id.tv_list_empty,
                R.id.tv_now_title, R.id.tv_now_artist, R.id.tv_now_badge, R.id.tv_no_lyrics,
                R.id.tv_time_current, R.id.tv_time_total);
        check(R.layout.activity_main, EditText.class, R.id.et_search);
        check(R.layout.activity_main, LinearLayout.class, R.id.layout_search_bar);
        check(R.layout.activity_main, ListView.class, R.id.lv_browser, R.id.lv_lyrics);
        check(R.layout.activity_main, ImageView.class, R.id.iv_now_cover);
        check(R.layout.activity_main, SeekBar.class, R.id.sb_progress);
        check(R.layout.item_lyric, TextView.class, R.id.tv_lyric_line);
        check(R.layout.item_track, TextView.class, R.id.tv_item_index, R.id.tv_item_title,
                R.id.tv_item_subtitle, R.id.tv_item_badge, R.id.tv_item_duration);
        check(R.layout.item_track, ImageView.class, R.id.iv_item_cover);
    }

    private void check(int layout, Class<? extends View> type, int... ids) {
        // Inflating with a null parent needs no activity; the application context is enough for
        // layout and ids.
        View root = LayoutInflater.from(app).inflate(layout, null);
        for (int id : ids) {
            View v = root.findViewById(id);
            // The failure message is the id's resource entry name, which shows which view is
            // missing or of the wrong type.
            assertTrue(app.getResources().getResourceEntryName(id), type.isInstance(v));
        }
    }
}
