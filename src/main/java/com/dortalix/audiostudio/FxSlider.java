/*
 * Builds a panel that edits one float effect parameter between a minimum and a maximum and keeps
 * that parameter per track in default shared preferences. configure must run first: it sets the
 * type, name, numeric id and range, then loads the track's stored value and posts the matching
 * seek bar position. The seek bar, the -/+ buttons, a typed value and the reset button all change
 * the value field. updateDisplay then works out the 0–100 position and the shown text and may pass
 * the value to ActivityMain.onFxValue. Setting the bar's progress, even from code, runs
 * applyProgress, which writes the value back to preferences.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

/**
 * Panel for one effect parameter, with a vertical seek bar, value field, -/+ buttons, reset button
 * and label. Values persist in default shared preferences under "dortalix_" + name + "_" +
 * track.
 */
public class FxSlider extends ViewGroup {

	public FxSlider(Context context) {
	    super(context);
	    init(context);

	}
	
	/**
	 * Runs applyProgress for every progress change, including changes caused by setProgress calls
	 * from this class.
	 */
	SeekBar.OnSeekBarChangeListener seekListener;
	FxSeekBar seekBar;
	ImageButton resetButton;
	TextView label;
	View rightDivider;
	View bottomDivider;
	
	String valueText;
	
	Button plusButton;
	Button minusButton;
	
	private LinearLayout.LayoutParams sliderParams;

	ValueEditText valueEdit;
	
	Context context;
	EffectType type;
	String name;
	
	/**
	 * Amount that each -/+ press adds or removes, one fiftieth of the range.
	 */
	private float step;	
	float value;
	float defaultValue;
	float minValue;
	float maxValue;
	/**
	 * Where value sits in the range on a 0–100 scale, kept as a float and cut to an int when given
	 * to the seek bar.
	 */
	float percent;
	/**
	 * Numeric id of the effect type passed to ActivityMain.onFxValue; it is 0 when configure meets
	 * a type it does not list.
	 */
	int typeId = 0;
	/**
	 * Whole semitones found by updateDisplay for the tempo types; other types keep the last value,
	 * which starts at 0.
	 */
	double pitchSemitones;
    
	/**
	 * True from touch down or move on the seek bar until touch up; while it is true, applyProgress
	 * asks ActivityMain to refresh its values.
	 */
	boolean touching=false;
	
	public double getPitchCents()
	{
		return pitchSemitones * 100.0;
	}
	
	/**
	 * Track whose value is shown and saved; the track number is part of every preference key.
	 */
	int track;
	
	SharedPreferences prefs;
	
	void applyProgress(int progress, boolean notify)
	{
		percent = progress;
		// The position that the current value gives keeps that value, not the truncated one.
		if(progress != (int)(100*(value-minValue) / (maxValue - minValue)))
		{
			if(type == EffectType.PITCH_SHIFT)
			{
				// Example: with min 0 and max 2, progress 62 gives 0 + 2 * 62 / 100 = 1.24.
				value = minValue + ((maxValue - minValue) * progress) / 100.0f;
			}
			else value = minValue + ((maxValue - minValue) * progress) / 100.0f;
		}
		
		// updateDisplay may change value again (the tempo types snap it to a semitone), so the
		// value saved next is the one shown.
		updateDisplay(notify);
		

		// The value is stored on every bar change, including changes made by posted setProgress
		// calls.
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		String pref = name +"_"+String.valueOf(track);
		prefsEditor.putFloat("dortalix_" + pref, value);
		prefsEditor.apply();
		
		if(touching)
        {
            // The static instance can be null, and then the refresh is skipped.
            ActivityMain main = ActivityMain.instance;
            if(main != null) main.refreshFxValues();
        }
	}
	
    public float loadValue(int track)
    {
        String pref = name +"_"+String.valueOf(track);
        // Reads without changing this panel's state; a track with nothing stored gives
        // defaultValue.
        return prefs.getFloat("dortalix_" + pref, defaultValue);
    }
    
    public float getValue()
    {
    	return value;
    }
    
	void init(final Context ctx)
	{
		context=ctx;
		sliderParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		pitchSemitones = 0.0;

        // Placeholders until configure sets the real range and value; maxValue stays 0 until then.
        value=1;
        track = 0;
        minValue = 0.0f;
	    label = new TextView(ctx);
    	
    	minusButton = new Button(ctx);
    	plusButton = new Button(ctx);

    	minusButton.setTextColor(Color.WHITE);
    	plusButton.setTextColor(Color.WHITE);
    	
    	label.setMaxLines(2);

	    valueEdit = new ValueEditText(ctx);
	    
	    valueEdit.setTextSize(8);
	    valueEdit.setPadding(0, 0, 0, 0);
	    label.setTextSize(9);
	    valueEdit.setTextColor(0xFF000000);
	    
		seekBar = new FxSeekBar(ctx);
	
		final int c = Color.argb(68, 22, 66, 44);

		label.setGravity(Gravity.CENTER_HORIZONTAL);
		rightDivider = new View(ctx);
		rightDivider.setBackgroundColor(Color.BLACK);
		bottomDivider = new View(ctx);
		bottomDivider.setBackgroundColor(Color.BLACK);
       
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    
        this.setBackgroundColor(c);
	    label.setTextColor(Color.WHITE);
	    label.setWidth(150);
	    minusButton.setBackgroundResource(2131231119);
	    plusButton.setBackgroundResource(2131231119);
	    minusButton.setText("-");
	    plusButton.setText("+");
	    minusButton.setPadding(0, 5, 0, 0);
	    plusButton.setPadding(0, 5, 0, 0);
	    minusButton.setGravity(Gravity.CENTER);
	    plusButton.setGravity(Gravity.CENTER);
	    minusButton.setTextSize(12);
	    plusButton.setTextSize(12);
	    // The 0–100 bar range matches the percent scale that every position calculation uses.
	    seekBar.setMax(100);
	    seekBar.setProgress(0);

    	// The order of children sets their drawing order; their positions come only from onLayout.
    	addView(seekBar);
		addView(rightDivider);
		addView(bottomDivider);
		addView(valueEdit);
		addView(minusButton);
		addView(plusButton);
		addView(label);

	    seekListener = new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress,
        			boolean fromUser) {
        		
        		applyProgress(progress, true);
        		
        	}

        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {
        		
        		
        	}

        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
        		
        		applyProgress(FxSlider.this.seekBar.getProgress(), true);
        		        		
        	}
	    };
	   
	    valueEdit.setGravity(Gravity.TOP);
		valueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			   @Override
			   public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			   {
				   if ((actionId == EditorInfo.IME_ACTION_DONE) ||
				(actionId == EditorInfo.IME_ACTION_NEXT))
				{ 
					try{
						// Commas become dots so that a comma decimal, as String.format can write
						// in some locales, still parses.
						float typed = Float.parseFloat((valueEdit.getText().toString()).replace(",", "."));
					
						// Pitch is entered in semitones and stored in cents offset by 1200.
						if(type == EffectType.PITCH_SHIFT) typed = 1200 + typed * 100.0f;
						// An out-of-range entry returns false, which leaves the value and the bar
						// unchanged and the action not consumed.
						if(typed < minValue || typed > maxValue)
						{
							return false;
						}
						else
						{
							value = typed;
							updateDisplay(true);
							// Posting moves the bar after updateDisplay has set percent; the bar
							// change then runs applyProgress, which saves the value.
							seekBar.post(new Runnable() {
					    		@Override
					    		public void run() {
					    	    	seekBar.setProgress((int)percent);
					    		}
					    });
						}
					}
					catch(Exception e){}
					return true;
				}
				return false;
			   }
		});
		
		valueEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				String text = valueEdit.getText().toString();

				if(text.length() == 0) return;
				
				final int last = text.length() - 1;
				
				if (last == 0) {
					text.charAt(0); 
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		 
		seekBar.setFocusable(true);

        seekBar.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {

                    touching = true;

                }

                else if (action == MotionEvent.ACTION_UP) {

                    touching = false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    touching = true;
                }
                // Returning false lets the seek bar still handle the touch itself; this listener
                // only tracks the touching flag.
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(seekListener);
		
		resetButton = new ImageButton(context);
		resetButton.setPadding(4, 4, 4, 4);
		resetButton.setImageResource(2131231381);
		resetButton.setBackgroundColor(0);
		resetButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				reset();
			}
		});
		
		addView(resetButton);
		resetButton.setScaleType(ImageView.ScaleType.FIT_XY);
		
		
	}    
    
    public void reset()
    {
    	// setValue shows defaultValue, saveValue then stores defaultValue for the current track,
    	// and notifyFxValue reports it.
    	setValue(defaultValue);
    	saveValue(track);
		notifyFxValue();
    }

    public float getDefaultValue()
    {
        return defaultValue;
    }
    
    public void saveValue(int track)
    {
        String pref = name +"_"+String.valueOf(track);

    	SharedPreferences.Editor prefsEditor = prefs.edit();
    	// This writes defaultValue, not the current value, so the call resets the stored entry for
    	// that track.
    	prefsEditor.putFloat("dortalix_" + pref, defaultValue);
		prefsEditor.apply();
    }
    
    public void configure(final EffectType type, final float defaultValue, final float minValue, final float maxValue)
    {
    	this.type = type;
    	// The name read here is both the label text and part of the preference key, so stored
    	// values are found under it.
    	switch(type)
    	{
    	case EQ_BASS:
    		name=context.getString(2131886244);
    		typeId=1;
    		break;
    	case EQ_MID:
    		name=context.getString(2131886686);
    		typeId=2;
    		break;
    	case EQ_HI:
    		name=context.getString(2131886566);
    		typeId=3;
    		break;
    	case PITCH_TEMPO_SHIFT:
    		name=context.getString(2131886948);
    		typeId=4;
    		break;
    	case PITCH_SHIFT:
    		name=context.getString(2131886854);
    		typeId=5;
    		break;
    	case TEMPO_SHIFT:
    		name=context.getString(2131886947);
    		typeId=6;
    		break;
    	case KARAOKE:
    		name="Karaoke";
    		typeId=7;
    		break;
    	case REVERB:
    		name=context.getString(2131886898);
    		typeId=8;
    		break;
    	case ROOM_SIZE:
    		name=context.getString(2131886900);
    		typeId=9;
    		break;
    	case REVERB_DAMP:
    		name=context.getString(2131886899);
    		typeId=10;
    		break;
    	case REVERB_WIDTH:
    		name=context.getString(2131886902);
    		typeId=11;
    		break;
    	case FLANGER:
    		name=context.getString(2131886554);
    		typeId=12;
    		break;
    	case FILTER:
    		name=context.getString(2131886553);
    		typeId=13;
    		break;
    	case GATE:
    		name=context.getString(2131886558);
    		typeId=14;
    		break;
    	case WHOOSH: name=context.getString(2131887104);
    		typeId=15;
    		break;
    	case WHOOSH_FREQUENCY: name=context.getString(2131887105);
    		typeId=16;
    		break;
    	case ECHO_MIX: 
            name=context.getString(2131886471);
    		typeId=17;
    		break;
    	case ECHO_TEMPO: 
            name=context.getString(2131886469);
    		typeId=18;
    		break;
    	case ECHO_DECAY: 
            name=context.getString(2131886470);
    		typeId=19;
    		break;
    	case ECHO_BEATS: 
            name=context.getString(2131886468);
    		typeId=20;
    		break;
    	default:  name="";
    		typeId=0;
    		break;
    	}
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		
		// Example: min 0 and max 2 give a step of 0.04, so 50 presses cross the whole range.
		step = (maxValue - minValue) / 50.0f;
    	
         // Without a TrackGroup instance the previous track number is kept.
         if(TrackGroup.getInstance()!=null) track = TrackGroup.getInstance().getSelectedTrack();
         String pref = name +"_"+String.valueOf(track);
         value = prefs.getFloat("dortalix_" + pref, defaultValue);
         // Example: value 1 with min 0 and max 2 gives position 50.
         final int pos = (int)(100*(value-minValue) / (maxValue - minValue));

         // Posted so the bar moves after this call; if the position changes, applyProgress runs
         // and saves the loaded value again.
         seekBar.post(new Runnable() {
     		@Override
     		public void run() {
     	    	seekBar.setProgress(pos);
     		}
         });
    	
    	label.setText(name);
    }
    
    public void storeValue(int track, float value)
    {
        // Works for any track, not only the shown one; only the shown track is reloaded and
        // reported.
        String effectNameTrack = name + "_" + String.valueOf(track);
        
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putFloat("dortalix_" + effectNameTrack, value);
        prefsEditor.apply();
        if (this.track == track) {
        	loadTrack(true, this.track);
        }
    }
    
    public void setValue(final float value)
    {
		this.value = value;
    	
    	updateDisplay(true);

    	seekBar.post(new Runnable() {
    		@Override
    		public void run() {
		    	// percent is read when the runnable runs, so any change made before then wins.
		    	seekBar.setProgress((int)percent);
    		}
    	});
		// updateDisplay has already queued the same text, and this line queues it a second time.
		valueEdit.setTextDeferred(valueText);
    }
    
    void notifyFxValue()
    {
    	// A negative track blocks the report; cents are 100 times pitchSemitones, so 2 semitones
    	// send 200.
    	if (this.track >= 0) ActivityMain.onFxValue(this.track, typeId, value, (float)(100.0*pitchSemitones), false);
    }
    
    public void loadTrack(final boolean notify, final int track)
    {
    	this.track = track;
        final String pref = name +"_"+String.valueOf(this.track);

    	value = prefs.getFloat("dortalix_" + pref, defaultValue);
    	// Example: value 0.5 with min 0 and max 2 gives (int)(100 * 0.5 / 2) = 25.
    	final int pos = (int)(100*(value-minValue) / (maxValue - minValue));
    	

    	seekBar.post(new Runnable() {
    		@Override
    		public void run() {
		    	// If 25 differs from the bar's current position, setProgress first runs
		    	// applyProgress, which updates the display and notifies with notify set to true.
		    	seekBar.setProgress(pos);

		        if(notify)
			        notifyFxValue();

		        updateDisplay(notify);
    		}
    	});
    	
    }
    
    void updateDisplay(boolean notify)
    {
    	// Example for the tempo types: value 1.1 gives log2(1.1) * 12 = 1.65, which rounds to 2
    	// semitones, so value becomes 2^(2/12) ≈ 1.1225 and shows as "1.1".
    	if(type == EffectType.PITCH_TEMPO_SHIFT || type == EffectType.TEMPO_SHIFT)
        {
            // Snap the ratio to the nearest whole semitone.
            value = (float)(1.0 * Math.pow(2, (pitchSemitones = Math.round(Math.log(value)*12.0/Math.log(2.0))) / 12.0));
            percent = 100 * (value - minValue) / (maxValue - minValue);
            
            if(notify) notifyFxValue();
            
            valueText = String.format("%.1f", value);
            
    		// Only the combined pitch and tempo type shows the semitones under its name, such as
    		// "2.00" on a second line.
    		if(type == EffectType.PITCH_TEMPO_SHIFT)
    		{
    			String txt = String.format ("\n%.2f", pitchSemitones);
    			label.setText(name + txt);
    		}		
            valueEdit.setTextDeferred(valueText);
        }
    	else if(type == EffectType.PITCH_SHIFT)
        {
            if(notify)
            notifyFxValue();
            // Pitch values are cents offset by 1200, so value 1000 shows as "-2.00" semitones.
            percent = 100 * (value - minValue) / (maxValue - minValue);
            valueText=String.format("%.2f", (value-1200) / 100.0f);
            valueEdit.setTextDeferred(valueText);
        }
        else
        {
            // Other types show the raw float and report it whatever notify says.
            valueText=String.valueOf(value);
            percent = 100 * (value - minValue) / (maxValue - minValue);
    		valueEdit.setTextDeferred(valueText);
    		notifyFxValue();
        }
    }

	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{

    	// Unchanged bounds skip all of this, including posting the bar position again and setting
    	// the button listeners again.
    	if(!changed) return;
		
		
		final int width = right-left;
		final int height = bottom-top;
		// Example: height 205 gives valueWidth 200 and buttonWidth 40, so the label spans y 0–40,
		// the reset button 40–80 and the value row 160–200, and the 70 px wide bar, centered at
		// half the width, spans y 25–170.
		final int valueWidth = height-5;
		final int buttonWidth = valueWidth / 5;
		final int seekBarWidth = width / 2;
		
		label.layout(30, 0, width - 5, buttonWidth);
		valueEdit.layout(buttonWidth, 4*valueWidth / 5, width-buttonWidth, valueWidth);
		
		minusButton.layout(0, 4*valueWidth / 5, buttonWidth, valueWidth);
		plusButton.layout(width-buttonWidth, 4*valueWidth / 5, width, valueWidth);
		
		minusButton.setWidth(buttonWidth);
		plusButton.setWidth(buttonWidth);
		
		minusButton.setHeight(buttonWidth);
		plusButton.setHeight(buttonWidth);
		

		seekBar.layout(seekBarWidth-35, valueWidth/8, seekBarWidth+35, 7*valueWidth/8-5);
		// Both dividers reach 43 to 45 pixels below the panel's own height.
		rightDivider.layout(width-2, 0, width, height+45);
        bottomDivider.layout(0, height+43, width, height+45);
		sliderParams.weight = 1.0f;
		
		sliderParams.gravity = Gravity.LEFT;
		
		seekBar.setLayoutParams(sliderParams);
		seekBar.setBackgroundColor(0xFF444444);
	    final int pos = (int)(100*(value-minValue) / (maxValue - minValue));

    	seekBar.post(new Runnable() {
    		@Override
    		public void run() {
		    	seekBar.setProgress(pos);
    		}
    	});
    	
    	resetButton.layout(0, buttonWidth, buttonWidth, 2*buttonWidth);
    	
    	valueEdit.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    	
		// The -/+ listeners are set here, so each change of bounds replaces them.
		minusButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(final View v)
        	{
				value-=step;

				if(value < minValue)
				{
					value = minValue;
				}
				// Rounds to two decimals after clamping: value 1.0 with step 0.04 becomes 0.96,
				// and 0.02 minus 0.04 clamps to 0.
				value = (float)Math.round(value*100.0)/100.0f;
				updateDisplay(true);

		    	seekBar.post(new Runnable() {
		    		@Override
		    		public void run() {
				    	seekBar.setProgress((int)percent);
		    		}
		    	});
        	}
        });
		
    	plusButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(final View v)
        	{
				value+=step;

				if(value > maxValue)
				{
					value = maxValue;
				}
				// Clamped to maxValue, then rounded to two decimals as the minus button does.
				value = (float)Math.round(value*100.0)/100.0f;
				updateDisplay(true);

		    	seekBar.post(new Runnable() {
		    		@Override
		    		public void run() {
				    	seekBar.setProgress((int)percent);
		    		}
		    	});
        	}
        });
    	
    	
}
	
}
