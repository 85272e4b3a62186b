package com.dalvitro.mobile_sdk;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int doctor_flip_in = 2130772003;
        public static int doctor_flip_out = 2130772004;

        private anim() {
        }
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static int DOCTOR_BOLD_TEXT_COLOR = 2131099648;
        public static int DOCTOR_BUTTON_COLOR = 2131099649;
        public static int DOCTOR_BUTTON_PRESSED_COLOR = 2131099650;
        public static int DOCTOR_BUTTON_TITLE_PRESSED_COLOR = 2131099651;
        public static int DOCTOR_DEFAULT_TEXT_COLOR = 2131099652;
        public static int DOCTOR_LINK_COLOR = 2131099653;
        public static int DOCTOR_LINK_PRESSED_COLOR = 2131099654;
        public static int DOCTOR_POPUP_BACKGROUND_COLOR = 2131099655;
        public static int DOCTOR_POPUP_MESSAGE_COLOR = 2131099656;
        public static int DOCTOR_POPUP_TITLE_COLOR = 2131099657;
        public static int DOCTOR_REGULAR_TEXT_COLOR = 2131099658;
        public static int DOCTOR_TABLE_LINE_COLOR = 2131099659;
        public static int DOCTOR_TABLE_TITLE_TEXT_COLOR = 2131099660;

        private color() {
        }
    }

    public static final class id {
        public static int block_container = 2131361913;
        public static int constraintLayout = 2131361959;
        public static int doctor_background_view = 2131361997;
        public static int doctor_check_completed_continue_testing_button = 2131361998;
        public static int doctor_check_completed_done_testing_button = 2131361999;
        public static int doctor_check_completed_results_image_view = 2131362000;
        public static int doctor_check_completed_title_text_view = 2131362001;
        public static int doctor_close_button = 2131362002;
        public static int doctor_content_view = 2131362003;
        public static int doctor_credit_label = 2131362004;
        public static int doctor_exit_button_1 = 2131362005;
        public static int doctor_exit_button_2 = 2131362006;
        public static int doctor_exit_button_3 = 2131362007;
        public static int doctor_exit_emoji_text_view = 2131362008;
        public static int doctor_exit_title_text_view = 2131362009;
        public static int doctor_fragment_container_view = 2131362010;
        public static int doctor_hide_bottom_corner_view = 2131362011;
        public static int doctor_instructions_list_view = 2131362012;
        public static int doctor_popup_message_text_view = 2131362013;
        public static int doctor_popup_thumbnail_image_view = 2131362014;
        public static int doctor_popup_title_text_view = 2131362015;
        public static int doctor_popup_view = 2131362016;
        public static int doctor_product_selection_account_defender_button = 2131362017;
        public static int doctor_product_selection_bot_defender_button = 2131362018;
        public static int doctor_product_selection_subtitle_label = 2131362019;
        public static int doctor_product_selection_title_label = 2131362020;
        public static int doctor_summary_image_view = 2131362021;
        public static int doctor_summary_list_view = 2131362022;
        public static int doctor_test_selection_continue_to_test_result_button = 2131362023;
        public static int doctor_test_selection_image_view = 2131362024;
        public static int doctor_test_selection_native_button = 2131362025;
        public static int doctor_test_selection_native_fake_button = 2131362026;
        public static int doctor_test_selection_native_text_view = 2131362027;
        public static int doctor_test_selection_remember_text_view = 2131362028;
        public static int doctor_test_selection_web_view_button = 2131362029;
        public static int doctor_test_selection_web_view_fake_button = 2131362030;
        public static int doctor_test_selection_web_view_text_view = 2131362031;
        public static int doctor_thumbnail = 2131362032;
        public static int doctor_tips_continue_testing_button = 2131362033;
        public static int doctor_tips_done_testing_button = 2131362034;
        public static int doctor_tips_light_image_view = 2131362035;
        public static int doctor_tips_list_view = 2131362036;
        public static int doctor_tips_subtitle_text_view = 2131362037;
        public static int doctor_tips_title_text_view = 2131362038;
        public static int doctor_title_label = 2131362039;
        public static int doctor_top_border_view = 2131362040;
        public static int doctor_waiting_to_start_image_view_1 = 2131362041;
        public static int doctor_waiting_to_start_image_view_2 = 2131362042;
        public static int doctor_waiting_to_start_image_view_3 = 2131362043;
        public static int doctor_waiting_to_start_image_view_4 = 2131362044;
        public static int doctor_waiting_to_start_image_view_5 = 2131362045;
        public static int doctor_welcome_continue_button = 2131362046;
        public static int doctor_welcome_emoji_label = 2131362047;
        public static int doctor_welcome_last_test_results_button = 2131362048;
        public static int doctor_welcome_subtitle_label = 2131362049;
        public static int doctor_welcome_title_label = 2131362050;
        public static int instructions_footer_image_view = 2131362195;
        public static int instructions_footer_let_start_button = 2131362196;
        public static int instructions_header_skip_button = 2131362197;
        public static int instructions_header_title_label = 2131362198;
        public static int row_item_circle_view = 2131362384;
        public static int row_item_content_text_view = 2131362385;
        public static int row_item_number_text_view = 2131362386;
        public static int summary_header_configuration_title_text_view = 2131362473;
        public static int summary_header_date_text_view = 2131362474;
        public static int summary_header_go_to_configuration_button = 2131362475;
        public static int summary_header_go_to_native_button = 2131362476;
        public static int summary_header_go_to_web_view_button = 2131362477;
        public static int summary_header_native_title_text_view = 2131362478;
        public static int summary_header_seperator_view = 2131362479;
        public static int summary_header_share_button = 2131362480;
        public static int summary_header_summary_title_text_view = 2131362481;
        public static int summary_header_table_background_bottom_image_view = 2131362482;
        public static int summary_header_table_background_top_center_image_view = 2131362483;
        public static int summary_header_table_background_top_left_image_view = 2131362484;
        public static int summary_header_table_background_top_right_image_view = 2131362485;
        public static int summary_header_table_title_text_view = 2131362486;
        public static int summary_header_web_view_title_text_view = 2131362487;
        public static int summary_item_arrow_image_view = 2131362488;
        public static int summary_item_background_image_view = 2131362489;
        public static int summary_item_bottom_line_view = 2131362490;
        public static int summary_item_content_view = 2131362491;
        public static int summary_item_description_text_view = 2131362492;
        public static int summary_item_mark_image_view = 2131362493;
        public static int summary_item_title_text_view = 2131362494;
        public static int summary_item_top_line_view = 2131362495;
        public static int summary_item_troubleshooting_title_text_view = 2131362496;
        public static int summary_item_troubleshooting_value_text_view = 2131362497;
        public static int summary_section_table_background_bottom_image_view = 2131362498;
        public static int summary_section_title_text_view = 2131362499;
        public static int view = 2131362565;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_hs_block = 2131558428;
        public static int activity_hs_doctor = 2131558429;
        public static int fragment_px_doctor_check_completed = 2131558469;
        public static int fragment_px_doctor_exit = 2131558470;
        public static int fragment_px_doctor_instructions = 2131558471;
        public static int fragment_px_doctor_product_selection = 2131558472;
        public static int fragment_px_doctor_summary = 2131558473;
        public static int fragment_px_doctor_test_selection = 2131558474;
        public static int fragment_px_doctor_tips = 2131558475;
        public static int fragment_px_doctor_waiting_to_start = 2131558476;
        public static int fragment_px_doctor_welcome = 2131558477;
        public static int view_px_doctor_instructions_footer = 2131558586;
        public static int view_px_doctor_instructions_header = 2131558587;
        public static int view_px_doctor_row_item = 2131558588;
        public static int view_px_doctor_summary_header = 2131558589;
        public static int view_px_doctor_summary_item = 2131558590;
        public static int view_px_doctor_summary_section = 2131558591;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_HS_Block = 2131952363;

        private style() {
        }
    }
}
