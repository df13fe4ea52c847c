package com.dortalix.audiostudio;

public final class R$style {
   /**
    * Four style IDs, consecutive 2131953032 to 2131953035 in name order.
    */
   public static final int mbridge_common_activity_style = 2131953032;
   public static final int mbridge_reward_theme = 2131953033;
   public static final int mbridge_transparent_common_activity_style = 2131953034;
   public static final int mbridge_transparent_theme = 2131953035;

   private R$style() {
   }
}
