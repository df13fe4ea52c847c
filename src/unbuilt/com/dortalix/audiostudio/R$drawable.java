package com.dortalix.audiostudio;

/**
 * 155 drawable IDs, 0x7F0802F9 through 0x7F080393 (0x393 - 0x2F9 + 1 = 155). Each is exactly one
 * above the previous, and the names ascend alphabetically. Every value is a compile-time constant,
 * so code that reads a field compiles in the number. A changed ID takes effect there only after
 * that code is rebuilt.
 */
public final class R$drawable {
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
    private R$drawable() {
    }
}
