package jp.co.gartalin.fsdlna;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int actionbar_background = 2130837504;
        public static final int background_image = 2130837505;
        public static final int border = 2130837506;
        public static final int bt_check = 2130837507;
        public static final int bt_check_all = 2130837508;
        public static final int bt_radio = 2130837509;
        public static final int bt_radio_off = 2130837510;
        public static final int bt_radio_on = 2130837511;
        public static final int bt_setting = 2130837512;
        public static final int btn_base_disable = 2130837513;
        public static final int btn_base_normal = 2130837514;
        public static final int btn_base_pressed = 2130837515;
        public static final int content_header_border = 2130837516;
        public static final int content_list_foreground_disable = 2130837517;
        public static final int content_list_item_veil = 2130837518;
        public static final int content_list_rate_background = 2130837519;
        public static final int edit_text = 2130837520;
        public static final int firstsetting_icon = 2130837521;
        public static final int frame_left_background = 2130837522;
        public static final int frame_right_background = 2130837523;
        public static final int frame_right_horizontal_gradiation = 2130837524;
        public static final int home_as_up_indicator = 2130837525;
        public static final int ic_arrow_normal = 2130837526;
        public static final int ic_arrow_selected = 2130837527;
        public static final int ic_content = 2130837528;
        public static final int ic_content_folder = 2130837529;
        public static final int ic_content_play = 2130837530;
        public static final int ic_content_play_normal = 2130837531;
        public static final int ic_content_play_pressed = 2130837532;
        public static final int ic_content_server = 2130837533;
        public static final int ic_content_video = 2130837534;
        public static final int ic_error = 2130837535;
        public static final int ic_error_disable = 2130837536;
        public static final int ic_error_normal = 2130837537;
        public static final int ic_menu_cancel = 2130837538;
        public static final int ic_menu_cancel_normal = 2130837539;
        public static final int ic_menu_cancel_pressed = 2130837540;
        public static final int ic_menu_check2_off = 2130837541;
        public static final int ic_menu_check2_off_disabled = 2130837542;
        public static final int ic_menu_check2_off_pressed = 2130837543;
        public static final int ic_menu_check2_on = 2130837544;
        public static final int ic_menu_check2_on_pressed = 2130837545;
        public static final int ic_menu_check_off = 2130837546;
        public static final int ic_menu_check_off_disabled = 2130837547;
        public static final int ic_menu_check_off_pressed = 2130837548;
        public static final int ic_menu_check_on = 2130837549;
        public static final int ic_menu_check_on_pressed = 2130837550;
        public static final int ic_menu_delete = 2130837551;
        public static final int ic_menu_delete_disabled = 2130837552;
        public static final int ic_menu_delete_normal = 2130837553;
        public static final int ic_menu_delete_pressed = 2130837554;
        public static final int ic_menu_download = 2130837555;
        public static final int ic_menu_download_disabled = 2130837556;
        public static final int ic_menu_download_normal = 2130837557;
        public static final int ic_menu_download_pressed = 2130837558;
        public static final int ic_menu_edit = 2130837559;
        public static final int ic_menu_edit_disabled = 2130837560;
        public static final int ic_menu_edit_normal = 2130837561;
        public static final int ic_menu_edit_pressed = 2130837562;
        public static final int ic_menu_editable = 2130837563;
        public static final int ic_menu_refresh = 2130837564;
        public static final int ic_movie_cue = 2130837565;
        public static final int ic_movie_cue_disable = 2130837566;
        public static final int ic_movie_cue_normal = 2130837567;
        public static final int ic_movie_cue_pressed = 2130837568;
        public static final int ic_movie_fastforward = 2130837569;
        public static final int ic_movie_ff_disable = 2130837570;
        public static final int ic_movie_ff_normal = 2130837571;
        public static final int ic_movie_ff_pressed = 2130837572;
        public static final int ic_movie_play_normal = 2130837573;
        public static final int ic_movie_play_pressed = 2130837574;
        public static final int ic_movie_playpause = 2130837575;
        public static final int ic_movie_rew_disable = 2130837576;
        public static final int ic_movie_rew_normal = 2130837577;
        public static final int ic_movie_rew_pressed = 2130837578;
        public static final int ic_movie_rewind = 2130837579;
        public static final int ic_movie_stop_normal = 2130837580;
        public static final int ic_movie_stop_pressed = 2130837581;
        public static final int ic_new = 2130837582;
        public static final int ic_player = 2130837583;
        public static final int ic_setting = 2130837584;
        public static final int launcher = 2130837585;
        public static final int list_divider = 2130837586;
        public static final int list_selector = 2130837587;
        public static final int menu_parental_guide_background = 2130837588;
        public static final int player_seekbar_progress = 2130837589;
        public static final int player_seekbar_thumb = 2130837590;
        public static final int player_timeline = 2130837591;
        public static final int player_timeline_background = 2130837592;
        public static final int setting_header_border = 2130837593;
        public static final int sidemenu_background_image = 2130837594;
        public static final int sort_background = 2130837595;
        public static final int textfield_activated = 2130837596;
        public static final int textfield_default = 2130837597;
        public static final int textfield_disabled = 2130837598;
        public static final int textfield_disabled_focused = 2130837599;
        public static final int textfield_focused = 2130837600;
        public static final int transparent = 2130837601;
    }

    public static final class id {
        public static final int action_parental_guide = 2131427390;
        public static final int action_refresh = 2131427389;
        public static final int action_settings = 2131427391;
        public static final int action_terms_and_conditions = 2131427392;
        public static final int age = 2131427381;
        public static final int age_unit = 2131427382;
        public static final int confirm_password = 2131427356;
        public static final int conditions = 2131427357;
        public static final int contentArea = 2131427383;
        public static final int content_broadcast_name = 2131427344;
        public static final int content_channel_name = 2131427345;
        public static final int content_checkbox = 2131427342;
        public static final int content_date = 2131427346;
        public static final int content_detail_broadcast_name = 2131427330;
        public static final int content_detail_description = 2131427337;
        public static final int content_detail_description_label = 2131427336;
        public static final int content_detail_genre = 2131427335;
        public static final int content_detail_header_border = 2131427328;
        public static final int content_detail_long_description = 2131427338;
        public static final int content_detail_name = 2131427329;
        public static final int content_detail_summary = 2131427332;
        public static final int content_icon = 2131427340;
        public static final int content_name = 2131427341;
        public static final int content_navigator_progress = 2131427351;
        public static final int content_rate = 2131427343;
        public static final int content_size = 2131427348;
        public static final int content_summary = 2131427372;
        public static final int content_time = 2131427347;
        public static final int contentlist = 2131427350;
        public static final int contents_navigator_layout = 2131427349;
        public static final int controller = 2131427363;
        public static final int controllerArea = 2131427364;
        public static final int cue = 2131427365;
        public static final int edit_hint = 2131427354;
        public static final int end_time = 2131427370;
        public static final int explanation = 2131427377;
        public static final int fastforward = 2131427367;
        public static final int header = 2131427353;
        public static final int icon = 2131427378;
        public static final int info = 2131427362;
        public static final int layout_age = 2131427380;
        public static final int layout_quality = 2131427384;
        public static final int listContainer = 2131427339;
        public static final int muteLayer = 2131427374;
        public static final int new_password = 2131427355;
        public static final int no = 2131427358;
        public static final int ok = 2131427375;
        public static final int panel = 2131427361;
        public static final int passed_time = 2131427369;
        public static final int play = 2131427333;
        public static final int play_from_start = 2131427334;
        public static final int play_layout = 2131427331;
        public static final int player = 2131427360;
        public static final int position = 2131427352;
        public static final int quality_group = 2131427386;
        public static final int quality_radio_high = 2131427388;
        public static final int quality_radio_low = 2131427387;
        public static final int rewind = 2131427366;
        public static final int seek = 2131427368;
        public static final int station_name = 2131427371;
        public static final int switcher = 2131427379;
        public static final int textView1 = 2131427385;
        public static final int title = 2131427376;
        public static final int video = 2131427373;
        public static final int yes = 2131427359;
    }

    public static final class integer {
        public static final int parental_max_age = 2131165185;
        public static final int parental_min_age = 2131165184;
    }

    public static final class layout {
        public static final int content_detail = 2130903040;
        public static final int content_list = 2130903041;
        public static final int content_list_container = 2130903042;
        public static final int content_list_item = 2130903043;
        public static final int contents_navigator = 2130903044;
        public static final int dialog_password_confirm = 2130903045;
        public static final int firstsettings = 2130903046;
        public static final int firstsettings_eula_only = 2130903047;
        public static final int firstsettings_password = 2130903048;
        public static final int firstsettings_terms_and_conditions = 2130903049;
        public static final int menu_parental_guide = 2130903050;
        public static final int player = 2130903051;
        public static final int player_controller = 2130903052;
        public static final int player_information = 2130903053;
        public static final int player_start = 2130903054;
        public static final int player_video = 2130903055;
        public static final int service_opening = 2130903056;
        public static final int settings = 2130903057;
        public static final int settings_footer_confirm = 2130903058;
        public static final int settings_header_item = 2130903059;
        public static final int settings_parental = 2130903060;
        public static final int settings_password = 2130903061;
        public static final int settings_quality = 2130903062;
    }

    public static final class menu {
        public static final int contentlist = 2131361792;
        public static final int main = 2131361793;
        public static final int serverlist = 2131361794;
    }

    public static final class array {
        public static final int sort_keys = 2130968576;
    }

    public static final class style {
        public static final int AppBaseListView = 2131296267;
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int CheckBoxAll = 2131296271;
        public static final int ContentListItem = 2131296272;
        public static final int ContentsActionBarStyle = 2131296264;
        public static final int ContentsTheme = 2131296259;
        public static final int InitializerTheme = 2131296258;
        public static final int PlayerActionBarStyle = 2131296263;
        public static final int PlayerTheme = 2131296260;
        public static final int SettingHeader = 2131296273;
        public static final int SettingsActionBarStyle = 2131296265;
        public static final int SettingsTheme = 2131296261;
        public static final int SpinnerDropDownItem = 2131296266;
        public static final int TransparentTheme = 2131296262;
        public static final int confirm_button = 2131296270;
        public static final int edit_password = 2131296268;
        public static final int summary_content = 2131296269;
    }

    public static final class string {
        public static final int action_settings = 2131230722;
        public static final int agree = 2131230736;
        public static final int app_name = 2131230720;
        public static final int cancel = 2131230726;
        public static final int change = 2131230727;
        public static final int contents_parental_age = 2131230785;
        public static final int dao_local_renderer = 2131230797;
        public static final int description_cue = 2131230744;
        public static final int description_edit = 2131230733;
        public static final int description_fastforward = 2131230747;
        public static final int description_label = 2131230756;
        public static final int description_move = 2131230735;
        public static final int description_parental_age = 2131230784;
        public static final int description_play = 2131230746;
        public static final int description_quality = 2131230773;
        public static final int description_remove = 2131230734;
        public static final int description_rewind = 2131230745;
        public static final int divider = 2131230777;
        public static final int empty_string = 2131230721;
        public static final int exit = 2131230728;
        public static final int firstsettings = 2131230741;
        public static final int go_on = 2131230730;
        public static final int hint_password = 2131230762;
        public static final int hint_password_new = 2131230739;
        public static final int hint_validation = 2131230738;
        public static final int item_quality_high = 2131230776;
        public static final int item_quality_low = 2131230775;
        public static final int menu_parental_disable = 2131230799;
        public static final int menu_parental_enable = 2131230798;
        public static final int menu_title_list_update = 2131230801;
        public static final int no = 2131230724;
        public static final int not_agree = 2131230737;
        public static final int ok = 2131230725;
        public static final int openservice_progress = 2131230800;
        public static final int parental_age = 2131230786;
        public static final int parental_setting_explanation = 2131230770;
        public static final int parental_setting_title = 2131230768;
        public static final int parental_switch_off = 2131230783;
        public static final int parental_switch_on = 2131230782;
        public static final int password_auth = 2131230743;
        public static final int password_setting_explanation = 2131230769;
        public static final int password_setting_title = 2131230767;
        public static final int play_from_start = 2131230755;
        public static final int prompt_change_password = 2131230740;
        public static final int prompt_enter_password = 2131230763;
        public static final int prompt_match_password = 2131230781;
        public static final int prompt_not_enough_default_password = 2131230779;
        public static final int prompt_not_match_password = 2131230780;
        public static final int prompt_password_not_correct = 2131230764;
        public static final int prompt_password_reset = 2131230778;
        public static final int quality_selection_title = 2131230774;
        public static final int quality_setting_explanation = 2131230772;
        public static final int quality_setting_title = 2131230771;
        public static final int serverlist_title = 2131230754;
        public static final int setting = 2131230729;
        public static final int settings = 2131230742;
        public static final int sort_date_asc = 2131230750;
        public static final int sort_date_desc = 2131230751;
        public static final int sort_name_asc = 2131230748;
        public static final int sort_name_desc = 2131230749;
        public static final int sort_new_arrival_asc = 2131230752;
        public static final int sort_new_arrival_desc = 2131230753;
        public static final int task_confirm_message = 2131230759;
        public static final int task_name_download = 2131230757;
        public static final int task_name_remove = 2131230758;
        public static final int task_progress_message = 2131230761;
        public static final int task_progress_title = 2131230760;
        public static final int terms_and_conditions = 2131230765;
        public static final int terms_and_conditions_title = 2131230766;
        public static final int toast_change_failed = 2131230793;
        public static final int toast_changed = 2131230792;
        public static final int toast_error = 2131230787;
        public static final int toast_finish_notes = 2131230791;
        public static final int toast_play_start_failed = 2131230794;
        public static final int toast_play_start_failed_CATV = 2131230795;
        public static final int toast_server_updated = 2131230788;
        public static final int toast_start_failed_tablet = 2131230796;
        public static final int toast_task_entry_failed = 2131230789;
        public static final int toast_task_failed = 2131230790;
        public static final int wifi_setting_message = 2131230732;
        public static final int wifi_setting_title = 2131230731;
        public static final int yes = 2131230723;
    }

    public static final class color {
        public static final int actionbar_background_border = 2131034116;
        public static final int actionbar_background_solid = 2131034115;
        public static final int confirm_text_color = 2131034114;
        public static final int content_default_text_color_disable = 2131034125;
        public static final int content_default_text_color_normal = 2131034124;
        public static final int content_header_border_disable = 2131034123;
        public static final int content_header_border_normal = 2131034122;
        public static final int content_list_item_textcolor = 2131034140;
        public static final int content_rate_background_disable = 2131034128;
        public static final int content_rate_background_normal = 2131034127;
        public static final int content_rate_text_color = 2131034126;
        public static final int contentlist_divider = 2131034131;
        public static final int contentlist_menu_background = 2131034129;
        public static final int contentlist_menu_sort_background = 2131034130;
        public static final int contentlist_selector_disable = 2131034134;
        public static final int contentlist_selector_focused = 2131034135;
        public static final int contentlist_selector_normal = 2131034132;
        public static final int contentlist_selector_pressed = 2131034133;
        public static final int default_text_color = 2131034112;
        public static final int notice_text_color = 2131034113;
        public static final int player_seekbar_background = 2131034137;
        public static final int player_seekbar_progress = 2131034139;
        public static final int player_seekbar_progress_secondary = 2131034138;
        public static final int player_timeline_background_solid = 2131034136;
        public static final int settings_background = 2131034117;
        public static final int settings_header_background = 2131034119;
        public static final int settings_header_border = 2131034120;
        public static final int settings_item_background = 2131034121;
        public static final int settings_summary_content_background = 2131034118;
    }
}
