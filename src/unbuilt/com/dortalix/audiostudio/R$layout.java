package com.dortalix.audiostudio;

/**
 * Generated table of layout resource IDs, each naming a whole layout to inflate. Callers compile
 * these static final values in directly, so each must match the packaged resources, and users must
 * be rebuilt with this table.
 */
public final class R$layout {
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
   private R$layout() {
   }
}
