package de.drarora.streamy;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int accent_color_labels = 0x7f030000;
        public static final int catalog_refresh_interval_labels = 0x7f030001;
        public static final int controller_timeout_labels = 0x7f030002;
        public static final int epg_refresh_interval_labels = 0x7f030003;
        public static final int language_labels = 0x7f030005;
        public static final int list_header_labels = 0x7f030006;

        private array() {
        }
    }

    public static final class color {
        public static int accent_blue = 0x7f060019;
        public static int accent_blue_dark = 0x7f06001a;
        public static int accent_blue_light = 0x7f06001b;
        public static int accent_green = 0x7f06001c;
        public static int accent_green_dark = 0x7f06001d;
        public static int accent_green_light = 0x7f06001e;
        public static int accent_orange = 0x7f060021;
        public static int accent_orange_dark = 0x7f060022;
        public static int accent_orange_light = 0x7f060023;
        public static int accent_pink = 0x7f060024;
        public static int accent_pink_dark = 0x7f060025;
        public static int accent_pink_light = 0x7f060026;
        public static int accent_turquoise = 0x7f060027;
        public static int accent_turquoise_dark = 0x7f060028;
        public static int accent_turquoise_light = 0x7f060029;
        public static int blue = 0x7f060030;
        public static final int danger = 0x7f06003f;
        public static int ink = 0x7f060077;
        public static final int muted = 0x7f0603b1;
        public static int purple = 0x7f0603bd;
        public static final int purple_light = 0x7f0603be;
        public static final int success = 0x7f0603c5;
        public static int surface = 0x7f0603c6;
        public static int surface_focus = 0x7f0603c7;
        public static int surface_high = 0x7f0603c8;
        public static int warning = 0x7f0603d1;
        public static final int white = 0x7f0603d2;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_app = 0x7f080079;
        public static final int bg_focusable = 0x7f08007a;
        public static int bg_panel = 0x7f08007b;
        public static int bg_pill = 0x7f08007c;
        public static final int bg_player_overlay = 0x7f08007d;
        public static int bg_season_button = 0x7f08007e;
        public static int bg_source_type_section = 0x7f08007f;
        public static int fg_focus_outline = 0x7f0800de;
        public static final int ic_app = 0x7f0800df;
        public static int ic_arrow_back = 0x7f0800e0;
        public static int ic_settings = 0x7f0800f6;
        public static int tv_banner = 0x7f08018f;

        private drawable() {
        }
    }

    public static final class id {
        public static final int accentColorSpinner = 0x7f0a000f;
        public static final int addPlaylistButton = 0x7f0a0049;
        public static final int appearanceSectionTitle = 0x7f0a0054;
        public static final int artwork = 0x7f0a0056;
        public static final int automaticUpdateChecksSwitch = 0x7f0a005f;
        public static final int catalogRefreshIntervalSpinner = 0x7f0a0071;
        public static final int categorySpinner = 0x7f0a0072;
        public static final int channelList = 0x7f0a007a;
        public static final int channelListButton = 0x7f0a007b;
        public static final int channelListClose = 0x7f0a007c;
        public static final int channelListCurrent = 0x7f0a007d;
        public static final int channelListHint = 0x7f0a007e;
        public static final int channelListPanel = 0x7f0a007f;
        public static final int channelListScrim = 0x7f0a0080;
        public static final int channelListTop = 0x7f0a0081;
        public static final int channelRowEpg = 0x7f0a0082;
        public static final int channelRowNumber = 0x7f0a0083;
        public static final int channelRowTitle = 0x7f0a0084;
        public static final int channelTitleSwitch = 0x7f0a0085;
        public static final int checkUpdatesButton = 0x7f0a0086;
        public static final int contentRefreshSectionTitle = 0x7f0a0097;
        public static final int controllerTimeoutSpinner = 0x7f0a009a;
        public static final int deleteButton = 0x7f0a00a8;
        public static final int detailCast = 0x7f0a00b0;
        public static final int detailDescription = 0x7f0a00b1;
        public static final int detailDirector = 0x7f0a00b2;
        public static final int detailHero = 0x7f0a00b3;
        public static final int detailMetadata = 0x7f0a00b4;
        public static final int detailPlayButton = 0x7f0a00b5;
        public static final int detailTitle = 0x7f0a00b6;
        public static final int detailsBackButton = 0x7f0a00b7;
        public static final int detailsList = 0x7f0a00b8;
        public static final int detailsProgress = 0x7f0a00b9;
        public static final int detailsRoot = 0x7f0a00ba;
        public static final int detailsScreenTitle = 0x7f0a00bb;
        public static final int editPlaylistButton = 0x7f0a00d2;
        public static final int emptyText = 0x7f0a00d7;
        public static int epgGuideButton = 0x7f0a00de;
        public static int epgGuideClose = 0x7f0a00df;
        public static int epgGuideList = 0x7f0a00e0;
        public static int epgGuidePanel = 0x7f0a00e1;
        public static int epgGuideScrim = 0x7f0a00e2;
        public static int epgGuideStatus = 0x7f0a00e3;
        public static int epgGuideTitle = 0x7f0a00e4;
        public static final int epgInput = 0x7f0a00e5;
        public static int epgProgramDescription = 0x7f0a00e6;
        public static int epgProgramRoot = 0x7f0a00e7;
        public static int epgProgramStatus = 0x7f0a00e8;
        public static int epgProgramTime = 0x7f0a00e9;
        public static int epgProgramTitle = 0x7f0a00ea;
        public static final int epgRefreshIntervalSpinner = 0x7f0a00eb;
        public static final int episodeArtwork = 0x7f0a00ec;
        public static final int episodeRoot = 0x7f0a00ed;
        public static final int episodeSubtitle = 0x7f0a00ee;
        public static final int episodeTitle = 0x7f0a00ef;
        public static final int expiryInput = 0x7f0a0128;
        public static final int fileButton = 0x7f0a012a;
        public static final int formError = 0x7f0a013b;
        public static final int httpCheck = 0x7f0a0150;
        public static final int installedVersionText = 0x7f0a015b;
        public static final int itemRoot = 0x7f0a0160;
        public static final int kindText = 0x7f0a0164;
        public static final int languageSpinner = 0x7f0a0166;
        public static final int legalCheck = 0x7f0a016b;
        public static final int listHeaderContainer = 0x7f0a016f;
        public static final int listHeaderModeSpinner = 0x7f0a0170;
        public static final int liveButton = 0x7f0a0173;
        public static final int liveEpgPanel = 0x7f0a0174;
        public static final int liveEpgProgress = 0x7f0a0175;
        public static final int liveEpgTime = 0x7f0a0176;
        public static final int liveEpgTitle = 0x7f0a0177;
        public static final int liveNavigationBar = 0x7f0a0178;
        public static final int m3uFields = 0x7f0a017a;
        public static final int m3uInput = 0x7f0a017b;
        public static final int mainRoot = 0x7f0a017c;
        public static final int mediaList = 0x7f0a0196;
        public static final int moveDown = 0x7f0a01a3;
        public static final int moveUp = 0x7f0a01a4;
        public static final int moviesButton = 0x7f0a01a5;
        public static final int nameInput = 0x7f0a01bd;
        public static final int nextChannelButton = 0x7f0a01cb;
        public static final int orderText = 0x7f0a01e8;
        public static final int passwordInput = 0x7f0a01f2;
        public static final int playbackSectionTitle = 0x7f0a01f9;
        public static final int playerClock = 0x7f0a01fa;
        public static final int playerClockSwitch = 0x7f0a01fb;
        public static final int playerEpgSwitch = 0x7f0a01fc;
        public static final int playerTitle = 0x7f0a01fd;
        public static final int playerView = 0x7f0a01fe;
        public static final int playlistRefreshProgress = 0x7f0a01ff;
        public static final int playlistSourceSpinner = 0x7f0a0200;
        public static final int playlistStatusText = 0x7f0a0201;
        public static final int playlistsSectionTitle = 0x7f0a0202;
        public static final int previousChannelButton = 0x7f0a0207;
        public static final int progressBar = 0x7f0a0208;
        public static final int refreshPlaylistButton = 0x7f0a020e;
        public static final int releaseNotesSwitch = 0x7f0a020f;
        public static final int reorderButtons = 0x7f0a0210;
        public static final int saveButton = 0x7f0a021a;
        public static final int scrollToTopButton = 0x7f0a0223;
        public static final int searchInput = 0x7f0a0226;
        public static final int seasonButtons = 0x7f0a0231;
        public static final int seriesButton = 0x7f0a0235;
        public static final int serverInput = 0x7f0a0236;
        public static final int settingsBackButton = 0x7f0a0237;
        public static final int settingsButton = 0x7f0a0238;
        public static final int settingsRoot = 0x7f0a0239;
        public static final int sortSpinner = 0x7f0a0248;
        public static int sourceTypeDescription = 0x7f0a0249;
        public static final int sourceTypeSpinner = 0x7f0a024a;
        public static final int subtitleText = 0x7f0a0265;
        public static final int testButton = 0x7f0a0276;
        public static final int testProgress = 0x7f0a0277;
        public static final int titleText = 0x7f0a028c;
        public static final int updatesSectionTitle = 0x7f0a02a2;
        public static final int usernameInput = 0x7f0a02a4;
        public static final int whatsNewButton = 0x7f0a02b0;
        public static final int xtreamFields = 0x7f0a02ba;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_details = 0x7f0d001c;
        public static final int activity_main = 0x7f0d001d;
        public static final int activity_player = 0x7f0d001e;
        public static final int activity_settings = 0x7f0d001f;
        public static final int activity_source = 0x7f0d0020;
        public static final int item_detail_header = 0x7f0d003d;
        public static int item_epg_program = 0x7f0d003e;
        public static final int item_episode = 0x7f0d003f;
        public static final int item_media = 0x7f0d0040;
        public static final int item_media_poster = 0x7f0d0041;
        public static final int item_player_channel = 0x7f0d0042;
        public static final int item_season_button = 0x7f0d0043;
        public static final int item_season_selector = 0x7f0d0044;

        private layout() {
        }
    }

    public static final class string {
        public static int accent_color = 0x7f10001b;
        public static int active_playlist = 0x7f10001c;
        public static int add_playlist_button = 0x7f10001d;
        public static int add_source = 0x7f10001e;
        public static int add_source_button = 0x7f10001f;
        public static final int add_source_prompt = 0x7f100020;
        public static final int all_categories = 0x7f100021;
        public static final int alphabetical = 0x7f100022;
        public static int app_name = 0x7f100024;
        public static int app_tagline = 0x7f100025;
        public static int app_updates = 0x7f100026;
        public static int appearance = 0x7f100028;
        public static final int audio_unsupported_hint = 0x7f100029;
        public static int automatic_update_checks = 0x7f10002a;
        public static int automatic_update_explanation = 0x7f10002b;
        public static int back = 0x7f10002c;
        public static final int cancel = 0x7f100039;
        public static final int cast = 0x7f10003a;
        public static final int catalog_counts = 0x7f10003b;
        public static int catalog_refresh_interval = 0x7f10003c;
        public static final int channel_list = 0x7f10003d;
        public static int channel_list_title = 0x7f10003e;
        public static final int channel_list_touch = 0x7f10003f;
        public static final int channel_list_with_position = 0x7f100040;
        public static int channel_list_with_position_touch = 0x7f100041;
        public static final int channel_navigation_hint = 0x7f100042;
        public static int channel_navigation_hint_touch = 0x7f100043;
        public static final int channel_now = 0x7f100044;
        public static int check_for_updates_now = 0x7f100048;
        public static int close_channel_list = 0x7f10004a;
        public static int close_epg_guide = 0x7f10004b;
        public static final int confirm_legal_use = 0x7f10004c;
        public static final int connection_failed_generic = 0x7f10004d;
        public static final int connection_successful = 0x7f10004e;
        public static final int connection_timeout = 0x7f10004f;
        public static int content_refresh = 0x7f100050;
        public static int controller_timeout = 0x7f100051;
        public static final int current_channel = 0x7f100052;
        public static final int custom_order = 0x7f100053;
        public static final int delete = 0x7f100055;
        public static final int delete_source_message = 0x7f100056;
        public static final int delete_source_title = 0x7f100057;
        public static int details = 0x7f100058;
        public static final int details_load_failed = 0x7f100059;
        public static final int director = 0x7f10005a;
        public static final int download = 0x7f10005b;
        public static final int download_app_missing = 0x7f10005c;
        public static int edit_playlist_button = 0x7f10005d;
        public static final int edit_source = 0x7f10005e;
        public static int edit_source_button = 0x7f10005f;
        public static final int enable_http_for_source = 0x7f100060;
        public static int epg = 0x7f100061;
        public static int epg_address_hint = 0x7f100062;
        public static int epg_guide = 0x7f100063;
        public static int epg_guide_for = 0x7f100064;
        public static int epg_guide_loading = 0x7f100065;
        public static int epg_guide_ready = 0x7f100066;
        public static int epg_guide_title = 0x7f100067;
        public static int epg_guide_unavailable = 0x7f100068;
        public static int epg_load_failed = 0x7f100069;
        public static final int epg_now = 0x7f10006a;
        public static int epg_programme_not_started = 0x7f10006b;
        public static int epg_refresh_interval = 0x7f10006c;
        public static int epg_replay_start_failed = 0x7f10006d;
        public static int epg_replay_title = 0x7f10006e;
        public static int epg_replay_unavailable = 0x7f10006f;
        public static int epg_status_archive = 0x7f100070;
        public static int epg_status_finished = 0x7f100071;
        public static int epg_status_later = 0x7f100072;
        public static int epg_status_now = 0x7f100073;
        public static int epg_status_replay = 0x7f100074;
        public static final int epg_time_range = 0x7f100075;
        public static final int epg_unavailable = 0x7f100076;
        public static final int epg_url_invalid = 0x7f100077;
        public static int episodes = 0x7f100078;
        public static final int episodes_without_season = 0x7f100079;
        public static int expiry_date_hint = 0x7f1000c1;
        public static final int expiry_date_invalid = 0x7f1000c2;
        public static int http_confirmation = 0x7f1000c7;
        public static final int http_entry_message = 0x7f1000c8;
        public static final int http_explanation = 0x7f1000c9;
        public static final int http_must_be_enabled = 0x7f1000ca;
        public static final int http_source_not_allowed = 0x7f1000cb;
        public static final int http_title = 0x7f1000cc;
        public static final int image_for = 0x7f1000ce;
        public static final int installed_version = 0x7f1000cf;
        public static final int kind_episode = 0x7f1000d1;
        public static final int kind_live = 0x7f1000d2;
        public static final int kind_movie = 0x7f1000d3;
        public static final int kind_series = 0x7f1000d4;
        public static int language = 0x7f1000d5;
        public static final int later = 0x7f1000d6;
        public static int legal_confirmation = 0x7f1000d7;
        public static int list_header = 0x7f1000d8;
        public static int list_header_explanation = 0x7f1000d9;
        public static int live_tv = 0x7f1000da;
        public static final int loading = 0x7f1000db;
        public static final int m3u_address_hint = 0x7f1000ed;
        public static final int m3u_file_required = 0x7f1000ee;
        public static final int m3u_file_unavailable = 0x7f1000ef;
        public static final int m3u_url_required = 0x7f1000f0;
        public static final int media_after = 0x7f10010d;
        public static final int media_from = 0x7f10010e;
        public static final int media_now = 0x7f10010f;
        public static final int media_until = 0x7f100110;
        public static int move_down = 0x7f100111;
        public static int move_up = 0x7f100112;
        public static final int movie_details = 0x7f100113;
        public static int movies = 0x7f100114;
        public static final int next_channel = 0x7f100159;
        public static final int next_channel_touch = 0x7f10015a;
        public static final int next_channel_with_name = 0x7f10015b;
        public static final int no_category = 0x7f10015c;
        public static final int no_content = 0x7f10015d;
        public static final int no_current_epg_data = 0x7f10015e;
        public static int no_current_epg_programmes = 0x7f10015f;
        public static final int no_epg_data = 0x7f100160;
        public static final int no_file_manager = 0x7f100161;
        public static final int no_playlists_configured = 0x7f100162;
        public static final int no_provider_description = 0x7f100163;
        public static int no_source_configured = 0x7f100164;
        public static final int no_valid_m3u_entries = 0x7f100165;
        public static final int ok = 0x7f100166;
        public static final int open_content_again = 0x7f100167;
        public static int open_epg_guide = 0x7f100168;
        public static int password_hint = 0x7f100169;
        public static int play = 0x7f10016f;
        public static final int play_episode = 0x7f100170;
        public static final int play_item_description = 0x7f100171;
        public static int playback = 0x7f100172;
        public static final int player_error = 0x7f100173;
        public static final int playlist_is_active = 0x7f100174;
        public static int playlist_management_explanation = 0x7f100175;
        public static final int playlist_refresh_complete = 0x7f100176;
        public static final int playlist_refresh_failed = 0x7f100177;
        public static final int playlist_refreshing = 0x7f100178;
        public static int playlists = 0x7f100179;
        public static final int previous_channel = 0x7f10017a;
        public static final int previous_channel_touch = 0x7f10017b;
        public static final int previous_channel_with_name = 0x7f10017c;
        public static final int provider_order = 0x7f10017d;
        public static int refresh = 0x7f10017e;
        public static int refresh_button = 0x7f10017f;
        public static int refresh_interval_explanation = 0x7f100180;
        public static int refresh_playlist_button = 0x7f100181;
        public static int release_notes_1_1_4 = 0x7f100182;
        public static int release_notes_1_1_5 = 0x7f100183;
        public static int release_notes_1_1_6 = 0x7f100184;
        public static int release_notes_1_1_7 = 0x7f100185;
        public static int save = 0x7f100186;
        public static int scroll_to_list_start = 0x7f100187;
        public static int scroll_to_list_start_description = 0x7f100188;
        public static int search_hint = 0x7f100189;
        public static final int season_number = 0x7f10018e;
        public static final int season_select_description = 0x7f10018f;
        public static final int season_selected_description = 0x7f100190;
        public static int seasons = 0x7f100191;
        public static int select_accent_color = 0x7f100192;
        public static int select_active_playlist = 0x7f100193;
        public static int select_catalog_refresh_interval = 0x7f100194;
        public static int select_epg_refresh_interval = 0x7f100195;
        public static int select_file = 0x7f100196;
        public static int select_language = 0x7f100197;
        public static int select_list_header = 0x7f100198;
        public static final int selected_m3u_file_hint = 0x7f100199;
        public static int series = 0x7f10019a;
        public static final int series_details = 0x7f10019b;
        public static int server_address_hint = 0x7f10019c;
        public static final int server_unreachable = 0x7f10019d;
        public static final int settings = 0x7f10019e;
        public static int settings_button = 0x7f10019f;
        public static int show_channel_name = 0x7f1001a0;
        public static int show_player_clock = 0x7f1001a1;
        public static int show_player_epg = 0x7f1001a2;
        public static int show_release_notes = 0x7f1001a3;
        public static final int source_delete_failed = 0x7f1001a6;
        public static int source_disconnected_status = 0x7f1001a7;
        public static int source_loading_status = 0x7f1001a8;
        public static int source_name_hint = 0x7f1001a9;
        public static final int source_name_required = 0x7f1001aa;
        public static final int source_save_failed = 0x7f1001ab;
        public static int source_setup = 0x7f1001ac;
        public static int source_setup_subtitle = 0x7f1001ad;
        public static final int source_type_m3u_file = 0x7f1001ae;
        public static int source_type_m3u_file_explanation = 0x7f1001af;
        public static final int source_type_m3u_url = 0x7f1001b0;
        public static int source_type_m3u_url_explanation = 0x7f1001b1;
        public static int source_type_section_hint = 0x7f1001b2;
        public static int source_type_section_title = 0x7f1001b3;
        public static final int source_type_xtream = 0x7f1001b4;
        public static int source_type_xtream_explanation = 0x7f1001b5;
        public static int sources = 0x7f1001b6;
        public static int stored_sources_unreadable = 0x7f1001b8;
        public static final int stored_sources_unreadable_detail = 0x7f1001b9;
        public static int test_connection = 0x7f1001ba;
        public static int to_first_channel = 0x7f1001bb;
        public static final int understood = 0x7f1001bc;
        public static final int unknown = 0x7f1001bd;
        public static final int unknown_expiry = 0x7f1001be;
        public static final int update_available_message = 0x7f1001bf;
        public static final int update_available_title = 0x7f1001c0;
        public static final int update_check_failed_title = 0x7f1001c1;
        public static final int update_current_message = 0x7f1001c2;
        public static final int update_current_title = 0x7f1001c3;
        public static final int update_generic_error = 0x7f1001c4;
        public static int username_hint = 0x7f1001c5;
        public static final int valid_until = 0x7f1001c6;
        public static int whats_new = 0x7f1001c7;
        public static final int whats_new_title = 0x7f1001c8;
        public static final int xtream_fields_required = 0x7f1001c9;

        private string() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f130000;
        public static int network_security_config = 0x7f130005;

        private xml() {
        }
    }

    public static final class style {
        public static final int Theme_Streamy = 0x7f1102dd;
        public static final int Theme_Streamy_Blue = 0x7f1102de;
        public static final int Theme_Streamy_Green = 0x7f1102df;
        public static final int Theme_Streamy_Orange = 0x7f1102e0;
        public static final int Theme_Streamy_Pink = 0x7f1102e1;
        public static final int Theme_Streamy_Turquoise = 0x7f1102e2;
        public static int Widget_Streamy_Button = 0x7f1104f7;

        private style() {
        }
    }

    public static final class dimen {
        public static int corner = 0x7f07005d;
        public static int space_l = 0x7f070423;
        public static int space_m = 0x7f070424;
        public static int space_s = 0x7f070425;
        public static int space_xs = 0x7f070426;

        private dimen() {
        }
    }

}
