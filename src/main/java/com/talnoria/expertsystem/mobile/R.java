package com.talnoria.expertsystem.mobile;

public final class R {

    private R() {}

    public static final class anim {
        private anim() {}

        public static final int fade_in = 0x7f010000;

        public static final int fade_out = 0x7f010001;

        public static final int feedback_voice_playing = 0x7f010002;

        public static final int parameter_change = 0x7f010003;
        public static final int rotate_anim = 0x7f010004;
        public static final int slide_down_in = 0x7f010005;

        public static final int slide_down_out = 0x7f010006;

        public static final int slide_left_in = 0x7f010007;

        public static final int slide_up_in = 0x7f010008;

        public static final int slide_up_out = 0x7f010009;

        public static final int zoom_out = 0x7f01000a;
    }

    public static final class array {
        private array() {}

        public static final int comfortdebugging_weigh_sjtweighing150 = 0x7f020000;
        public static final int comfortdebugging_weigh_sjtweighing300 = 0x7f020001;

        public static final int comfortdebugging_weigh_switchweighing = 0x7f020002;

        public static final int comfortdebugging_weigh_weighingnegative = 0x7f020003;
        public static final int comfortdebugging_weigh_weighingpositive = 0x7f020004;
        public static final int config_parameter_group_names = 0x7f020005;
        public static final int configration_groups = 0x7f020006;

        public static final int debug_parameter_group_names = 0x7f020007;

        public static final int debugtool_driver_error_list = 0x7f020008;

        public static final int debugtoolkit_group_names = 0x7f020009;
        public static final int ecp_ary_check_type = 0x7f02000a;

        public static final int elevator_trouble_detail_name = 0x7f02000b;

        public static final int host_series = 0x7f02000c;

        public static final int host_setting_parameter_ids = 0x7f02000d;
        public static final int host_setting_parameter_names = 0x7f02000e;

        public static final int lift_status_array = 0x7f02000f;

        public static final int manage_parameter_group_names = 0x7f020010;

        public static final int monitor_parameter_group_names = 0x7f020011;
        public static final int month_names = 0x7f020012;

        public static final int special_features_debugging_bmuv5 = 0x7f020013;
        public static final int special_features_debugging_bmuv6 = 0x7f020014;
        public static final int special_features_debugging_hmu = 0x7f020015;
        public static final int special_features_debugging_klb0 = 0x7f020016;
        public static final int special_features_debugging_klb1 = 0x7f020017;
        public static final int special_features_debugging_klb2 = 0x7f020018;
        public static final int special_features_debugging_muv5 = 0x7f020019;

        public static final int special_features_debugging_muv6 = 0x7f02001a;

        public static final int ssd_ary_door_detecting_troubles = 0x7f02001b;
        public static final int ssd_ary_fast_run_0107 = 0x7f02001c;
        public static final int ssd_ary_fast_run_0108 = 0x7f02001d;

        public static final int ssd_ary_fast_run_0109 = 0x7f02001e;
        public static final int ssd_ary_fast_run_0110 = 0x7f02001f;
        public static final int ssd_ary_fast_run_0111 = 0x7f020020;
        public static final int ssd_ary_fast_run_0207 = 0x7f020021;
        public static final int ssd_ary_fast_run_0208 = 0x7f020022;
        public static final int ssd_ary_fast_run_0209 = 0x7f020023;
        public static final int ssd_ary_fast_run_0307 = 0x7f020024;
        public static final int ssd_ary_fast_run_0308 = 0x7f020025;
        public static final int ssd_ary_fast_run_0309 = 0x7f020026;
        public static final int ssd_ary_fast_run_0310 = 0x7f020027;
        public static final int ssd_ary_fast_run_0311 = 0x7f020028;
        public static final int ssd_ary_fast_run_0407 = 0x7f020029;

        public static final int ssd_ary_fast_run_0408_15 = 0x7f02002a;

        public static final int ssd_ary_fast_run_0507 = 0x7f02002b;

        public static final int ssd_ary_fast_run_0508_15 = 0x7f02002c;

        public static final int ssd_ary_fast_run_0608 = 0x7f02002d;
        public static final int ssd_ary_main_door_0109_false = 0x7f02002e;

        public static final int ssd_ary_main_door_0109_true = 0x7f02002f;

        public static final int ssd_ary_main_door_0110 = 0x7f020030;
        public static final int ssd_ary_main_door_0111 = 0x7f020031;

        public static final int ssd_ary_maintenance02_detecting_troubles = 0x7f020032;

        public static final int ssd_ary_maintenance03_detecting_troubles = 0x7f020033;

        public static final int ssd_ary_maintenance04_detecting_troubles = 0x7f020034;

        public static final int ssd_ary_maintenance05_detecting_troubles = 0x7f020035;
        public static final int ssd_ary_run_slow_0107 = 0x7f020036;
        public static final int ssd_ary_system_selfdiagnosis_menu = 0x7f020037;

        public static final int ssd_ary_system_troubles = 0x7f020038;
        public static final int terminal_monitor_terminal_names = 0x7f020039;

        public static final int terminal_monitor_terminal_names_bmu1 = 0x7f02003a;
        public static final int terminal_monitor_terminal_names_bmu2 = 0x7f02003b;
        public static final int terminal_monitor_terminal_names_bmuv5 = 0x7f02003c;
        public static final int terminal_monitor_terminal_names_hmu = 0x7f02003d;

        public static final int terminal_monitor_terminal_names_klb1 = 0x7f02003e;

        public static final int terminal_monitor_terminal_names_klb2 = 0x7f02003f;

        public static final int terminal_monitor_terminal_names_muv5 = 0x7f020040;

        public static final int terminal_monitor_terminal_names_muv6 = 0x7f020041;
    }

    public static final class attr {
        private attr() {}

        public static final int coordinatorLayoutStyle = 0x7f030000;

        public static final int cornerRadius = 0x7f030001;

        public static final int cycles = 0x7f030002;

        public static final int duration = 0x7f030003;

        public static final int extraTension = 0x7f030004;

        public static final int factor = 0x7f030005;

        public static final int font = 0x7f030006;

        public static final int fontProviderAuthority = 0x7f030007;

        public static final int fontProviderCerts = 0x7f030008;
        public static final int fontProviderFetchStrategy = 0x7f030009;

        public static final int fontProviderFetchTimeout = 0x7f03000a;

        public static final int fontProviderPackage = 0x7f03000b;

        public static final int fontProviderQuery = 0x7f03000c;

        public static final int fontStyle = 0x7f03000d;

        public static final int fontWeight = 0x7f03000e;

        public static final int interpolator = 0x7f03000f;

        public static final int keylines = 0x7f030010;

        public static final int layout_anchor = 0x7f030011;

        public static final int layout_anchorGravity = 0x7f030012;

        public static final int layout_behavior = 0x7f030013;

        public static final int layout_dodgeInsetEdges = 0x7f030014;

        public static final int layout_insetEdge = 0x7f030015;

        public static final int layout_keyline = 0x7f030016;

        public static final int mainColor = 0x7f030017;

        public static final int ordering = 0x7f030018;

        public static final int propertyName = 0x7f030019;

        public static final int repeatCount = 0x7f03001a;

        public static final int repeatMode = 0x7f03001b;

        public static final int startOffset = 0x7f03001c;

        public static final int statusBarBackground = 0x7f03001d;

        public static final int strokeWidth = 0x7f03001e;

        public static final int subColor = 0x7f03001f;

        public static final int switchMinWidth = 0x7f030020;

        public static final int switchPadding = 0x7f030021;

        public static final int switchStyle = 0x7f030022;

        public static final int switchTextAppearance = 0x7f030023;

        public static final int tension = 0x7f030024;

        public static final int textOff = 0x7f030025;

        public static final int textOn = 0x7f030026;

        public static final int thumb = 0x7f030027;

        public static final int thumbTextPadding = 0x7f030028;

        public static final int track = 0x7f030029;

        public static final int valueFrom = 0x7f03002a;

        public static final int valueTo = 0x7f03002b;

        public static final int valueType = 0x7f03002c;
    }

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 0x7f040000;
    }

    public static final class color {
        private color() {}

        public static final int bit_bg_color = 0x7f050000;
        public static final int bit_title_bg_color = 0x7f050001;

        public static final int black = 0x7f050002;

        public static final int blue = 0x7f050003;

        public static final int btn_color = 0x7f050004;

        public static final int btn_start_or_stop_textcolor = 0x7f050005;
        public static final int bubble_dark_background = 0x7f050006;

        public static final int colorless = 0x7f050007;

        public static final int es_bg = 0x7f050008;
        public static final int es_btn_bg_disabled = 0x7f050009;

        public static final int es_btn_bg_normal = 0x7f05000a;

        public static final int es_btn_bg_pressed = 0x7f05000b;

        public static final int es_edit_bg_disabled = 0x7f05000c;

        public static final int es_edit_bg_normal = 0x7f05000d;

        public static final int es_edit_bg_pressed = 0x7f05000e;

        public static final int es_hint_color_gray = 0x7f05000f;

        public static final int es_text_color_dark = 0x7f050010;

        public static final int es_text_color_gray = 0x7f050011;

        public static final int es_text_color_white = 0x7f050012;

        public static final int gray = 0x7f050013;

        public static final int gree = 0x7f050014;

        public static final int green = 0x7f050015;

        public static final int ibl6_blue = 0x7f050016;

        public static final int ibl6_blue1 = 0x7f050017;

        public static final int ibl6_datarecorder_item_active_bg = 0x7f050018;

        public static final int ibl6_datarecorder_item_bg = 0x7f050019;

        public static final int ibl6_datarecorder_item_title_bg = 0x7f05001a;

        public static final int ibl6_gray1 = 0x7f05001b;

        public static final int ibl6_gray2 = 0x7f05001c;

        public static final int indexbgcolor = 0x7f05001d;

        public static final int info_bar_bg = 0x7f05001e;

        public static final int lightblack = 0x7f05001f;

        public static final int lightgray = 0x7f050020;

        public static final int lightgreen1 = 0x7f050021;

        public static final int lightgreen2 = 0x7f050022;

        public static final int main_background = 0x7f050023;

        public static final int main_font_color = 0x7f050024;

        public static final int main_listview_background = 0x7f050025;

        public static final int main_listview_divider = 0x7f050026;

        public static final int main_listview_small_text_color = 0x7f050027;

        public static final int navyblue = 0x7f050028;

        public static final int no_file_open_text_bottom = 0x7f050029;

        public static final int no_file_open_text_top = 0x7f05002a;

        public static final int notification_action_color_filter = 0x7f05002b;

        public static final int notification_icon_bg_color = 0x7f05002c;

        public static final int notification_material_background_media_default_color = 0x7f05002d;

        public static final int pdf_bg_color = 0x7f05002e;

        public static final int pdf_page_selected_bg = 0x7f05002f;

        public static final int primary_text_default_material_dark = 0x7f050030;

        public static final int purple = 0x7f050031;

        public static final int radio_button_selected_color = 0x7f050032;

        public static final int radio_button_unselected_color = 0x7f050033;

        public static final int red = 0x7f050034;

        public static final int ripple_material_light = 0x7f050035;

        public static final int secondary_text_default_material_dark = 0x7f050036;

        public static final int secondary_text_default_material_light = 0x7f050037;

        public static final int text_color = 0x7f050038;

        public static final int title_bar_bg = 0x7f050039;

        public static final int translucent_background = 0x7f05003a;

        public static final int white = 0x7f05003b;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 0x7f060000;

        public static final int compat_button_inset_vertical_material = 0x7f060001;

        public static final int compat_button_padding_horizontal_material = 0x7f060002;

        public static final int compat_button_padding_vertical_material = 0x7f060003;

        public static final int compat_control_corner_material = 0x7f060004;
        public static final int notification_action_icon_size = 0x7f060005;

        public static final int notification_action_text_size = 0x7f060006;

        public static final int notification_big_circle_margin = 0x7f060007;
        public static final int notification_content_margin_start = 0x7f060008;

        public static final int notification_large_icon_height = 0x7f060009;
        public static final int notification_large_icon_width = 0x7f06000a;

        public static final int notification_main_column_padding_top = 0x7f06000b;

        public static final int notification_media_narrow_margin = 0x7f06000c;
        public static final int notification_right_icon_size = 0x7f06000d;

        public static final int notification_right_side_padding_top = 0x7f06000e;

        public static final int notification_small_icon_background_padding = 0x7f06000f;

        public static final int notification_small_icon_size_as_large = 0x7f060010;
        public static final int notification_subtext_size = 0x7f060011;

        public static final int notification_top_pad = 0x7f060012;
        public static final int notification_top_pad_large_text = 0x7f060013;

        public static final int radio_button_conner_radius = 0x7f060014;
    }

    public static final class drawable {
        public static final int activity_communication_block = 0x7f070000;
        public static final int activity_communication_block_err = 0x7f070001;
        public static final int amp1 = 0x7f070002;
        public static final int amp2 = 0x7f070003;
        public static final int amp3 = 0x7f070004;
        public static final int amp4 = 0x7f070005;
        public static final int amp5 = 0x7f070006;
        public static final int amp6 = 0x7f070007;
        public static final int amp7 = 0x7f070008;
        public static final int app_new = 0x7f070009;
        public static final int app_title = 0x7f07000a;
        public static final int arrow_down_hover = 0x7f07000b;
        public static final int arrow_up_hover = 0x7f07000c;
        public static final int back = 0x7f07000d;
        public static final int bl6_event_btn = 0x7f07000e;
        public static final int bl6_event_btn_selected = 0x7f07000f;
        public static final int bl6_event_btn_unenabled = 0x7f070010;
        public static final int bl6_event_btn_unselect = 0x7f070011;
        public static final int blue_bg = 0x7f070012;
        public static final int bottom_bg = 0x7f070013;
        public static final int bottom_bg_pressed = 0x7f070014;
        public static final int btn_bg = 0x7f070015;
        public static final int btn_buy_bt_bg = 0x7f070016;
        public static final int btn_camera_start = 0x7f070017;
        public static final int btn_camera_stop = 0x7f070018;
        public static final int btn_chat_adduser = 0x7f070019;
        public static final int btn_chat_syncuser = 0x7f07001a;
        public static final int btn_common_background = 0x7f07001b;
        public static final int btn_common_background_new = 0x7f07001c;
        public static final int btn_common_disabled = 0x7f07001d;
        public static final int btn_common_normal = 0x7f07001e;
        public static final int btn_common_pressed = 0x7f07001f;
        public static final int btn_common_selector = 0x7f070020;
        public static final int btn_darkgrey_bg = 0x7f070021;
        public static final int btn_darkgrey_bg_pressed = 0x7f070022;
        public static final int btn_dir_down = 0x7f070023;
        public static final int btn_dir_down_normal = 0x7f070024;
        public static final int btn_dir_down_pressed = 0x7f070025;
        public static final int btn_dir_right = 0x7f070026;
        public static final int btn_dir_right_normal = 0x7f070027;

        public static final int btn_dir_right_pressed = 0x7f070028;
        public static final int btn_dir_up = 0x7f070029;
        public static final int btn_dir_up_normal = 0x7f07002a;
        public static final int btn_dir_up_pressed = 0x7f07002b;
        public static final int btn_feedback_background = 0x7f07002c;
        public static final int btn_feedback_voice = 0x7f07002d;
        public static final int btn_home_find_blue_tooth_connected = 0x7f07002e;
        public static final int btn_home_find_blue_tooth_disabled = 0x7f07002f;
        public static final int btn_home_find_blue_tooth_disconnected = 0x7f070030;
        public static final int btn_home_find_blue_tooth_normal = 0x7f070031;
        public static final int btn_home_find_blue_tooth_pressed = 0x7f070032;
        public static final int btn_media_player = 0x7f070033;
        public static final int btn_media_player_activited = 0x7f070034;
        public static final int btn_media_player_disabled = 0x7f070035;
        public static final int btn_media_player_disabled_selected = 0x7f070036;
        public static final int btn_media_player_pressed = 0x7f070037;
        public static final int btn_media_player_selected = 0x7f070038;
        public static final int btn_mic_normal = 0x7f070039;
        public static final int btn_mic_pressed = 0x7f07003a;
        public static final int btn_osc_lock = 0x7f07003b;
        public static final int btn_osc_open_file = 0x7f07003c;
        public static final int btn_osc_save_file = 0x7f07003d;
        public static final int btn_osc_select_curve = 0x7f07003e;
        public static final int btn_osc_seletor_close = 0x7f07003f;
        public static final int btn_osc_show_floor_selector = 0x7f070040;
        public static final int btn_osc_start = 0x7f070041;
        public static final int btn_osc_stop = 0x7f070042;
        public static final int btn_osc_unlock = 0x7f070043;
        public static final int btn_osc_upload_file = 0x7f070044;
        public static final int btn_osc_zoom_in = 0x7f070045;
        public static final int btn_osc_zoom_out = 0x7f070046;
        public static final int btn_recorder_cancel = 0x7f070047;
        public static final int btn_recorder_flashlight = 0x7f070048;
        public static final int btn_recorder_next = 0x7f070049;
        public static final int btn_register_blue_left_half_v2 = 0x7f07004a;
        public static final int btn_register_blue_right_half_v2 = 0x7f07004b;
        public static final int btn_register_blue_v2 = 0x7f07004c;
        public static final int btn_register_gray_left_half_v2 = 0x7f07004d;
        public static final int btn_register_gray_right_half_v2 = 0x7f07004e;
        public static final int btn_register_gray_v2 = 0x7f07004f;
        public static final int btn_round_corner_red = 0x7f070050;
        public static final int btn_roundcorner_red_normal = 0x7f070051;
        public static final int btn_roundcorner_red_pressed = 0x7f070052;
        public static final int btn_save_error_records = 0x7f070053;
        public static final int btn_save_error_records_ = 0x7f070054;
        public static final int btn_save_error_records_pressed = 0x7f070055;
        public static final int btn_save_errors = 0x7f070056;
        public static final int btn_selector_close = 0x7f070057;
        public static final int btn_selector_close_normal = 0x7f070058;
        public static final int btn_selector_close_pressed = 0x7f070059;
        public static final int btn_voice_play = 0x7f07005a;
        public static final int btn_welcome_background = 0x7f07005b;
        public static final int btn_welcome_background_config = 0x7f07005c;
        public static final int btn_welcome_background_config_disabled = 0x7f07005d;
        public static final int btn_welcome_background_config_normal = 0x7f07005e;
        public static final int btn_welcome_background_config_pressed = 0x7f07005f;
        public static final int btn_welcome_background_debug = 0x7f070060;
        public static final int btn_welcome_background_debug_disabled = 0x7f070061;

        public static final int btn_welcome_background_debug_normal = 0x7f070062;
        public static final int btn_welcome_background_debug_pressed = 0x7f070063;
        public static final int btn_welcome_normal = 0x7f070064;
        public static final int btn_welcome_pressed = 0x7f070065;
        public static final int button_hover = 0x7f070066;
        public static final int button_text_color = 0x7f070067;
        public static final int chat_bg_default = 0x7f070068;
        public static final int chat_footer_bg = 0x7f070069;
        public static final int chat_more_btn = 0x7f07006a;
        public static final int chat_send_btn = 0x7f07006b;
        public static final int chat_setmode_msg_btn = 0x7f07006c;
        public static final int chat_setmode_voice_btn = 0x7f07006d;
        public static final int chat_volume = 0x7f07006e;
        public static final int chatfrom_bg = 0x7f07006f;
        public static final int chatfrom_bg_focused = 0x7f070070;
        public static final int chatfrom_bg_normal = 0x7f070071;
        public static final int chatfrom_bg_pressed = 0x7f070072;
        public static final int chatting_setmode_msg_btn_focused = 0x7f070073;

        public static final int chatting_setmode_msg_btn_normal = 0x7f070074;
        public static final int chatting_setmode_msg_btn_pressed = 0x7f070075;
        public static final int chatting_setmode_voice_btn_focused = 0x7f070076;
        public static final int chatting_setmode_voice_btn_normal = 0x7f070077;
        public static final int chatting_setmode_voice_btn_pressed = 0x7f070078;
        public static final int chatto_bg = 0x7f070079;
        public static final int chatto_bg_focused = 0x7f07007a;
        public static final int chatto_bg_normal = 0x7f07007b;
        public static final int chatto_bg_pressed = 0x7f07007c;
        public static final int code_title_bg = 0x7f07007d;
        public static final int comm_bg = 0x7f07007e;
        public static final int communication_background_err = 0x7f07007f;
        public static final int communication_background_err_normal = 0x7f070080;
        public static final int communication_background_err_selected = 0x7f070081;
        public static final int communication_background_normal = 0x7f070082;
        public static final int communication_background_ok = 0x7f070083;
        public static final int communication_background_selected = 0x7f070084;
        public static final int content_bg = 0x7f070085;
        public static final int custom_dialog_line = 0x7f070086;
        public static final int dataplayer_open_btn_bg = 0x7f070087;
        public static final int dataplayer_open_btn_disabled = 0x7f070088;
        public static final int dataplayer_open_btn_normal = 0x7f070089;
        public static final int dataplayer_open_btn_pressed = 0x7f07008a;
        public static final int dataplayer_pause_play_btn_bg = 0x7f07008b;
        public static final int dataplayer_pause_play_btn_disabled = 0x7f07008c;
        public static final int dataplayer_pause_play_btn_normal = 0x7f07008d;
        public static final int dataplayer_pause_play_btn_pressed = 0x7f07008e;
        public static final int dataplayer_rec_btn_bg = 0x7f07008f;
        public static final int dataplayer_rec_btn_disabled = 0x7f070090;
        public static final int dataplayer_rec_btn_normal = 0x7f070091;
        public static final int dataplayer_rec_btn_pressed = 0x7f070092;
        public static final int dataplayer_rec_btn_recording = 0x7f070093;
        public static final int dataplayer_rec_stop_btn_normal = 0x7f070094;
        public static final int dataplayer_start_play_btn_bg = 0x7f070095;
        public static final int dataplayer_start_play_btn_disabled = 0x7f070096;
        public static final int dataplayer_start_play_btn_normal = 0x7f070097;
        public static final int dataplayer_start_play_btn_pressed = 0x7f070098;
        public static final int dataplayer_stop_btn_bg = 0x7f070099;
        public static final int dataplayer_stop_btn_disabled = 0x7f07009a;
        public static final int dataplayer_stop_btn_normal = 0x7f07009b;
        public static final int dataplayer_stop_btn_pressed = 0x7f07009c;
        public static final int dataplayer_stoprec_btn_bg = 0x7f07009d;
        public static final int dataplayer_upload_btn_bg = 0x7f07009e;
        public static final int dataplayer_upload_btn_disabled = 0x7f07009f;
        public static final int dataplayer_upload_btn_normal = 0x7f0700a0;
        public static final int dataplayer_upload_btn_pressed = 0x7f0700a1;
        public static final int default_mobile_avatar = 0x7f0700a2;
        public static final int dlg_loading_ok = 0x7f0700a3;
        public static final int download_2dcode = 0x7f0700a4;
        public static final int edittext_bg = 0x7f0700a5;
        public static final int edt_bg = 0x7f0700a6;
        public static final int edt_bg_v2 = 0x7f0700a7;
        public static final int edt_bg_v2_half = 0x7f0700a8;
        public static final int es_dialog_alert = 0x7f0700a9;
        public static final int es_dialog_confirm = 0x7f0700aa;
        public static final int es_dialog_icon = 0x7f0700ab;
        public static final int es_dialog_loading = 0x7f0700ac;
        public static final int es_dialog_success = 0x7f0700ad;
        public static final int expander_ic_maximized = 0x7f0700ae;
        public static final int expander_ic_minimized = 0x7f0700af;

        public static final int feedback_btn_mic = 0x7f0700b0;
        public static final int feedback_recording_bg = 0x7f0700b1;
        public static final int feedback_voice_normal = 0x7f0700b2;
        public static final int feedback_voice_playing0 = 0x7f0700b3;
        public static final int feedback_voice_playing1 = 0x7f0700b4;
        public static final int feedback_voice_playing2 = 0x7f0700b5;
    }
}
