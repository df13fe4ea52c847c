package com.dortalix.audiostudio;

public final class R$raw {
   /**
    * The sole raw resource ID in this table, compiled into callers directly.
    */
   public static final int cas_settings27o = 2131820547;

   private R$raw() {
   }
}
