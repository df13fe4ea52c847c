package com.dortalix.audiostudio;

public final class R {
    /**
     * Two constant IDs, one apart; the private constructor blocks instances.
     */
    public static final class anim {
        public static final int mbridge_reward_activity_open = 0x7F01002D;
        public static final int mbridge_reward_activity_stay = 0x7F01002E;

        private anim() {
        }
    }

    /**
     * Nine IDs, 0x7F0403C5 through 0x7F0403CD, each one above the last and ordered by name.
     */
    public static final class attr {
        public static final int mbridge_click = 0x7F0403C5;
        public static final int mbridge_data = 0x7F0403C6;
        public static final int mbridge_effect = 0x7F0403C7;
        public static final int mbridge_effect_strategy = 0x7F0403C8;
        public static final int mbridge_imageEffect = 0x7F0403C9;
        public static final int mbridge_radius = 0x7F0403CA;
        public static final int mbridge_report = 0x7F0403CB;
        public static final int mbridge_strategy = 0x7F0403CC;
        public static final int mbridge_visible = 0x7F0403CD;

        private attr() {
        }
    }

    /**
     * Sixty color IDs, 0x7F0603B5 through 0x7F0603F0 (0x3F0 - 0x3B5 + 1 = 60), each one above the last
     * and ordered by name. These are compile-time constants, so callers compile in the number itself.
     * A changed value reaches a caller only when that caller is rebuilt.
     */
    public static final class color {
        public static final int mbridge_black = 0x7F0603B5;
        public static final int mbridge_black_66 = 0x7F0603B6;
        public static final int mbridge_black_alpha_50 = 0x7F0603B7;
        public static final int mbridge_cm_feedback_dialog_chice_bg_pressed = 0x7F0603B8;
        public static final int mbridge_cm_feedback_rb_text_color_color_list = 0x7F0603B9;
        public static final int mbridge_color_999999 = 0x7F0603BA;
        /**
         * This field and the next differ only by the trailing 1. They are separate IDs, 0x7F0603BB and
         * 0x7F0603BC, and neither stands in for the other.
         */
        public static final int mbridge_color_cc000000 = 0x7F0603BB;
        public static final int mbridge_color_cc0000001 = 0x7F0603BC;
        public static final int mbridge_common_white = 0x7F0603BD;
        public static final int mbridge_cpb_blue = 0x7F0603BE;
        public static final int mbridge_cpb_blue_dark = 0x7F0603BF;
        public static final int mbridge_cpb_green = 0x7F0603C0;
        public static final int mbridge_cpb_green_dark = 0x7F0603C1;
        public static final int mbridge_cpb_grey = 0x7F0603C2;
        public static final int mbridge_cpb_red = 0x7F0603C3;
        public static final int mbridge_cpb_red_dark = 0x7F0603C4;
        public static final int mbridge_cpb_white = 0x7F0603C5;
        public static final int mbridge_dd_grey = 0x7F0603C6;
        public static final int mbridge_ee_grey = 0x7F0603C7;
        public static final int mbridge_interstitial_black = 0x7F0603C8;
        public static final int mbridge_interstitial_white = 0x7F0603C9;
        public static final int mbridge_more_offer_list_bg = 0x7F0603CA;
        public static final int mbridge_nativex_cta_txt_nor = 0x7F0603CB;
        public static final int mbridge_nativex_cta_txt_pre = 0x7F0603CC;
        public static final int mbridge_nativex_land_cta_bg_nor = 0x7F0603CD;
        public static final int mbridge_nativex_por_cta_bg_nor = 0x7F0603CE;
        public static final int mbridge_nativex_por_cta_bg_pre = 0x7F0603CF;
        /**
         * The same name also exists as a drawable with a different ID, 0x7F080344. The class prefix
         * decides which one a reference gets.
         */
        public static final int mbridge_nativex_sound_bg = 0x7F0603D0;
        public static final int mbridge_purple_200 = 0x7F0603D1;
        public static final int mbridge_purple_500 = 0x7F0603D2;
        public static final int mbridge_purple_700 = 0x7F0603D3;
        public static final int mbridge_reward_black = 0x7F0603D4;
        public static final int mbridge_reward_cta_bg = 0x7F0603D5;
        public static final int mbridge_reward_desc_textcolor = 0x7F0603D6;
        public static final int mbridge_reward_endcard_hor_bg = 0x7F0603D7;
        public static final int mbridge_reward_endcard_land_bg = 0x7F0603D8;
        public static final int mbridge_reward_endcard_line_bg = 0x7F0603D9;
        public static final int mbridge_reward_endcard_vast_bg = 0x7F0603DA;
        public static final int mbridge_reward_kiloo_background = 0x7F0603DB;
        public static final int mbridge_reward_layer_text_bg = 0x7F0603DC;
        public static final int mbridge_reward_minicard_bg = 0x7F0603DD;
        /**
         * This entry and its 1 and 2 variants are three distinct, consecutive IDs.
         */
        public static final int mbridge_reward_six_black_transparent = 0x7F0603DE;
        public static final int mbridge_reward_six_black_transparent1 = 0x7F0603DF;
        public static final int mbridge_reward_six_black_transparent2 = 0x7F0603E0;
        public static final int mbridge_reward_title_textcolor = 0x7F0603E1;
        public static final int mbridge_reward_white = 0x7F0603E2;
        public static final int mbridge_splash_count_time_skip_text_color = 0x7F0603E3;
        public static final int mbridge_teal_200 = 0x7F0603E4;
        public static final int mbridge_teal_700 = 0x7F0603E5;
        public static final int mbridge_video_common_alertview_bg = 0x7F0603E6;
        public static final int mbridge_video_common_alertview_cancel_button_bg_default = 0x7F0603E7;
        public static final int mbridge_video_common_alertview_cancel_button_bg_pressed = 0x7F0603E8;
        public static final int mbridge_video_common_alertview_cancel_button_textcolor = 0x7F0603E9;
        public static final int mbridge_video_common_alertview_confirm_button_bg_default = 0x7F0603EA;
        public static final int mbridge_video_common_alertview_confirm_button_bg_pressed = 0x7F0603EB;
        public static final int mbridge_video_common_alertview_confirm_button_textcolor = 0x7F0603EC;
        public static final int mbridge_video_common_alertview_content_textcolor = 0x7F0603ED;
        public static final int mbridge_video_common_alertview_feedback_rb_bg = 0x7F0603EE;
        public static final int mbridge_video_common_alertview_title_textcolor = 0x7F0603EF;
        public static final int mbridge_white = 0x7F0603F0;

        /**
         * Not instantiable; the class exists only to hold the constants.
         */
        private color() {
        }
    }

    /**
     * Eleven dimension IDs, 0x7F0703E0 through 0x7F0703EA, ordered by name. The minwidth and maxwidth
     * entries are separate values.
     */
    public static final class dimen {
        public static final int mbridge_video_common_alertview_bg_padding = 0x7F0703E0;
        public static final int mbridge_video_common_alertview_button_height = 0x7F0703E1;
        public static final int mbridge_video_common_alertview_button_margintop = 0x7F0703E2;
        public static final int mbridge_video_common_alertview_button_radius = 0x7F0703E3;
        public static final int mbridge_video_common_alertview_button_textsize = 0x7F0703E4;
        public static final int mbridge_video_common_alertview_button_width = 0x7F0703E5;
        public static final int mbridge_video_common_alertview_content_margintop = 0x7F0703E6;
        public static final int mbridge_video_common_alertview_content_size = 0x7F0703E7;
        public static final int mbridge_video_common_alertview_contentview_maxwidth = 0x7F0703E8;
        public static final int mbridge_video_common_alertview_contentview_minwidth = 0x7F0703E9;
        public static final int mbridge_video_common_alertview_title_size = 0x7F0703EA;

        private dimen() {
        }
    }

    /**
     * 155 drawable IDs, 0x7F0802F9 through 0x7F080393 (0x393 - 0x2F9 + 1 = 155). Each is exactly one
     * above the previous, and the names ascend alphabetically. Every value is a compile-time constant,
     * so code that reads a field compiles in the number. A changed ID takes effect there only after
     * that code is rebuilt.
     */
    public static final class drawable {
        /**
         * IDs follow name order, so a new name that sorts earlier shifts every later value up by one.
         * Refer to these fields by name and never copy a raw number elsewhere, or it will point at a
         * neighbouring drawable after such a shift.
         */
        public static final int mbridge_arrow_down_white = 0x7F0802F9;
        public static final int mbridge_arrow_down_white_blackbg = 0x7F0802FA;
        public static final int mbridge_arrow_up_black = 0x7F0802FB;
        public static final int mbridge_arrow_up_white = 0x7F0802FC;
        public static final int mbridge_banner_close = 0x7F0802FD;
        public static final int mbridge_bottom_media_control = 0x7F0802FE;
        public static final int mbridge_cm_alertview_bg = 0x7F0802FF;
        public static final int mbridge_cm_alertview_cancel_bg = 0x7F080300;
        public static final int mbridge_cm_alertview_cancel_bg_nor = 0x7F080301;
        public static final int mbridge_cm_alertview_cancel_bg_pressed = 0x7F080302;
        public static final int mbridge_cm_alertview_confirm_bg = 0x7F080303;
        public static final int mbridge_cm_alertview_confirm_bg_nor = 0x7F080304;
        public static final int mbridge_cm_alertview_confirm_bg_pressed = 0x7F080305;
        public static final int mbridge_cm_backward = 0x7F080306;
        public static final int mbridge_cm_backward_disabled = 0x7F080307;
        public static final int mbridge_cm_backward_nor = 0x7F080308;
        public static final int mbridge_cm_backward_selected = 0x7F080309;
        public static final int mbridge_cm_browser = 0x7F08030A;
        public static final int mbridge_cm_btn_shake = 0x7F08030B;
        public static final int mbridge_cm_circle_50black = 0x7F08030C;
        public static final int mbridge_cm_end_animation = 0x7F08030D;
        public static final int mbridge_cm_exits = 0x7F08030E;
        public static final int mbridge_cm_exits_nor = 0x7F08030F;
        public static final int mbridge_cm_exits_selected = 0x7F080310;
        public static final int mbridge_cm_feedback_btn_bg = 0x7F080311;
        public static final int mbridge_cm_feedback_choice_btn_bg = 0x7F080312;
        public static final int mbridge_cm_feedback_choice_btn_bg_nor = 0x7F080313;
        public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 0x7F080314;
        public static final int mbridge_cm_feedback_dialog_view_bg = 0x7F080315;
        public static final int mbridge_cm_feedback_dialog_view_btn_bg = 0x7F080316;
        public static final int mbridge_cm_forward = 0x7F080317;
        public static final int mbridge_cm_forward_disabled = 0x7F080318;
        public static final int mbridge_cm_forward_nor = 0x7F080319;
        public static final int mbridge_cm_forward_selected = 0x7F08031A;
        public static final int mbridge_cm_head = 0x7F08031B;
        public static final int mbridge_cm_highlight = 0x7F08031C;
        public static final int mbridge_cm_progress = 0x7F08031D;
        public static final int mbridge_cm_progress_drawable = 0x7F08031E;
        public static final int mbridge_cm_progress_icon = 0x7F08031F;
        public static final int mbridge_cm_refresh = 0x7F080320;
        public static final int mbridge_cm_refresh_nor = 0x7F080321;
        public static final int mbridge_cm_refresh_selected = 0x7F080322;
        public static final int mbridge_cm_tail = 0x7F080323;
        public static final int mbridge_cta_bg = 0x7F080324;
        public static final int mbridge_demo_star_nor = 0x7F080325;
        public static final int mbridge_demo_star_sel = 0x7F080326;
        public static final int mbridge_finger_media_control = 0x7F080327;
        public static final int mbridge_icon_click_circle = 0x7F080328;
        public static final int mbridge_icon_click_hand = 0x7F080329;
        public static final int mbridge_icon_play_bg = 0x7F08032A;
        public static final int mbridge_interstitial_close = 0x7F08032B;
        public static final int mbridge_interstitial_over = 0x7F08032C;
        public static final int mbridge_native_advanced_close_icon = 0x7F08032D;
        public static final int mbridge_native_bg_loading_camera = 0x7F08032E;
        public static final int mbridge_nativex_close = 0x7F08032F;
        public static final int mbridge_nativex_cta_land_nor = 0x7F080330;
        public static final int mbridge_nativex_cta_land_pre = 0x7F080331;
        public static final int mbridge_nativex_cta_por_nor = 0x7F080332;
        public static final int mbridge_nativex_cta_por_pre = 0x7F080333;
        public static final int mbridge_nativex_full_land_close = 0x7F080334;
        public static final int mbridge_nativex_full_protial_close = 0x7F080335;
        public static final int mbridge_nativex_fullview_background = 0x7F080336;
        public static final int mbridge_nativex_pause = 0x7F080337;
        public static final int mbridge_nativex_play = 0x7F080338;
        public static final int mbridge_nativex_play_bg = 0x7F080339;
        public static final int mbridge_nativex_play_progress = 0x7F08033A;
        /**
         * The eight sound frames are consecutive, 0x7F08033B through 0x7F080342, so sound1 + 7 equals
         * sound8 as listed. That arithmetic holds only while no other name sorts between sound1 and
         * sound8.
         */
        public static final int mbridge_nativex_sound1 = 0x7F08033B;
        public static final int mbridge_nativex_sound2 = 0x7F08033C;
        public static final int mbridge_nativex_sound3 = 0x7F08033D;
        public static final int mbridge_nativex_sound4 = 0x7F08033E;
        public static final int mbridge_nativex_sound5 = 0x7F08033F;
        public static final int mbridge_nativex_sound6 = 0x7F080340;
        public static final int mbridge_nativex_sound7 = 0x7F080341;
        public static final int mbridge_nativex_sound8 = 0x7F080342;
        public static final int mbridge_nativex_sound_animation = 0x7F080343;
        /**
         * This shares its name with a color entry, 0x7F0603D0, but it is a different ID of a different
         * type. Passing it where a color ID is expected does not resolve to that color.
         */
        public static final int mbridge_nativex_sound_bg = 0x7F080344;
        public static final int mbridge_nativex_sound_close = 0x7F080345;
        public static final int mbridge_nativex_sound_open = 0x7F080346;
        public static final int mbridge_order_layout_list_bg = 0x7F080347;
        public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 0x7F080348;
        public static final int mbridge_reward_close = 0x7F080349;
        public static final int mbridge_reward_close_ec = 0x7F08034A;
        public static final int mbridge_reward_end_card_shape_bg = 0x7F08034B;
        public static final int mbridge_reward_end_close_shape_oval = 0x7F08034C;
        public static final int mbridge_reward_end_land_shape = 0x7F08034D;
        public static final int mbridge_reward_end_pager_logo = 0x7F08034E;
        public static final int mbridge_reward_end_shape_oval = 0x7F08034F;
        /**
         * The cn and en flags are two separate IDs with no shared base value.
         */
        public static final int mbridge_reward_flag_cn = 0x7F080350;
        public static final int mbridge_reward_flag_en = 0x7F080351;
        public static final int mbridge_reward_more_offer_default_bg = 0x7F080352;
        public static final int mbridge_reward_notice = 0x7F080353;
        public static final int mbridge_reward_popview_close = 0x7F080354;
        public static final int mbridge_reward_shape_choice = 0x7F080355;
        public static final int mbridge_reward_shape_choice_rl = 0x7F080356;
        public static final int mbridge_reward_shape_end_pager = 0x7F080357;
        public static final int mbridge_reward_shape_mf_selector = 0x7F080358;
        public static final int mbridge_reward_shape_mof_like_normal = 0x7F080359;
        public static final int mbridge_reward_shape_mof_like_pressed = 0x7F08035A;
        public static final int mbridge_reward_shape_order = 0x7F08035B;
        public static final int mbridge_reward_shape_order_history = 0x7F08035C;
        public static final int mbridge_reward_shape_progress = 0x7F08035D;
        public static final int mbridge_reward_shape_videoend_buttonbg = 0x7F08035E;
        public static final int mbridge_reward_sound_close = 0x7F08035F;
        public static final int mbridge_reward_sound_open = 0x7F080360;
        /**
         * Each language below comes as a land and por pair with adjacent IDs. The exceptions are zh
         * and zh_trad, which have a single entry each and no orientation variant.
         */
        public static final int mbridge_reward_two_title_arabia_land = 0x7F080361;
        public static final int mbridge_reward_two_title_arabia_por = 0x7F080362;
        public static final int mbridge_reward_two_title_en_land = 0x7F080363;
        public static final int mbridge_reward_two_title_en_por = 0x7F080364;
        public static final int mbridge_reward_two_title_france_land = 0x7F080365;
        public static final int mbridge_reward_two_title_france_por = 0x7F080366;
        public static final int mbridge_reward_two_title_germany_land = 0x7F080367;
        public static final int mbridge_reward_two_title_germany_por = 0x7F080368;
        public static final int mbridge_reward_two_title_japan_land = 0x7F080369;
        public static final int mbridge_reward_two_title_japan_por = 0x7F08036A;
        public static final int mbridge_reward_two_title_korea_land = 0x7F08036B;
        public static final int mbridge_reward_two_title_korea_por = 0x7F08036C;
        public static final int mbridge_reward_two_title_russian_land = 0x7F08036D;
        public static final int mbridge_reward_two_title_russian_por = 0x7F08036E;
        public static final int mbridge_reward_two_title_zh = 0x7F08036F;
        public static final int mbridge_reward_two_title_zh_trad = 0x7F080370;
        public static final int mbridge_reward_user = 0x7F080371;
        /**
         * The end_close and end_ok entries are distinct IDs, one apart.
         */
        public static final int mbridge_reward_vast_end_close = 0x7F080372;
        public static final int mbridge_reward_vast_end_ok = 0x7F080373;
        public static final int mbridge_reward_video_icon = 0x7F080374;
        public static final int mbridge_reward_video_progress_bg = 0x7F080375;
        public static final int mbridge_reward_video_progressbar_bg = 0x7F080376;
        public static final int mbridge_reward_video_time_count_num_bg = 0x7F080377;
        public static final int mbridge_shape_btn = 0x7F080378;
        public static final int mbridge_shape_corners_bg = 0x7F080379;
        public static final int mbridge_shape_line = 0x7F08037A;
        public static final int mbridge_shape_splash_circle_14 = 0x7F08037B;
        public static final int mbridge_shape_splash_corners_14 = 0x7F08037C;
        public static final int mbridge_shape_splash_rightbottom_corners_10 = 0x7F08037D;
        public static final int mbridge_slide_hand = 0x7F08037E;
        public static final int mbridge_slide_rightarrow = 0x7F08037F;
        public static final int mbridge_splash_ad_right_bottom_corner_en = 0x7F080380;
        public static final int mbridge_splash_ad_right_bottom_corner_zh = 0x7F080381;
        public static final int mbridge_splash_btn_arrow_right = 0x7F080382;
        public static final int mbridge_splash_btn_circle = 0x7F080383;
        public static final int mbridge_splash_btn_finger = 0x7F080384;
        public static final int mbridge_splash_btn_go = 0x7F080385;
        public static final int mbridge_splash_btn_light = 0x7F080386;
        public static final int mbridge_splash_button_bg_gray = 0x7F080387;
        public static final int mbridge_splash_button_bg_gray_55 = 0x7F080388;
        public static final int mbridge_splash_button_bg_green = 0x7F080389;
        public static final int mbridge_splash_close_bg = 0x7F08038A;
        public static final int mbridge_splash_m_circle = 0x7F08038B;
        public static final int mbridge_splash_notice = 0x7F08038C;
        public static final int mbridge_splash_pop_ad = 0x7F08038D;
        public static final int mbridge_splash_pop_ad_en = 0x7F08038E;
        public static final int mbridge_splash_popview_close = 0x7F08038F;
        public static final int mbridge_splash_popview_default = 0x7F080390;
        public static final int mbridge_video_common_full_star = 0x7F080391;
        public static final int mbridge_video_common_full_while_star = 0x7F080392;
        /**
         * Last entry, 0x7F080393. A new name sorting after it would take 0x7F080394. A name sorting
         * anywhere earlier renumbers everything from its position onward.
         */
        public static final int mbridge_video_common_half_star = 0x7F080393;

        /**
         * Not instantiable; the class only carries the constants above.
         */
        private drawable() {
        }
    }

    /**
     * Generated table of view resource IDs. Each constant has to equal the ID the resource compiler
     * gave the matching view in the packaged resources. If a value is changed here alone, the lookup
     * no longer hits that view and findViewById returns null. These are static final ints, so callers
     * compile the number in directly. Every class that uses them must be rebuilt together with this
     * table, or it keeps the old number.
     */
    public static final class id {
        /**
         * Values run consecutively in name order, from 2131362805 here to 2131362991 on the last field,
         * which makes 187 entries. The three camel-case names come first because upper-case letters
         * sort before the underscore in ASCII.
         */
        public static final int mbridgeAttached = 2131362805;
        public static final int mbridgeClicked = 2131362806;
        public static final int mbridgeDetached = 2131362807;
        public static final int mbridge_alertview_close_button = 2131362808;
        public static final int mbridge_alertview_contentview = 2131362809;
        public static final int mbridge_alertview_continue_button = 2131362810;
        public static final int mbridge_alertview_titleview = 2131362811;
        public static final int mbridge_animation_click_view = 2131362812;
        public static final int mbridge_bottom_finger_bg = 2131362813;
        public static final int mbridge_bottom_icon_iv = 2131362814;
        public static final int mbridge_bottom_item_rl = 2131362815;
        public static final int mbridge_bottom_iv = 2131362816;
        public static final int mbridge_bottom_play_bg = 2131362817;
        public static final int mbridge_bottom_ration = 2131362818;
        public static final int mbridge_bottom_title_tv = 2131362819;
        public static final int mbridge_bt_container = 2131362820;
        /**
         * A name that is a prefix of another sorts first, so mbridge_bt_container (2131362820) sits
         * just before mbridge_bt_container_root (2131362821).
         */
        public static final int mbridge_bt_container_root = 2131362821;
        public static final int mbridge_center_view = 2131362822;
        public static final int mbridge_choice_frl = 2131362823;
        public static final int mbridge_choice_one_countdown_tv = 2131362824;
        public static final int mbridge_cta_layout = 2131362825;
        public static final int mbridge_ec_layout_center = 2131362826;
        public static final int mbridge_ec_layout_top = 2131362827;
        public static final int mbridge_full_animation_content = 2131362828;
        public static final int mbridge_full_animation_player = 2131362829;
        public static final int mbridge_full_iv_close = 2131362830;
        public static final int mbridge_full_pb_loading = 2131362831;
        public static final int mbridge_full_player_parent = 2131362832;
        public static final int mbridge_full_rl_close = 2131362833;
        public static final int mbridge_full_rl_playcontainer = 2131362834;
        public static final int mbridge_full_tv_display_content = 2131362835;
        public static final int mbridge_full_tv_display_description = 2131362836;
        public static final int mbridge_full_tv_display_icon = 2131362837;
        public static final int mbridge_full_tv_display_title = 2131362838;
        public static final int mbridge_full_tv_feeds_star = 2131362839;
        public static final int mbridge_full_tv_install = 2131362840;
        public static final int mbridge_interstitial_iv_close = 2131362841;
        public static final int mbridge_interstitial_pb = 2131362842;
        public static final int mbridge_interstitial_wv = 2131362843;
        public static final int mbridge_iv_adbanner = 2131362844;
        public static final int mbridge_iv_adbanner_bg = 2131362845;
        public static final int mbridge_iv_appicon = 2131362846;
        public static final int mbridge_iv_close = 2131362847;
        public static final int mbridge_iv_flag = 2131362848;
        public static final int mbridge_iv_icon = 2131362849;
        public static final int mbridge_iv_iconbg = 2131362850;
        public static final int mbridge_iv_link = 2131362851;
        public static final int mbridge_iv_logo = 2131362852;
        public static final int mbridge_iv_pause = 2131362853;
        public static final int mbridge_iv_play = 2131362854;
        public static final int mbridge_iv_playend_pic = 2131362855;
        public static final int mbridge_iv_sound = 2131362856;
        public static final int mbridge_iv_sound_animation = 2131362857;
        public static final int mbridge_iv_vastclose = 2131362858;
        public static final int mbridge_iv_vastok = 2131362859;
        public static final int mbridge_layout_bottomLayout = 2131362860;
        public static final int mbridge_ll_loading = 2131362861;
        public static final int mbridge_ll_playerview_container = 2131362862;
        public static final int mbridge_lv_desc_tv = 2131362863;
        public static final int mbridge_lv_icon_iv = 2131362864;
        public static final int mbridge_lv_item_rl = 2131362865;
        public static final int mbridge_lv_iv = 2131362866;
        public static final int mbridge_lv_iv_bg = 2131362867;
        public static final int mbridge_lv_iv_burl = 2131362868;
        public static final int mbridge_lv_iv_cover = 2131362869;
        public static final int mbridge_lv_sv_starlevel = 2131362870;
        public static final int mbridge_lv_title_tv = 2131362871;
        public static final int mbridge_lv_tv_install = 2131362872;
        public static final int mbridge_more_offer_ll_item = 2131362873;
        public static final int mbridge_moreoffer_hls = 2131362874;
        public static final int mbridge_my_big_img = 2131362875;
        public static final int mbridge_native_ec_controller = 2131362876;
        public static final int mbridge_native_ec_layer_layout = 2131362877;
        public static final int mbridge_native_ec_layout = 2131362878;
        public static final int mbridge_native_ec_rl = 2131362879;
        public static final int mbridge_native_endcard_feed_btn = 2131362880;
        public static final int mbridge_native_order_camp_controller = 2131362881;
        public static final int mbridge_native_order_camp_feed_btn = 2131362882;
        public static final int mbridge_native_pb = 2131362883;
        public static final int mbridge_native_rl_root = 2131362884;
        public static final int mbridge_nativex_webview_layout = 2131362885;
        public static final int mbridge_nativex_webview_layout_webview = 2131362886;
        public static final int mbridge_order_view_h_lv = 2131362887;
        public static final int mbridge_order_view_iv_close = 2131362888;
        public static final int mbridge_order_view_lv = 2131362889;
        public static final int mbridge_order_viewed_tv = 2131362890;
        public static final int mbridge_playercommon_ll_loading = 2131362891;
        public static final int mbridge_playercommon_ll_sur_container = 2131362892;
        public static final int mbridge_playercommon_rl_root = 2131362893;
        /**
         * Prefix order again: mbridge_progress, then mbridge_progressBar, then mbridge_progressBar1,
         * each one higher by one.
         */
        public static final int mbridge_progress = 2131362894;
        public static final int mbridge_progressBar = 2131362895;
        public static final int mbridge_progressBar1 = 2131362896;
        public static final int mbridge_reward_bottom_layout = 2131362897;
        public static final int mbridge_reward_bottom_widget = 2131362898;
        public static final int mbridge_reward_choice_one_like_iv = 2131362899;
        public static final int mbridge_reward_click_tv = 2131362900;
        public static final int mbridge_reward_cta_layout = 2131362901;
        public static final int mbridge_reward_desc_tv = 2131362902;
        public static final int mbridge_reward_end_card_item_iv = 2131362903;
        public static final int mbridge_reward_end_card_item_title_tv = 2131362904;
        public static final int mbridge_reward_end_card_like_tv = 2131362905;
        public static final int mbridge_reward_end_card_more_offer_rl = 2131362906;
        public static final int mbridge_reward_end_card_offer_title_rl = 2131362907;
        public static final int mbridge_reward_header_layout = 2131362908;
        public static final int mbridge_reward_icon_riv = 2131362909;
        public static final int mbridge_reward_logo_iv = 2131362910;
        public static final int mbridge_reward_popview = 2131362911;
        public static final int mbridge_reward_root_container = 2131362912;
        public static final int mbridge_reward_scale_webview_layout = 2131362913;
        public static final int mbridge_reward_segment_progressbar = 2131362914;
        public static final int mbridge_reward_stars_mllv = 2131362915;
        public static final int mbridge_reward_title_tv = 2131362916;
        public static final int mbridge_rl_content = 2131362917;
        public static final int mbridge_rl_mediaview_root = 2131362918;
        public static final int mbridge_rl_playing_close = 2131362919;
        public static final int mbridge_sound_switch = 2131362920;
        public static final int mbridge_splash_feedback = 2131362921;
        public static final int mbridge_splash_iv_foregroundimage = 2131362922;
        public static final int mbridge_splash_iv_icon = 2131362923;
        public static final int mbridge_splash_iv_image = 2131362924;
        public static final int mbridge_splash_iv_image_bg = 2131362925;
        public static final int mbridge_splash_iv_link = 2131362926;
        public static final int mbridge_splash_landscape_foreground = 2131362927;
        public static final int mbridge_splash_layout_appinfo = 2131362928;
        public static final int mbridge_splash_layout_foreground = 2131362929;
        public static final int mbridge_splash_topcontroller = 2131362930;
        public static final int mbridge_splash_tv_adcircle = 2131362931;
        public static final int mbridge_splash_tv_adrect = 2131362932;
        public static final int mbridge_splash_tv_app_desc = 2131362933;
        public static final int mbridge_splash_tv_appinfo = 2131362934;
        public static final int mbridge_splash_tv_click = 2131362935;
        public static final int mbridge_splash_tv_permission = 2131362936;
        public static final int mbridge_splash_tv_privacy = 2131362937;
        public static final int mbridge_splash_tv_skip = 2131362938;
        public static final int mbridge_splash_tv_title = 2131362939;
        public static final int mbridge_sv_starlevel = 2131362940;
        public static final int mbridge_tag_icon = 2131362941;
        public static final int mbridge_tag_title = 2131362942;
        public static final int mbridge_temp_container = 2131362943;
        /**
         * Comparison is by character code, not case-folded. "textV" sorts before "text_" because 'V'
         * (86) is below '_' (95). "text_" in turn sorts before "textu" because '_' is below 'u' (117).
         */
        public static final int mbridge_textView = 2131362944;
        public static final int mbridge_text_layout = 2131362945;
        public static final int mbridge_textureview = 2131362946;
        public static final int mbridge_title_layout = 2131362947;
        public static final int mbridge_top_control = 2131362948;
        public static final int mbridge_top_finger_bg = 2131362949;
        public static final int mbridge_top_icon_iv = 2131362950;
        public static final int mbridge_top_item_rl = 2131362951;
        public static final int mbridge_top_iv = 2131362952;
        public static final int mbridge_top_play_bg = 2131362953;
        public static final int mbridge_top_ration = 2131362954;
        public static final int mbridge_top_title_tv = 2131362955;
        public static final int mbridge_tv_appdesc = 2131362956;
        public static final int mbridge_tv_apptitle = 2131362957;
        public static final int mbridge_tv_count = 2131362958;
        public static final int mbridge_tv_cta = 2131362959;
        public static final int mbridge_tv_desc = 2131362960;
        public static final int mbridge_tv_flag = 2131362961;
        public static final int mbridge_tv_install = 2131362962;
        public static final int mbridge_tv_number = 2131362963;
        public static final int mbridge_tv_number_layout = 2131362964;
        public static final int mbridge_tv_reward_status = 2131362965;
        public static final int mbridge_tv_title = 2131362966;
        public static final int mbridge_tv_vasttag = 2131362967;
        public static final int mbridge_tv_vasttitle = 2131362968;
        public static final int mbridge_vec_btn = 2131362969;
        public static final int mbridge_vec_iv_close = 2131362970;
        public static final int mbridge_vec_iv_icon = 2131362971;
        public static final int mbridge_vec_tv_desc = 2131362972;
        public static final int mbridge_vec_tv_title = 2131362973;
        public static final int mbridge_vfpv = 2131362974;
        public static final int mbridge_vfpv_fl = 2131362975;
        /**
         * The alert-view names all share a long prefix, so they stay contiguous here (2131362976 to
         * 2131362981) and are ordered by the part after it.
         */
        public static final int mbridge_video_common_alertview_cancel_button = 2131362976;
        public static final int mbridge_video_common_alertview_confirm_button = 2131362977;
        public static final int mbridge_video_common_alertview_contentview = 2131362978;
        public static final int mbridge_video_common_alertview_contentview_scrollview = 2131362979;
        public static final int mbridge_video_common_alertview_private_action_button = 2131362980;
        public static final int mbridge_video_common_alertview_titleview = 2131362981;
        public static final int mbridge_video_progress_bar = 2131362982;
        public static final int mbridge_video_templete_container = 2131362983;
        public static final int mbridge_video_templete_progressbar = 2131362984;
        public static final int mbridge_video_templete_videoview = 2131362985;
        public static final int mbridge_video_templete_webview_parent = 2131362986;
        public static final int mbridge_videoview_bg = 2131362987;
        public static final int mbridge_view_cover = 2131362988;
        public static final int mbridge_viewgroup_ctaroot = 2131362989;
        public static final int mbridge_windwv_close = 2131362990;
        public static final int mbridge_windwv_content_rl = 2131362991;

        /**
         * The private constructor keeps this constants-only class from being instantiated.
         */
        private id() {
        }
    }

    /**
     * Generated table of layout resource IDs, each naming a whole layout to inflate. Callers compile
     * these static final values in directly, so each must match the packaged resources, and users must
     * be rebuilt with this table.
     */
    public static final class layout {
        /**
         * Consecutive from 2131558784 to 2131558830 in name order, 47 entries.
         */
        public static final int mbridge_activity = 2131558784;
        public static final int mbridge_alertview_layout = 2131558785;
        public static final int mbridge_bt_container = 2131558786;
        public static final int mbridge_cm_alertview = 2131558787;
        public static final int mbridge_cm_feedback_notice_layout = 2131558788;
        public static final int mbridge_cm_feedbackview = 2131558789;
        public static final int mbridge_cm_loading_layout = 2131558790;
        public static final int mbridge_interstitial_activity = 2131558791;
        public static final int mbridge_more_offer_activity = 2131558792;
        public static final int mbridge_nativex_fullbasescreen = 2131558793;
        public static final int mbridge_nativex_fullscreen_top = 2131558794;
        public static final int mbridge_nativex_mbmediaview = 2131558795;
        public static final int mbridge_nativex_playerview = 2131558796;
        public static final int mbridge_order_layout_item = 2131558797;
        public static final int mbridge_order_layout_list_landscape = 2131558798;
        public static final int mbridge_order_layout_list_portrait = 2131558799;
        public static final int mbridge_playercommon_player_view = 2131558800;
        public static final int mbridge_reward_activity_video_templete = 2131558801;
        public static final int mbridge_reward_activity_video_templete_transparent = 2131558802;
        public static final int mbridge_reward_clickable_cta = 2131558803;
        public static final int mbridge_reward_end_card_layout_landscape = 2131558804;
        /**
         * A name with a numeric suffix sorts right after the shorter name it extends. So
         * ..._landscape_1302 (2131558805) falls between ..._landscape and ..._portrait.
         */
        public static final int mbridge_reward_end_card_layout_landscape_1302 = 2131558805;
        public static final int mbridge_reward_end_card_layout_portrait = 2131558806;
        public static final int mbridge_reward_end_card_layout_portrait_1302 = 2131558807;
        public static final int mbridge_reward_end_card_more_offer_item = 2131558808;
        public static final int mbridge_reward_endcard_h5 = 2131558809;
        public static final int mbridge_reward_endcard_native_half_landscape = 2131558810;
        public static final int mbridge_reward_endcard_native_half_portrait = 2131558811;
        public static final int mbridge_reward_endcard_native_hor = 2131558812;
        public static final int mbridge_reward_endcard_native_land = 2131558813;
        public static final int mbridge_reward_endcard_vast = 2131558814;
        public static final int mbridge_reward_layer_floor = 2131558815;
        /**
         * Digits sort before letters, so the _302 to _904 variants come before _bottom and
         * _half_portrait. Among the digit suffixes the order is character by character: _5002010 comes
         * before _802.
         */
        public static final int mbridge_reward_layer_floor_302 = 2131558816;
        public static final int mbridge_reward_layer_floor_5002010 = 2131558817;
        public static final int mbridge_reward_layer_floor_802 = 2131558818;
        public static final int mbridge_reward_layer_floor_902 = 2131558819;
        public static final int mbridge_reward_layer_floor_904 = 2131558820;
        public static final int mbridge_reward_layer_floor_bottom = 2131558821;
        public static final int mbridge_reward_layer_floor_half_portrait = 2131558822;
        public static final int mbridge_reward_more_offer_view = 2131558823;
        public static final int mbridge_reward_videoend_cover = 2131558824;
        public static final int mbridge_reward_videoview_item = 2131558825;
        public static final int mbridge_reward_view_tag_item = 2131558826;
        public static final int mbridge_same_choice_one_layout_landscape = 2131558827;
        public static final int mbridge_same_choice_one_layout_portrait = 2131558828;
        public static final int mbridge_splash_landscape = 2131558829;
        public static final int mbridge_splash_portrait = 2131558830;

        /**
         * The private constructor keeps this constants-only class from being instantiated.
         */
        private layout() {
        }
    }

    public static final class raw {
        /**
         * The sole raw resource ID in this table, compiled into callers directly.
         */
        public static final int cas_settings27o = 2131820547;

        private raw() {
        }
    }

    /**
     * Generated table of string resource IDs. Each must match the packaged resources. Callers compile
     * these static final values in directly, so any change needs the users rebuilt as well.
     */
    public static final class string {
        /**
         * Consecutive from 2131886635 to 2131886681 in name order, 47 entries.
         */
        public static final int mbridge_cm_feedback_btn_text = 2131886635;
        public static final int mbridge_cm_feedback_dialog_close_close = 2131886636;
        public static final int mbridge_cm_feedback_dialog_close_submit = 2131886637;
        public static final int mbridge_cm_feedback_dialog_content_fraud = 2131886638;
        public static final int mbridge_cm_feedback_dialog_content_misleading = 2131886639;
        public static final int mbridge_cm_feedback_dialog_content_not_play = 2131886640;
        public static final int mbridge_cm_feedback_dialog_content_other = 2131886641;
        public static final int mbridge_cm_feedback_dialog_content_por_violence = 2131886642;
        public static final int mbridge_cm_feedback_dialog_content_sound_problems = 2131886643;
        public static final int mbridge_cm_feedback_dialog_privacy_des = 2131886644;
        public static final int mbridge_cm_feedback_dialog_submit_notice = 2131886645;
        public static final int mbridge_cm_feedback_dialog_title = 2131886646;
        public static final int mbridge_download_notify_cancel = 2131886647;
        public static final int mbridge_download_notify_continue = 2131886648;
        public static final int mbridge_download_notify_download_failed = 2131886649;
        public static final int mbridge_download_notify_download_finish_to_install = 2131886650;
        public static final int mbridge_download_notify_download_interrupt = 2131886651;
        public static final int mbridge_download_notify_downloading = 2131886652;
        public static final int mbridge_download_notify_ins = 2131886653;
        public static final int mbridge_download_notify_ins_progress_des = 2131886654;
        public static final int mbridge_download_notify_network_error = 2131886655;
        public static final int mbridge_download_notify_open = 2131886656;
        public static final int mbridge_download_notify_open_progress_des = 2131886657;
        public static final int mbridge_download_notify_pause = 2131886658;
        public static final int mbridge_download_notify_prefix_download = 2131886659;
        public static final int mbridge_download_notify_prefix_pause = 2131886660;
        public static final int mbridge_download_notify_start_download = 2131886661;
        public static final int mbridge_download_notify_update_finish_to_install = 2131886662;
        public static final int mbridge_download_notify_update_package = 2131886663;
        public static final int mbridge_reward_appdesc = 2131886664;
        public static final int mbridge_reward_apptitle = 2131886665;
        public static final int mbridge_reward_clickable_cta_btntext = 2131886666;
        public static final int mbridge_reward_dialog_close = 2131886667;
        public static final int mbridge_reward_dialog_content = 2131886668;
        public static final int mbridge_reward_dialog_continue = 2131886669;
        public static final int mbridge_reward_dialog_title = 2131886670;
        public static final int mbridge_reward_endcard_ad = 2131886671;
        public static final int mbridge_reward_endcard_vast_notice = 2131886672;
        public static final int mbridge_reward_heat_count_unit = 2131886673;
        public static final int mbridge_reward_install = 2131886674;
        public static final int mbridge_reward_video_view_reward_time_complete = 2131886675;
        public static final int mbridge_reward_video_view_reward_time_left = 2131886676;
        /**
         * Prefix order: ..._time_left (2131886676) comes right before ..._time_left_skip_time
         * (2131886677).
         */
        public static final int mbridge_reward_video_view_reward_time_left_skip_time = 2131886677;
        public static final int mbridge_reward_viewed_text_str = 2131886678;
        /**
         * The three can_skip names sort as the bare name first, then "_not" before "_s", since 'n' is
         * below 's'.
         */
        public static final int mbridge_splash_count_time_can_skip = 2131886679;
        public static final int mbridge_splash_count_time_can_skip_not = 2131886680;
        public static final int mbridge_splash_count_time_can_skip_s = 2131886681;

        /**
         * The private constructor keeps this constants-only class from being instantiated.
         */
        private string() {
        }
    }

    public static final class style {
        /**
         * Four style IDs, consecutive 2131953032 to 2131953035 in name order.
         */
        public static final int mbridge_common_activity_style = 2131953032;
        public static final int mbridge_reward_theme = 2131953033;
        public static final int mbridge_transparent_common_activity_style = 2131953034;
        public static final int mbridge_transparent_theme = 2131953035;

        private style() {
        }
    }
}
