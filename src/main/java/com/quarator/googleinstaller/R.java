package com.quarator.googleinstaller;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int text_color_resume = 2130968576;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int text_size_normal = 2131034113;
    }

    public static final class drawable {
        public static final int app_status_done = 2130837504;
        public static final int app_status_processing = 2130837505;
        public static final int app_status_processing_1 = 2130837506;
        public static final int app_status_processing_2 = 2130837507;
        public static final int btn_bg_dialog_first_normal_light = 2130837508;
        public static final int btn_bg_dialog_first_pressed_light = 2130837509;
        public static final int btn_bg_dialog_last_normal_light = 2130837510;
        public static final int btn_bg_dialog_last_pressed_light = 2130837511;
        public static final int btn_bg_first = 2130837512;
        public static final int btn_bg_last = 2130837513;
        public static final int btn_install = 2130837514;
        public static final int btn_play = 2130837515;
        public static final int button_done = 2130837516;
        public static final int button_install_n = 2130837517;
        public static final int button_install_p = 2130837518;
        public static final int button_installing = 2130837519;
        public static final int button_play_t_n = 2130837520;
        public static final int button_play_t_p = 2130837521;
        public static final int common_info_point = 2130837522;
        public static final int icon = 2130837523;
        public static final int logo_play = 2130837524;
        public static final int progess_0 = 2130837525;
        public static final int progess_1 = 2130837526;
        public static final int progess_2 = 2130837527;
        public static final int progess_3 = 2130837528;
        public static final int progess_4 = 2130837529;
        public static final int progess_5 = 2130837530;
        public static final int progess_6 = 2130837531;
        public static final int progess_7 = 2130837532;
        public static final int progess_8 = 2130837533;
        public static final int progess_9 = 2130837534;
        public static final int progess_suffix = 2130837535;
    }

    public static final class id {
        public static final int action_settings = 2131296278;
        public static final int btn_action = 2131296260;
        public static final int click_hint = 2131296265;
        public static final int complete_count = 2131296259;
        public static final int header_app = 2131296276;
        public static final int header_base_service = 2131296270;
        public static final int image_app_status = 2131296267;
        public static final int install_hint = 2131296269;
        public static final int install_overview = 2131296268;
        public static final int intro = 2131296258;
        public static final int intro_container = 2131296256;
        public static final int item_calendar_sync = 2131296274;
        public static final int item_contacts_sync = 2131296275;
        public static final int item_login = 2131296272;
        public static final int item_play = 2131296277;
        public static final int item_play_service = 2131296273;
        public static final int item_service = 2131296271;
        public static final int logo_play = 2131296257;
        public static final int progress_bit = 2131296263;
        public static final int progress_container = 2131296261;
        public static final int progress_suffix = 2131296264;
        public static final int progress_ten = 2131296262;
        public static final int text_app_name = 2131296266;
    }

    public static final class layout {
        public static final int activity_installer = 2130903040;
        public static final int common_header = 2130903041;
        public static final int common_info_item = 2130903042;
        public static final int install_overview = 2130903043;
    }

    public static final class menu {
        public static final int init = 2131230720;
    }

    public static final class string {
        public static final int action_settings = 2131099649;
        public static final int app_name = 2131099648;
        public static final int click_install_hint = 2131099680;
        public static final int complete_count1 = 2131099675;
        public static final int dialog_title = 2131099669;
        public static final int header_app = 2131099656;
        public static final int header_base_service = 2131099650;
        public static final int install_complete_hint = 2131099676;
        public static final int install_download_fail = 2131099664;
        public static final int install_fail_default = 2131099665;
        public static final int install_fail_delete = 2131099663;
        public static final int install_fail_hash_fail = 2131099661;
        public static final int install_fail_network = 2131099659;
        public static final int install_fail_parse_fail = 2131099662;
        public static final int install_fail_storage_not_enough = 2131099660;
        public static final int install_hint1 = 2131099673;
        public static final int install_hint2 = 2131099674;
        public static final int install_success = 2131099666;
        public static final int installing = 2131099671;
        public static final int installing_app = 2131099670;
        public static final int intro = 2131099672;
        public static final int item_calendar_sync = 2131099654;
        public static final int item_contacts_sync = 2131099655;
        public static final int item_login = 2131099652;
        public static final int item_play = 2131099657;
        public static final int item_play_service = 2131099653;
        public static final int item_service = 2131099651;
        public static final int notification_title_fail = 2131099667;
        public static final int notification_title_success = 2131099668;
        public static final int retry = 2131099658;
        public static final int start_play_btn_text = 2131099679;
        public static final int start_play_dialog_message = 2131099678;
        public static final int start_play_dialog_title = 2131099677;
        public static final int state_text_prepare = 2131099682;
        public static final int state_text_resume = 2131099681;
        public static final int xiaomi_bytes_unit = 2131099687;
        public static final int xiaomi_connect_download_manager_fail = 2131099690;
        public static final int xiaomi_external_storage_unavailable = 2131099686;
        public static final int xiaomi_kilobytes_unit = 2131099688;
        public static final int xiaomi_megabytes_unit = 2131099689;
        public static final int xiaomi_update_dialog_message = 2131099684;
        public static final int xiaomi_update_dialog_message_diff = 2131099685;
        public static final int xiaomi_update_dialog_title = 2131099683;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int TextAppearance = 2131165186;
        public static final int TextAppearance_CommonInfoItem = 2131165187;
        public static final int TextAppearance_Hint = 2131165188;
    }
}
