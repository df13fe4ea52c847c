package com.dortalix.audiostudio;

/**
 * Sixty color IDs, 0x7F0603B5 through 0x7F0603F0 (0x3F0 - 0x3B5 + 1 = 60), each one above the last
 * and ordered by name. These are compile-time constants, so callers compile in the number itself.
 * A changed value reaches a caller only when that caller is rebuilt.
 */
public final class R$color {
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
    private R$color() {
    }
}
