package com.jalvalor.iptv;

public final class R {

    private R() { }

    public static final class color {
        private color() { }

        public static int ci_bg         = 2131099695;
        public static int ci_surface    = 2131099699;
        public static int ci_surface_hi = 2131099700;
        public static int ci_teal       = 2131099701;
        public static int ci_teal_dark  = 2131099702;
        public static int ci_gold       = 2131099698;
        public static int ci_error      = 2131099696;
        public static int ci_text       = 2131099703;
        public static int ci_text_dim   = 2131099704;
        public static int ci_focus      = 2131099697;

        public static int ic_launcher_background = 2131099760;
    }

    public static final class layout { private layout() { } public static int activity_main = 2131558429;
        public static int activity_series = 2131558432;
        public static int activity_player = 2131558430;
        public static int activity_guide = 2131558428;
        public static int activity_playlists = 2131558431;
        public static int item_playlist = 2131558466;
        public static int item_category = 2131558462;
        public static int item_channel = 2131558463;
        public static int item_episode = 2131558464;
        public static int item_guide_row = 2131558465;
        public static int dialog_add_playlist = 2131558449;
    }

    public static final class id { private id() { } public static int tabs = 2131362341;
        public static int tabLive = 2131362336;
        public static int tabMovies = 2131362338;
        public static int tabSeries = 2131362340;
        public static int tabRadio = 2131362339;
        public static int categories = 2131361908;
        public static int playlistList = 2131362248;
        public static int typeXtream = 2131362394;
        public static int typeM3uUrl = 2131362393;
        public static int typeM3uFile = 2131362392;
        public static int typeGroup = 2131362391;
        public static int inName = 2131362098;
        public static int inUrl = 2131362100;
        public static int inUser = 2131362101;
        public static int inPass = 2131362099;
        public static int inEpg = 2131362097;
        public static int btnAdd = 2131361894;
        public static int btnPickFile = 2131361898;
        public static int playerView = 2131362247;
        public static int grid = 2131362075;
        public static int episodes = 2131361993;
        public static int infoTitle = 2131362108;
        public static int infoOverlay = 2131362107;
        public static int radioPanel = 2131362258;
        public static int emptyView = 2131361985;
        public static int btnPlaylists = 2131361899;
        public static int btnRefresh = 2131361900;
        public static int btnGuide = 2131361897;
        public static int title = 2131362373;
        public static int logo = 2131362126;
        public static int cover = 2131361939;
        public static int name = 2131362189;
        public static int subtitle = 2131362333;
        public static int fav = 2131362049;
        public static int chip = 2131361919;
        public static int progress = 2131362253;
        public static int now = 2131362209;
        public static int next = 2131362200;
        public static int nowProgress = 2131362210;
        public static int infoNow = 2131362106;
        public static int infoNext = 2131362105;
        public static int radioTitle = 2131362259;
        public static int radioArt = 2131362257;
        public static int epTitle = 2131361992;
        public static int epSub = 2131361991;
        public static int guideProgress = 2131362081;
        public static int guideEmpty = 2131362079;
        public static int plName = 2131362246;
        public static int plInfo = 2131362245;
        public static int plDelete = 2131362244;
        public static int btnCancel = 2131361896;
        public static int btnSave = 2131361901;
        public static int guideList = 2131362080;
        public static int emptyTitle = 2131361984;
        public static int emptyMsg = 2131361983;
        public static int btnAddFirst = 2131361895;
        public static int search = 2131362280;
    }

    public static final class drawable { private drawable() { } public static int ic_live = 2131230954;
        public static int ic_movie = 2131230959;
        public static int ic_series = 2131230969;
        public static int ic_radio = 2131230965;
        public static int ic_playlist = 2131230964;
        public static int ic_search = 2131230967;
        public static int ic_star = 2131230970;
        public static int ic_star_border = 2131230971;
        public static int ic_add = 2131230940;
        public static int ic_delete = 2131230950;
        public static int ic_refresh = 2131230966;
        public static int ic_guide = 2131230951;
        public static int ic_logo = 2131230955;
        public static int ic_launcher_foreground = 2131230953;
        public static int bg_card = 2131230841;
        public static int bg_chip = 2131230842;
        public static int bg_search = 2131230845;
        public static int bg_dialog = 2131230843;
        public static int bg_nav_item = 2131230844;
        public static int tv_banner = 2131231048;
    }

    public static final class string { private string() { } public static int app_name = 2131820575;
        public static int nav_live = 2131820765;
        public static int nav_movies = 2131820766;
        public static int nav_series = 2131820769;
        public static int nav_radio = 2131820768;
        public static int nav_playlists = 2131820767;
        public static int search_hint = 2131820784;
        public static int all_categories = 2131820573;
        public static int live_badge = 2131820660;
        public static int episodes = 2131820598;
        public static int season = 2131820789;
        public static int no_epg = 2131820770;
        public static int loading = 2131820661;
        public static int empty_section = 2131820596;
        public static int no_playlists_title = 2131820772;
        public static int no_playlists_msg = 2131820771;
        public static int add_playlist = 2131820571;
        public static int refresh = 2131820782;
        public static int tagline = 2131820794;
        public static int nav_guide = 2131820764;
        public static int xtream_login = 2131820797;
        public static int m3u_url = 2131820679;
        public static int m3u_file = 2131820678;
        public static int server_url = 2131820790;
        public static int username = 2131820796;
        public static int password = 2131820773;
        public static int epg_url_optional = 2131820597;
        public static int pick_file = 2131820779;
        public static int playlist_name = 2131820781;
        public static int delete = 2131820595;
        public static int save = 2131820783;
        public static int cancel = 2131820590;
        public static int updated = 2131820795;
        public static int added = 2131820572;
        public static int favorites = 2131820656;
        public static int playback_error = 2131820780;
    }

    public static final class mipmap { private mipmap() { } public static int ic_launcher = 2131689472; }

    public static final class style { private style() { } public static int Theme_ClearImage = 2131886664;
        public static int Theme_ClearImage_Player = 2131886666;
        public static int Theme_ClearImage_Dialog = 2131886665;
        public static int DialogField = 2131886370;
        public static int NavTab = 2131886423; }
}
