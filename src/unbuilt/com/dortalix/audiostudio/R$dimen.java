package com.dortalix.audiostudio;

/**
 * Eleven dimension IDs, 0x7F0703E0 through 0x7F0703EA, ordered by name. The minwidth and maxwidth
 * entries are separate values.
 */
public final class R$dimen {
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

    private R$dimen() {
    }
}
