package com.dortalix.audiostudio;

/**
 * Generated table of string resource IDs. Each must match the packaged resources. Callers compile
 * these static final values in directly, so any change needs the users rebuilt as well.
 */
public final class R$string {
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
   private R$string() {
   }
}
