/*
 * A dialog that shows a progress bar and a title line from a layout resource, which it inflates in
 * the constructor. setTitle updates both the window title and the text view, and progress calls go
 * straight to the bar.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;


public class LoadingDialog extends Dialog {
   private ProgressBar progressBar;
   private TextView titleView;

   public LoadingDialog(Context context) {
      super(context);
      this.initViews();
   }

   private void initViews() {
      // Feature 1 removes the window title bar, so the title appears only through titleView.
      this.requestWindowFeature(1);
      this.setContentView(2131558925);
      this.getWindow().setLayout(-2, -2);
      // Back presses and outside taps cannot close it, so the caller must dismiss it.
      this.setCancelable(false);
      this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
      this.titleView = (TextView)this.findViewById(2131363370);
   }

   public int getMax() {
      return this.progressBar.getMax();
   }

   public void setIndeterminate(boolean indeterminate) {
      this.progressBar.setIndeterminate(indeterminate);
   }

   public void setMax(int max) {
   }

   public void setProgress(int progress) {
      this.progressBar.setProgress(progress);
   }

   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
   }

   public void onStart() {
   }

   protected void onStop() {
      super.onStop();
   }

   public void setTitle(CharSequence title) {
      super.setTitle(title);
      this.titleView.setText(title);
   }
}
