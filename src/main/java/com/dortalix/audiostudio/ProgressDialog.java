/*
 * Shows a modal progress dialog built from the progress_dialog layout, whose ProgressBar and
 * single TextView receive every progress, drawable and text call. Both constructors run init,
 * which inflates the layout and caches the two views, so every delegating method relies on it
 * having run. The static show overloads chain toward the six-argument one, filling in defaults of
 * not indeterminate, not cancelable and no cancel listener; that overload builds, configures and
 * displays the dialog.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class ProgressDialog extends Dialog {
	
	/**
	 * Integer style codes whose values match ProgressStyle.STYLE_SPINNER and STYLE_HORIZONTAL.
	 */
	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;

	private ProgressBar progressBar;
	private TextView titleTextView;
	
	public ProgressDialog(Context context) {
		super(context);		
		init();
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);		
		init();
	}

	private void init() {
		// The no-title feature has to be requested before setContentView, because a window rejects
		// feature requests once its content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_dialog);
		Window window = this.getWindow();
		// WRAP_CONTENT sizes the window to the layout instead of the platform's default dialog
		// width.
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		// Starts non-cancelable, and show() later applies its own cancelable argument over this
		// default.
		setCancelable(false);
		
		// These lookups come after setContentView, so both fields point into the inflated layout.
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		titleTextView = (TextView)findViewById(R.id.titleTextView);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onStart() {
	}
	
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public int getMax() {
    	return progressBar.getMax();
    }
    
    public int getProgress() {
    	return progressBar.getProgress();
    }

    public int getSecondaryProgress() {
    	return progressBar.getSecondaryProgress();
    }

    public void incrementProgressBy(int diff) {
    	progressBar.incrementProgressBy(diff);
    }
    
    public void incrementSecondaryProgressBy(int diff) {
    	progressBar.incrementSecondaryProgressBy(diff);
    }

    public boolean isIndeterminate() {
    	return progressBar.isIndeterminate();
    }

    public void setIndeterminate(boolean indeterminate) {
    	progressBar.setIndeterminate(indeterminate);
    }

    public void setIndeterminateDrawable(Drawable d) {
    	progressBar.setIndeterminateDrawable(d);
    }

    public void setMax(int max) {
    	progressBar.setMax(max); 
    }

    /**
     * Writes the same text view as setTitle, so whichever of the two runs last is the text that is
     * shown.
     */
    public void setMessage(CharSequence message) {
    	titleTextView.setText(message);
    }

    public void setProgress(int value) {
    	progressBar.setProgress(value);
    }
    
    public void setProgressDrawable(Drawable d) {
    	progressBar.setProgressDrawable(d);
    }

    public void setProgressNumberFormat(String format) {
    }
    
    public void setProgressPercentFormat(NumberFormat format) {
    }
    
    public void setProgressStyle(int style) {
    }

    public void setSecondaryProgress(int secondaryProgress) {
    	progressBar.setSecondaryProgress(secondaryProgress);
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
    	// FEATURE_NO_TITLE hides the window title, so this text view is the only place the title
    	// is visible.
    	titleTextView.setText(title);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,	boolean cancelable) {
    	return show(context, title, message, indeterminate, cancelable, null);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,	boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        
        dialog.setTitle(title);
        // Runs after setTitle and writes the same view, so the message replaces the title:
        // show(ctx, "Saving", "Please wait") displays only "Please wait".
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        
        dialog.show();
        
        return dialog;
    }
}
