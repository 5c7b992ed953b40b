package com.gardavel.car;

public final class R {
    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class layout {
        public static final int activity_login = 2130903040;
        public static final int activity_main = 2130903041;
        public static final int item_lyric = 2130903042;
        public static final int item_track = 2130903043;
    }

    public static final class id {
        public static final int btn_back_list = 2131034126;
        public static final int btn_do_search = 2131034132;
        public static final int btn_fill_default = 2131034112;
        public static final int btn_login = 2131034117;
        public static final int btn_mode = 2131034145;
        public static final int btn_next = 2131034148;
        public static final int btn_now_fav = 2131034139;
        public static final int btn_play_all = 2131034128;
        public static final int btn_play_pause = 2131034147;
        public static final int btn_prev = 2131034146;
        public static final int btn_refresh = 2131034129;
        public static final int btn_switch_account = 2131034125;
        public static final int btn_tab_albums = 2131034122;
        public static final int btn_tab_all = 2131034119;
        public static final int btn_tab_fav = 2131034120;
        public static final int btn_tab_playlists = 2131034121;
        public static final int btn_tab_search = 2131034123;
        public static final int btn_transcode_mode = 2131034124;
        public static final int et_password = 2131034115;
        public static final int et_search = 2131034131;
        public static final int et_server = 2131034113;
        public static final int et_username = 2131034114;
        public static final int iv_item_cover = 2131034155;
        public static final int iv_now_cover = 2131034135;
        public static final int layout_search_bar = 2131034130;
        public static final int lv_browser = 2131034134;
        public static final int lv_lyrics = 2131034140;
        public static final int sb_progress = 2131034143;
        public static final int tv_item_badge = 2131034153;
        public static final int tv_item_duration = 2131034154;
        public static final int tv_item_index = 2131034150;
        public static final int tv_item_subtitle = 2131034152;
        public static final int tv_item_title = 2131034151;
        public static final int tv_list_empty = 2131034133;
        public static final int tv_list_title = 2131034127;
        public static final int tv_login_status = 2131034116;
        public static final int tv_lyric_line = 2131034149;
        public static final int tv_no_lyrics = 2131034141;
        public static final int tv_now_artist = 2131034137;
        public static final int tv_now_badge = 2131034138;
        public static final int tv_now_title = 2131034136;
        public static final int tv_time_current = 2131034142;
        public static final int tv_time_total = 2131034144;
        public static final int tv_user_info = 2131034118;
    }

    public static final class drawable {
        public static final int bg_badge = 2130837504;
        public static final int bg_btn_control = 2130837505;
        public static final int bg_btn_nav = 2130837506;
        public static final int bg_btn_play_circle = 2130837507;
        public static final int bg_card = 2130837508;
        public static final int bg_input = 2130837509;
        public static final int ic_launcher = 2130837510;
    }

    public static final class attr {
    }
}
