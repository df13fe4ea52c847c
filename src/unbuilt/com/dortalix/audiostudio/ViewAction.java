/*
 * Renders a labeled button above a one-pixel grey line, both sized from ViewReset.HEIGHT, and
 * opens a link, an activity or a market page when tapped. setUrl, setActivity and setMarketApp
 * choose the target by setting mActionType together with mAddress or mClass. The click listener
 * reads those fields at tap time.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ViewAction extends ViewGroup {

	Button mButton;
	View mBottomLine;
	/**
	 * A value of 0 opens mAddress as a website, 1 starts mClass and 2 passes mAddress to
	 * ActivityMain.openApp. Any other value does nothing on tap.
	 */
	int mActionType;
	Context mContext;
	String mAddress;
	Class mClass;
	
	public ViewAction(Context context, AttributeSet attrs) {
		super(context, attrs);	
		// The same attributes and style are also applied to the child button and line.
		mButton = new Button(context, attrs);		
		mBottomLine = new View(context, attrs);
		init(context);
	}
	public ViewAction(Context context) {
		super(context);		
		mButton = new Button(context);		
		mBottomLine = new View(context);
		init(context);
	}
	public ViewAction(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		mButton = new Button(context, attrs, defStyle);		
		mBottomLine = new View(context, attrs, defStyle);
		init(context);
		}
	void init(Context context){
		this.mContext = context;

		
		mButton.setBackgroundResource(R.drawable.button_gradientinv_touch_selector);
	
		mButton.setTextSize((float) 14);
	
		mButton.setTextColor(0xFFFFFFFF);
		
		mButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		mActionType = 0;
		
		mBottomLine.setBackgroundColor(0xFF888888);
				
		mButton.setTextSize((float)12);
		
		this.addView(mButton);
		this.addView(mBottomLine);
		
		mAddress = "https://www.soundapps.example";
		//set button on click listener
		mButton.setOnClickListener(new View.OnClickListener() {
			// The listener reads mActionType, mAddress and mClass only when tapped, so setters
			// called after init still take effect.
			public void onClick(View v) {
				//open url or other activity, depending on mActionType
				if (mActionType == 0){
					//open url
					ActivityMain.This.openWebsite(mAddress);
				}else if (mActionType == 1) {
					ActivityMain.This.startActivity(new Intent(ActivityMain.This, mClass));
				} else if (mActionType == 2) {
					//open mAddress market app page
					ActivityMain.openApp(mContext, mAddress);
				}
			}
		});
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed again only when this group's bounds change.
		if (!changed)
			return;
		
		int height = ViewReset.HEIGHT;
		
		// The width is r - l. With a height of 48, the line covers row 47 and the button covers
		// rows 0 to 47, so the line, added later, is drawn over the button's last row.
		mBottomLine.layout(0, height - 1, r - l, height);
		mButton.layout(0, 0, r - l, height);
		mButton.setGravity(Gravity.LEFT);
	}
	
	public void setActivity(Class newActivity) {
		mClass = newActivity;
		mActionType = 1;
	}
	
	/**
	 * Replaces the default listener, so mActionType no longer affects what a tap does.
	 */
	public void setButtonOnClickListener(OnClickListener onClick) {
		mButton.setOnClickListener(onClick);
	}
	public void setImage(int resId) {
		mButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}
	public void setLabel(String label) {
		mButton.setText(label);
	}
	public void setMarketApp(String marketApp){
		mActionType = 2;
		mAddress = marketApp;
	}
	public void setUrl(String url){
		mActionType = 0; 
		mAddress = url;
	}
}
