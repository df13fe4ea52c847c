/*
 * Provides a centered, single-line edit field with black text on a white bordered background. It
 * starts at "0" and scales its vertical padding to its laid-out height. setTextE changes the text
 * while raising the flag that isNonUserEdit reports.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ViewEditTextE extends EditText {
	
	/**
	 * Only setTextE and setNonUserEdit change this flag.
	 */
	boolean mNonUserEdit = false; 
	public ViewEditTextE(Context context) {
		super(context);
		init(context);
		
	}

	public void init(Context context) {
		this.setBackgroundResource(R.drawable.edittext_bordered_white); 
		
		this.setText("0");
		this.setClickable(true);
		this.setEnabled(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		
		this.setTextColor(Color.BLACK);
		this.setGravity(Gravity.CENTER);
		this.setTextAlignment(EditText.TEXT_ALIGNMENT_GRAVITY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		this.setLayoutParams(lp);
		this.setMaxLines(1);
	}
	public ViewEditTextE(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init(context);
	}
	public ViewEditTextE(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init(context);
	}
	
	public boolean isNonUserEdit() {
		return mNonUserEdit;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		super.onKeyPreIme(keyCode, event);
		
		// Reports the key as unhandled whatever super returned, so the event goes on to the input
		// method.
		return false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!changed)
			return;
		
		this.setGravity(Gravity.CENTER);
		
		// Top and bottom padding each get two sevenths of the height, using integer division: a
		// height of 70 gives 20, and a height of 50 gives 14.
		int myPadding = (bottom - top) * 2 / 7;
		this.setPadding(0, myPadding, 0, myPadding); }
	public void setNonUserEdit(boolean nonEdit) {
		mNonUserEdit = nonEdit;
	}
	
	public void setTextE(final String text){
		// The flag is raised before the post, so it already reads true when the queued setText
		// later runs on the UI thread.
		mNonUserEdit = true;
		this.post(new Runnable() {
			public void run() {
				ViewEditTextE.this.setText(text);
			}
		});
	}
	


}
