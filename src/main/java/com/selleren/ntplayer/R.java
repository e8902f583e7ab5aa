package com.selleren.ntplayer;

public final class R {
    private R() {
    }

    public static final class string {
        public static int action_back = 0x7f0c0000;
        public static int action_cancel = 0x7f0c0001;
        public static int action_close = 0x7f0c0002;
        public static int action_delete = 0x7f0c0003;
        public static int action_play = 0x7f0c0004;
        public static int action_play_arrow = 0x7f0c0005;
        public static int action_remove = 0x7f0c0006;
        public static int action_retry = 0x7f0c0007;
        public static int action_understood = 0x7f0c0008;
        public static int action_update = 0x7f0c0009;
        public static int add_and_load = 0x7f0c000a;
        public static int add_another_playlist = 0x7f0c000b;
        public static int add_first_playlist = 0x7f0c000c;
        public static int add_playlist = 0x7f0c000d;
        public static int allow_insecure_http = 0x7f0c000e;
        public static int app_name = 0x7f0c0010;
        public static int artwork_of = 0x7f0c0011;
        public static int brand_short = 0x7f0c0012;
        public static int choose_playlist = 0x7f0c001a;
        public static int connection_interrupted_retrying = 0x7f0c001d;
        public static int current_playlist = 0x7f0c001e;
        public static int data_encrypted_on_device = 0x7f0c001f;
        public static int delete_all_body = 0x7f0c0022;
        public static int delete_all_local_data = 0x7f0c0023;
        public static int delete_all_title = 0x7f0c0024;
        public static int delete_source_body = 0x7f0c0025;
        public static int delete_source_title = 0x7f0c0026;
        public static int empty_section = 0x7f0c0028;
        public static int end = 0x7f0c0029;
        public static int episode = 0x7f0c002a;
        public static int episode_number = 0x7f0c002b;
        public static int error_access_rejected = 0x7f0c002c;
        public static int error_complete_fields = 0x7f0c002d;
        public static int error_delete_all_failed = 0x7f0c002e;
        public static int error_delete_source_failed = 0x7f0c002f;
        public static int error_episode_unplayable = 0x7f0c0030;
        public static int error_insecure_transport = 0x7f0c0031;
        public static int error_invalid_address = 0x7f0c0032;
        public static int error_invalid_video_address = 0x7f0c0033;
        public static int error_item_unplayable = 0x7f0c0034;
        public static int error_malformed_response = 0x7f0c0035;
        public static int error_network_unavailable = 0x7f0c0036;
        public static int error_response_too_large = 0x7f0c0037;
        public static int error_stale_episode = 0x7f0c0038;
        public static int error_unknown = 0x7f0c0039;
        public static int error_unsupported_media = 0x7f0c003a;
        public static int field_m3u_url = 0x7f0c006f;
        public static int field_name = 0x7f0c0070;
        public static int field_password = 0x7f0c0071;
        public static int field_server = 0x7f0c0072;
        public static int field_username = 0x7f0c0073;
        public static int image_of = 0x7f0c0074;
        public static int information = 0x7f0c0077;
        public static int insecure_http_warning = 0x7f0c0078;
        public static int item_count = 0x7f0c0079;
        public static int item_not_reproducible = 0x7f0c007a;
        public static int kind_movie = 0x7f0c007b;
        public static int kind_movie_uppercase = 0x7f0c007c;
        public static int kind_series = 0x7f0c007d;
        public static int kind_series_uppercase = 0x7f0c007e;
        public static int language = 0x7f0c007f;
        public static int language_english = 0x7f0c0080;
        public static int language_french = 0x7f0c0081;
        public static int language_german = 0x7f0c0082;
        public static int language_italian = 0x7f0c0083;
        public static int language_portuguese = 0x7f0c0084;
        public static int language_save_failed = 0x7f0c0085;
        public static int language_spanish = 0x7f0c0086;
        public static int legacy_xtream_compatibility = 0x7f0c0087;
        public static int legacy_xtream_explanation = 0x7f0c0088;
        public static int lists = 0x7f0c0089;
        public static int lists_and_data = 0x7f0c008a;
        public static int loading_artwork_series = 0x7f0c008b;
        public static int loading_information = 0x7f0c008c;
        public static int loading_playlist = 0x7f0c008d;
        public static int loading_seasons_episodes = 0x7f0c008e;
        public static int manage_lists_data = 0x7f0c00c8;
        public static int message_details_load_failed = 0x7f0c00c9;
        public static int message_provider_no_episodes = 0x7f0c00ca;
        public static int message_provider_no_seasons = 0x7f0c00cb;
        public static int message_provider_no_series_catalog = 0x7f0c00cc;
        public static int message_series_catalog_load_failed = 0x7f0c00cd;
        public static int message_series_load_failed = 0x7f0c00ce;
        public static int metadata_age = 0x7f0c00cf;
        public static int metadata_cast = 0x7f0c00d0;
        public static int metadata_director = 0x7f0c00d1;
        public static int metadata_duration = 0x7f0c00d2;
        public static int metadata_episodes = 0x7f0c00d3;
        public static int metadata_genre = 0x7f0c00d4;
        public static int metadata_original_title = 0x7f0c00d5;
        public static int metadata_rating = 0x7f0c00d6;
        public static int metadata_release = 0x7f0c00d7;
        public static int metadata_seasons = 0x7f0c00d8;
        public static int movie_finished = 0x7f0c00d9;
        public static int nav_movies = 0x7f0c00da;
        public static int nav_series = 0x7f0c00db;
        public static int nav_tv = 0x7f0c00dc;
        public static int next_episode = 0x7f0c00de;
        public static int no_image_timeout = 0x7f0c00df;
        public static int no_more_titles = 0x7f0c00e0;
        public static int only_names_visible = 0x7f0c00e2;
        public static int playback_error_access_rejected = 0x7f0c00e3;
        public static int playback_error_behind_live_window = 0x7f0c00e4;
        public static int playback_error_decoding = 0x7f0c00e5;
        public static int playback_error_network = 0x7f0c00e6;
        public static int playback_error_server_response = 0x7f0c00e7;
        public static int playback_error_unknown = 0x7f0c00e8;
        public static int playback_stalled_failed = 0x7f0c00e9;
        public static int playback_stalled_retrying = 0x7f0c00ea;
        public static int preparing_av = 0x7f0c00eb;
        public static int privacy = 0x7f0c00ec;
        public static int resuming_playback = 0x7f0c00ef;
        public static int retrying_playback = 0x7f0c00f0;
        public static int slow_start = 0x7f0c00f2;
        public static int source_m3u_link = 0x7f0c00f3;
        public static int source_xtream_codes = 0x7f0c00f4;
        public static int synopsis = 0x7f0c00fa;
        public static int you_may_also_like = 0x7f0c00ff;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_NTPlayer = 0x7f0d002a;

        private style() {
        }
    }

    public static final class drawable {
        public static int ntplayer_crystal_mark = 0x7f050064;
        public static int ntplayer_icon_foreground = 0x7f050065;

        private drawable() {
        }
    }

    public static final class color {
        public static int ntplayer_icon_background = 0x7f03000d;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;
        public static int locales_config = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;

        private xml() {
        }
    }
}
