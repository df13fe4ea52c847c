/*
 * A full-width button with a one-pixel divider along its bottom edge that reacts to a tap
 * according to mode: it loads the url in the main activity, starts an activity for targetClass, or
 * opens the url through the stored context. The constructor starts in mode 0 with a preset url.
 * setUrl selects mode 0 and setTargetClass selects mode 1. onLayout positions both children with a
 * fixed height taken from PlaceholderViewGroup, not from the view's own bounds.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ActionButtonBar extends ViewGroup {
   Button button;
   Context context;
   // 0: show url in the main activity, 1: start targetClass, 2: open url via context
   int mode;
   View divider;
   String url;
   Class targetClass;

   public ActionButtonBar(Context context) {
      super(context);
      this.button = new Button(context);
      this.divider = new View(context);
      this.initView(context);
   }

   void initView(Context context) {
      this.context = context;
      this.button.setBackgroundResource(2131231119);
      this.button.setTextSize(14.0F);
      this.button.setTextColor(-1);
      this.button.setTypeface(Typeface.defaultFromStyle(1));
      this.mode = 0;
      this.divider.setBackgroundColor(-7829368);
      // This later call wins, so the button text ends up at 12 rather than 14.
      this.button.setTextSize(12.0F);
      this.addView(this.button);
      this.addView(this.divider);
      this.url = "https://www.sound-editor.example";
      this.button.setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            if (ActionButtonBar.this.mode == 0) {
               // A tap does nothing unless the main activity has a live instance and url is
               // non-null.
               if (ActivityMain.instance != null && ActionButtonBar.this.url != null) {
                  ActivityMain.instance.loadUrl(ActionButtonBar.this.url);
               }
            } else if (ActionButtonBar.this.mode == 1) {
               if (ActivityMain.instance != null && ActionButtonBar.this.targetClass != null) {
                  ActivityMain.instance.startActivity(new Intent(ActivityMain.instance, ActionButtonBar.this.targetClass));
               }
            } else if (ActionButtonBar.this.mode == 2 && ActionButtonBar.this.url != null) {
               ActivityMain.openUrl(ActionButtonBar.this.context, ActionButtonBar.this.url);
            }

         }
      });
   }

   /**
    * url is kept, so a later setUrl switches straight back to mode 0.
    */
   public void setTargetClass(Class targetClass) {
      this.targetClass = targetClass;
      this.mode = 1;
   }

   /**
    * This replaces the built-in listener, so mode, url and targetClass no longer affect taps.
    */
   public void setButtonClickListener(OnClickListener listener) {
      this.button.setOnClickListener(listener);
   }

   public void setButtonIcon(int iconRes) {
      this.button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
   }

   public void setButtonText(String text) {
      this.button.setText(text);
   }

   public void setUrl(String url) {
      this.mode = 0;
      this.url = url;
   }

   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // With a fixed height of 100 and a width of 300, the divider covers rows 99 to 100 across
      // the full width; because it was added after the button, it draws over the button's bottom
      // row.
      if (changed) {
         int height = PlaceholderViewGroup.DEFAULT_HEIGHT;
         this.divider.layout(0, height - 1, right - left, height);
         this.button.layout(0, 0, right - left, height);
         // Gravity 3 left-aligns the text.
         this.button.setGravity(3);
      }
   }
}
