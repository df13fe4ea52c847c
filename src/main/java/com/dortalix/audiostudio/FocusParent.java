/*
 * Renders a sound file's waveform and maps between pixels and time at seven zoom levels.
 * setSoundFile smooths and normalizes the file's per-frame peaks, then resamples them into one
 * array per zoom level. onDraw turns the current level into pixel heights and draws the
 * background, grid, waveform columns, selection borders and timecodes. The selection is kept both
 * in pixels and in milliseconds, so zoomIn and zoomOut can rebuild the pixel bounds at the new
 * scale. setTimeOffset converts a pixel move offset into start and offset values written to the
 * sound file. Touch, fling and pinch input reaches PlayerListener, which must be set before input
 * arrives.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dortalix.audiostudio.soundfile.SoundFile;

import java.util.ArrayList;

/**
 * Draws a sound file's waveform with its selection, grid and timecode at one of seven zoom levels,
 * and turns touch, fling and pinch input into PlayerListener calls.
 */
public class FocusParent extends View {
    // Colours used for the waveform view
    private Paint mGridPaint;
    /**
     * All paints are built once in init and reused by every onDraw. Only the timecode text size
     * changes later, in setDensity.
     */
    private Paint mSelectedLinePaint;
    private Paint mUnselectedLinePaint;
    private Paint mUnselectedBkgndLinePaint;
    private Paint mBorderLinePaint;
    private Paint mTimecodePaint;

    /**
     * While this is null, onDraw draws only background columns, and setScrollOffset, setTimeOffset
     * and setZoomLevel return at once.
     */
    private SoundFile mSoundFile;
    /**
     * Each of these three arrays is indexed by zoom level and filled together by
     * computeDoublesForAllZoomLevels: width in pixels, resampled heights in [0, 1], and pixels per
     * frame.
     */
    private int[] mLenByZoomLevel;
    private double[][] mValuesByZoomLevel;
    private double[] mZoomFactorByZoomLevel;
    private int[] mHeightsAtThisZoomLevel; // pixel heights for the current zoom level
    /**
     * Level 3 uses length scale 0.25, so one pixel covers 40 ms.
     */
    private int mZoomLevel = 3;
    private int mNumZoomLevels;
    /**
     * Copied from the sound file in setSoundFile. Every pixel/time conversion divides by
     * mSampleRate or multiplies by mSamplesPerFrame, so both must be set before any conversion
     * runs.
     */
    private int mSampleRate;
    private int mSamplesPerFrame;
    int mNumFrames; // # of frames in the waveform

    // One value per frame of the waveform, normalized to be in the range [0.0, 1.0]
    double[] mHeights;

    /**
     * Move offset in pixels. Its sign decides which start and offset values setTimeOffset writes
     * to the sound file.
     */
    private int mTimeOffset;
    private int mMsOffset;  // Move offset in milliseconds
    /**
     * Selection bounds in pixels at the current zoom level, followed by the same bounds in
     * milliseconds. Every setter updates both forms together.
     */
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mSelectionStartTime;
    private int mSelectionEndTime;
    private double mMoveSecondsOffset; // During the move this is the value of TIME OFFSET in seconds!
    /**
     * Both pixel offsets hold the negated move or scroll amount, for callers that shift markers by
     * them.
     */
    private int mMovePixelOffset;
    private double mScrollSecondsOffset; // During the move this is the value of SCROLL offset in seconds!
    private int mScrollPixelOffset;
    /**
     * Duration in 10 ms units, not milliseconds.
     */
    int mMsLen;
    /**
     * Recomputed on every draw as the length of one pixel in seconds at the current zoom.
     */
    private double mOnePixelInSeconds;
    /**
     * Set by setViewHeight. While it is true, onDraw rebuilds the pixel heights before drawing.
     */
    boolean mIsHeightUpdated;

    /**
     * Scales the y position of the timecode text in onDraw.
     */
    private float mDensity;

    /**
     * Pixels of waveform left after the move offset. Only onDraw and updateZoomMax write it.
     */
    int mMaxPos;
    /**
     * Columns of waveform actually drawn: the remaining content width, capped at the view width.
     */
    int mWidth;
    int mMeasuredWidth;
    int mMeasuredHeight;
    /**
     * Shifts only the background columns that onDraw paints past the waveform or when no file is
     * loaded.
     */
    int mRightOffset;
    // Scroll offset is in number of pixels into the current screful
    int mScrollOffset;
    /**
     * Move and scroll offsets converted from seconds into pixels at the current zoom level. Both
     * are recomputed on every zoom change.
     */
    int mZoomTimeOffset;
    int mZoomScrollOffset;

    Context mContext;
    EndMarkerView mStartMarker;
    EndMarkerView mEndMarker;
    AudioTrackView mViewTrack;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * The horizontal finger span at which the last zoom step fired. The pinch threshold in onScale
     * is measured from it.
     */
    private float mInitialScaleSpan;
    private PlayerListener mListener;

    /**
     * True only after every zoom level has been computed without an exception.
     */
    private boolean mInitialized;

    /**
     * Every constructor runs init, so the paints, gesture detectors and empty state exist before
     * any other call.
     */
    public FocusParent(Context context) {
        super(context);
        init(context);
    }

    public FocusParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FocusParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Uses the four-argument View constructor, which exists only from API 21.
     */
    @TargetApi(21)
    public FocusParent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Fills one zoom level with per-pixel heights resampled from mHeights. The level's width in
     * pixels is mMsLen (10 ms units) times lengthScale. A 10 s file has mMsLen 1000, so it is 4000
     * pixels wide at scale 4.0 and 250 at scale 0.25.
     */
    private void calculateHeights(int zoomLevel, double lengthScale) {
        // The width is truncated. For example, mMsLen 259 at scale 0.25 gives 64.75, stored as 64
        // pixels.
        mLenByZoomLevel[zoomLevel] = (int) (mMsLen * lengthScale);
        // Frames per pixel. Its inverse is stored as the zoom factor that every pixel/time
        // conversion uses.
        double z = (double) mNumFrames / (double) mLenByZoomLevel[zoomLevel]; // number of frames per x*10ms
        // The array is sized with the absolute width, so it never gets a negative size even when
        // the width is negative.
        int z_len = mLenByZoomLevel[zoomLevel] > 0 ? mLenByZoomLevel[zoomLevel] : -mLenByZoomLevel[zoomLevel];
        // mZoomFactorByZoomLevel[] is the number of pixels per frame
        mZoomFactorByZoomLevel[zoomLevel] = 1.0 / z;
        mValuesByZoomLevel[zoomLevel] = new double[z_len];
        // Index 0 is never written and stays 0.0. Once a pixel maps past the last frame the loop
        // stops, and the remaining entries also stay 0.0.
        for (int i = 1; i < z_len; i++) {
            double fr = i * z; // fr is a fractional number of frames

            int frame_index_start = (int) Math.floor(fr);
            int frame_index_end = (int) Math.ceil(fr);

            if (frame_index_end > mNumFrames - 1) // stop at the last frame
                break;

            if (frame_index_start > mNumFrames - 1) // stop at the last frame
                break;

            // linear interpolation
            double gain1 = mHeights[frame_index_start];
            double dif1 = mHeights[frame_index_end] - gain1;
            double out = fr - (double) frame_index_start;
            // Interpolates between the two frames around the fractional position. For example, fr
            // = 2.25 goes a quarter of the way from mHeights[2] to mHeights[3].
            // The two frames are one apart, or the same frame when fr is whole (then out is 0).
            double gain = gain1 + dif1 * out;
            mValuesByZoomLevel[zoomLevel][i] = gain;
        }
    }

    private void computeDoublesForAllZoomLevels() {
        // Every array in this method is sized by this frame count.
        mNumFrames = mSoundFile.getNumFrames();

        try {
            // Duration in units of 10 ms, not milliseconds: 2.5992 s becomes 2599 ms and then 259.
            mMsLen = (int) (framesToSeconds(mNumFrames) * 1000) / 10;
            // Indexed up to mNumFrames - 1, so getPeaks must return at least that many values.
            // Otherwise the index exception ends up in the catch below.
            ArrayList<Integer> frameGains = mSoundFile.getPeaks();
            double[] smoothedGains = new double[mNumFrames];
            if (mNumFrames == 1) {
                smoothedGains[0] = frameGains.get(0);
            } else if (mNumFrames == 2) {
                smoothedGains[0] = frameGains.get(0);
                smoothedGains[1] = frameGains.get(1);
            } else if (mNumFrames > 2) {
                // Three-frame moving average, where the first and last frames average only with
                // their one neighbour. Gains 10, 20, 60 become 15, 30, 40. With zero frames
                // nothing is filled.
                smoothedGains[0] = (double) (
                        (frameGains.get(0) / 2.0) + (frameGains.get(1) / 2.0));
                for (int i = 1; i < mNumFrames - 1; i++) {
                    smoothedGains[i] = (double) (
                            (frameGains.get(i - 1) / 3.0) +
                                    (frameGains.get(i) / 3.0) +
                                    (frameGains.get(i + 1) / 3.0));
                }
                smoothedGains[mNumFrames - 1] = (double) (
                        (frameGains.get(mNumFrames - 2) / 2.0) +
                                (frameGains.get(mNumFrames - 1) / 2.0));
            }

            // Make sure the range is no more than 0 - 255
            double maxGain = 1.0;
            // maxGain starts at 1.0, so scaleFactor only ever shrinks values to fit within 255 and
            // never enlarges them.
            for (int i = 0; i < mNumFrames; i++) {
                if (smoothedGains[i] > maxGain) {
                    maxGain = smoothedGains[i];
                }
            }
            double scaleFactor = 1.0;
            if (maxGain > 255.0) {
                // For example, a largest smoothed gain of 510 gives scaleFactor 0.5, so every gain
                // is halved.
                scaleFactor = 255 / maxGain;
            }

            // Build histogram of 256 bins and figure out the new scaled max
            maxGain = 0;
            // Counts frames per integer gain from 0 to 255. Both recalibration loops below read
            // these counts.
            int gainHist[] = new int[256];
            for (int i = 0; i < mNumFrames; i++) {
                int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
                if (smoothedGain < 0)
                    smoothedGain = 0;
                if (smoothedGain > 255)
                    smoothedGain = 255;

                if (smoothedGain > maxGain)
                    maxGain = smoothedGain;

                gainHist[smoothedGain]++;
            }

            // Re-calibrate the min to be 5%.
            double minGain = 0;
            {
                int sum = 0;
                // Raises minGain one bin at a time until at least mNumFrames / 20 frames lie below
                // it. With fewer than 20 frames the target is 0 and minGain stays 0.
                while (minGain < 255 && sum < mNumFrames / 20) {
                    // The bin at minGain is added before minGain rises. For example, 1000 frames
                    // need 50 below, and if bins 0 and 1 hold 30 and 25 frames, minGain ends at 2.
                    sum += gainHist[(int) minGain];
                    minGain++;
                }
            }

            // Re-calibrate the max to be 99%.
            {
                int sum = 0;
                // Walks down from the top bin until at least 1% of frames lie above it, stopping
                // at 2. With fewer than 100 frames the target is 0, so maxGain is unchanged.
                while (maxGain > 2 && sum < mNumFrames / 100) {
                    sum += gainHist[(int) maxGain];
                    maxGain--;
                }
            }

            // Compute the heights
            mHeights = new double[mNumFrames];
            for (int i = 0; i < mNumFrames; i++) {
                // After the 5% floor is removed, heights are divided by a fixed 100, clamped to
                // [0, 1] and squared, so quiet frames shrink further. Example: a scaled gain of 60
                // with minGain 10 gives 0.5, stored as 0.25.
                double value = (smoothedGains[i] * scaleFactor - minGain) / 100.0;
                if (value < 0.0)
                    value = 0.0;
                if (value > 1.0)
                    value = 1.0;
                mHeights[i] = value * value;
            }

            // Seven levels with length scales 4, 2, 0.5, 0.25, 0.125, 0.0625 and 0.03125. No level
            // uses the base length itself, and a higher level means fewer pixels.
            mNumZoomLevels = 7;
            mLenByZoomLevel = new int[mNumZoomLevels];
            mZoomFactorByZoomLevel = new double[mNumZoomLevels];
            mValuesByZoomLevel = new double[mNumZoomLevels][];

            // The first two zoom levels are expanded beyond the base length.
            calculateHeights(0, 4.0);
            calculateHeights(1, 2.0);

            // Each further zoom level halves the length.
            double lenScale = 0.5;
            for (int i = 2; i < mNumZoomLevels; i++) {
                calculateHeights(i, lenScale);
                lenScale /= 2.0;
            }
            // Only reached after every level has been filled.
            mInitialized = true;
        } catch (Exception e) {
            // On failure the exception message is shown and mInitialized stays false, so
            // isInitialized() reports the waveform as not ready.
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Values are written into the array mHeightsAtThisZoomLevel[] that has current zoom length
    private void computeIntsForThisZoomLevel() {
        // Example: a height of 201 gives halfHeight 99, so a value of 0.25 draws 24 pixels on each
        // side of the centre.
        int halfHeight = (mMeasuredHeight / 2) - 1; // the amplitude
        // length_dP is the number of pixels
        int length_dP = mLenByZoomLevel[mZoomLevel] > 0 ? mLenByZoomLevel[mZoomLevel] : -mLenByZoomLevel[mZoomLevel];
        // Built from the current mMeasuredHeight, so it must run again after a height change. It
        // needs mValuesByZoomLevel to be computed already.
        mHeightsAtThisZoomLevel = new int[length_dP];
        // Integer values in pixels
        for (int i = 0; i < length_dP; i++) {
            // Values lie in [0, 1], so each entry lies between 0 and halfHeight.
            mHeightsAtThisZoomLevel[i] = (int) (mValuesByZoomLevel[mZoomLevel][i] * halfHeight);
        }
    }


    // There is no way to zoom in if the current zoom is the closest one - 0
    public boolean canZoomIn() {
        // Level 0 is the widest (4 times the base length), so zooming in lowers the level.
        return (mZoomLevel > 0);
    }

    // Callbacks for touch, zoom and draw events
    public interface PlayerListener {
        /**
         * The callbacks map to input as follows. onTouchDrag gets the x of ACTION_DOWN with false.
         * onTimeDrag gets the x of ACTION_MOVE. onHandleUp fires on ACTION_UP. onScrollDelta
         * receives the fling's x velocity. onPlaybackPaused and onHandleReleasedRight fire when a
         * pinch span grows or shrinks past 40 pixels. onHandleClick fires at the end of every
         * onDraw.
         */
        void onTouchDrag(float x, boolean edit_started_kludge);

        void onTimeDrag(float x);

        void onHandleUp();

        void onScrollDelta(float x);

        void onHandleClick();

        void onPlaybackPaused();

        void onHandleReleasedRight();
    }

    // This is possible only if the actual zoom_level < max
    public boolean canZoomOut() {
        // The top index is mNumZoomLevels - 1, which is 6. Before any file is loaded
        // mNumZoomLevels is 0, so this returns false.
        return (mZoomLevel < mNumZoomLevels - 1);
    }


    // Draws a vertical line at x from y0 to y1
    protected void drawWaveformLine(Canvas canvas,
                                    int x, int y0, int y1,
                                    Paint paint) {
        canvas.drawLine(x, y0, x, y1, paint);
    }

    public double framesToSeconds(int frames) {
        // Counts the last frame as half a frame. 100 frames of 1152 samples at 44100 Hz give 99.5
        // * 1152 / 44100, about 2.599 s.
        return (((double) frames - 0.5) * mSamplesPerFrame / mSampleRate);
    }

    public int getEndPos() {
        return mSelectionEnd;
    }

    /**
     * Both getMax and getContentWidth return mMaxPos as left by the last onDraw or updateZoomMax.
     */
    public int getMax() {
        return (int) mMaxPos;
    }

    public int getContentWidth() {
        return mMaxPos;
    }

    public int getLength() {
        // Converts content width plus move offset into milliseconds at the current zoom level.
        return pixelsToMillisecs(mMaxPos + mTimeOffset);
    }

    public int getScrollPos() {
        return mScrollOffset;
    }

    public double getOnePixelInSeconds() {
        return mOnePixelInSeconds;
    }

    /**
     * Both getters return the millisecond form of the selection, which stays fixed across zoom
     * changes.
     */
    int getSelectionEnd() {
        return mSelectionEndTime;
    }

    int getSelectionStart() {
        return mSelectionStartTime;
    }

    int getTimeOffset() {
        return mTimeOffset;
    }

    public int getStartPos() {
        return mSelectionStart;
    }

    // It is equivalent to the offset (but inverted)
    public int getPlayStartOffset() {
        return mMovePixelOffset;
    }

    // This is for the SCROLL options
    public int getTimeScrollOffset() {
        return mScrollPixelOffset;
    }

    public int getWaveWidth() {
        return mWidth;
    }

    /**
     * Returns the current zoom level index.
     */
    public int getPlaybackPos() {
        return mZoomLevel;
    }

    public int getStartMargin() {
        return mZoomScrollOffset;
    }

    public int getLeadingOffset() {
        return mZoomTimeOffset;
    }

    public int getTimeShift() {
        return mMsOffset;
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    public boolean isFocusEnabled() {
        return hasSoundFile();
    }

    void init(Context context) {
        mContext = context;
        // The view does not take focus itself.
        setFocusable(false);

        // Grid lines paint
        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(ContextCompat.getColor(mContext, R.color.grid_line));

        // Waveform paint
        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setColor(ContextCompat.getColor(mContext, R.color.waveform_selected));

        mUnselectedLinePaint = new Paint();
        mUnselectedLinePaint.setAntiAlias(false);
        mUnselectedLinePaint.setColor(ContextCompat.getColor(mContext, R.color.waveform_unselected));

        mUnselectedBkgndLinePaint = new Paint();
        mUnselectedBkgndLinePaint.setAntiAlias(false);
        mUnselectedBkgndLinePaint.setColor(ContextCompat.getColor(mContext, R.color.waveform_unselected_bkgnd_overlay));

        // Waveform borders paint
        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(true);
        mBorderLinePaint.setStrokeWidth(1.5f);
        // Dashes of 3 pixels drawn and 2 skipped, starting at phase 0.
        mBorderLinePaint.setPathEffect(new DashPathEffect(new float[]{3.0f, 2.0f}, 0.0f));
        mBorderLinePaint.setColor(ContextCompat.getColor(mContext, R.color.selection_border));

        // Time code paint
        mTimecodePaint = new Paint();
        // Starts at 12 pixels. setDensity later rescales it to 12 times the density.
        mTimecodePaint.setTextSize(12);
        mTimecodePaint.setAntiAlias(true);
        mTimecodePaint.setColor(ContextCompat.getColor(mContext, R.color.timecode));
        mTimecodePaint.setShadowLayer(2, 1, 1, ContextCompat.getColor(mContext, R.color.timecode_shadow));

        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        // mListener must be set before touch input arrives, because this callback
                        // and onTouchEvent call it without a null check.
                        mListener.onScrollDelta(vx);
                        return true;
                    }
                }
        );
        mScaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScale(ScaleGestureDetector d) {
                        // Only the horizontal span is used, so a vertical pinch does not zoom.
                        float currentSpan = Math.abs(d.getCurrentSpanX());
                        Log.i("Dortalix", "Scale " + (currentSpan - mInitialScaleSpan));
                        // The span must move more than 40 pixels from the baseline. Resetting the
                        // baseline after each step lets one long pinch pass several zoom levels.
                        // Spreading the fingers zooms in and pinching zooms out.
                        if (currentSpan - mInitialScaleSpan > 40) {
                            mListener.onPlaybackPaused();
                            mInitialScaleSpan = currentSpan;
                        }
                        if (currentSpan - mInitialScaleSpan < -40) {
                            mListener.onHandleReleasedRight();
                            mInitialScaleSpan = currentSpan;
                        }
                        return true;
                    }

                    public boolean onScaleBegin(ScaleGestureDetector d) {
                        Log.i("Dortalix", "ScaleBegin " + d.getCurrentSpanX());
                        // The first baseline comes from the span when the pinch begins.
                        mInitialScaleSpan = Math.abs(d.getCurrentSpanX());
                        return true;
                    }

                    public void onScaleEnd(ScaleGestureDetector d) {
                        Log.i("Dortalix", "ScaleEnd " + d.getCurrentSpanX());
                    }
                }
        );

        // The empty state that clearSoundFile also restores.
        mSoundFile = null;
        mLenByZoomLevel = null;
        mValuesByZoomLevel = null;
        mHeightsAtThisZoomLevel = null;
        mTimeOffset = 0;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        mDensity = 1.0f;
        mInitialized = false;
    }

    public boolean isReady() {
        return mInitialized;
    }

    public int getMaxPos() {
        // Returns 0 before a file is loaded or if the level is past the array.
        if (mLenByZoomLevel == null) {
            return 0;
        }
        if (mZoomLevel >= mLenByZoomLevel.length) {
            return 0;
        }
        return mLenByZoomLevel[mZoomLevel];
    }

    public int millisecsToPixels(int msecs) {
        if (mZoomFactorByZoomLevel == null) {
            return 0;
        }
        // Example: at 44100 Hz, 1152 samples per frame and z 0.5, 1000 ms gives 44100000 * 0.5 /
        // 1152000, about 19.14, so 19 pixels.
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        // Milliseconds to frames, then to pixels through z (pixels per frame), rounded to nearest
        // by adding 0.5. Returns 0 before a sound file is loaded.
        return (int) ((1.0 * msecs * 1.0 * mSampleRate * z) /
                (1000.0 * mSamplesPerFrame) + 0.5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no file, background columns fill the whole measured width.
        if (mSoundFile == null) {
            for (int i = 0; i < mMeasuredWidth; i++) {
                drawWaveformLine(canvas, i + this.mRightOffset, 0, mMeasuredHeight, mUnselectedBkgndLinePaint);
            }
            return;
        }

        // The heights are rebuilt lazily here after a file change, density change, zoom-in or
        // height change.
        if (mHeightsAtThisZoomLevel == null || mIsHeightUpdated)
            computeIntsForThisZoomLevel();

        // Pixels left to show after the move offset. getMax, getLength and setTimeOffset read
        // this value as set by the last draw.
        mMaxPos = mHeightsAtThisZoomLevel.length - mZoomTimeOffset; // the number of pixels that can be displayed
        int start = mScrollOffset;
        // Width left after scrolling, then capped at the view width.
        int width = mMaxPos - start;
        int ctr = mMeasuredHeight / 2;
        mWidth = width;
        if (width > mMeasuredWidth)
            mWidth = mMeasuredWidth;

        // Draw grid
        mOnePixelInSeconds = pixelsToSeconds(1); // this is the time in seconds for one PIXEL - fractional value

        // True when one pixel spans more than 20 ms, i.e. fewer than 50 pixels per second. Only
        // then are grid lines thinned to every intervals seconds.
        boolean onlyEveryFiveSecs = (mOnePixelInSeconds > 1.0 / 50.0);

        // Running time at the left edge. It advances one pixel's worth per column.
        double fractionalSecs = mScrollOffset * mOnePixelInSeconds;
        int integerSecs = (int) fractionalSecs;
        int i = 0;

        double intervals = 1.0;
        // Fewer than 8 pixels per second puts lines every 30 s, fewer than 15 every 15 s, and
        // fewer than 50 every 5 s. At 50 or more every second gets a line.
        if (1 / mOnePixelInSeconds < 8)
            intervals = 30.0;
        else if (1 / mOnePixelInSeconds < 15)
            intervals = 15.0;
        else if (1 / mOnePixelInSeconds < 50)
            intervals = 5.0;

        // i is incremented before the check, so grid lines fall at columns 1 to mWidth.
        while (i < mWidth) {
            i++;
            fractionalSecs += mOnePixelInSeconds;
            int integerSecsNew = (int) fractionalSecs;
            // A line goes at the pixel where the running time crosses a whole second.
            if (integerSecsNew != integerSecs) {
                integerSecs = integerSecsNew;
                // With intervals 5, a line appears only when the whole second is a multiple of 5,
                // such as 5, 10 or 15.
                if (!onlyEveryFiveSecs || 0 == (integerSecs % intervals)) {
                    canvas.drawLine(i, 0, i, mMeasuredHeight, mGridPaint);
                }
            }
        }

        // Draw the waveform; columns inside the selection use the selected paint
        for (i = 0; i < mWidth; i++) {
            Paint paint;
            // spX is the absolute waveform pixel, shifted by the move and scroll offsets. The
            // selection bounds use this space, and both ends are inclusive.
            int spX = i + mZoomTimeOffset + mScrollOffset; // i is pixel number, 0 - width
            if ((spX >= mSelectionStart) && (spX <= mSelectionEnd)) {
                paint = mSelectedLinePaint;
            } else {
                // Unselected columns get a full-height background line first, and the waveform
                // line is then drawn over it.
                drawWaveformLine(canvas, i, 0, mMeasuredHeight, mUnselectedBkgndLinePaint);
                paint = mUnselectedLinePaint;
            }
            if (i < mWidth) {
                int v = 0;
                int posX = mZoomTimeOffset + i + mScrollOffset;
                // Columns past the content keep v = 0 and draw a single short line at the centre.
                if (posX >= 0 && posX < mHeightsAtThisZoomLevel.length)
                    v = mHeightsAtThisZoomLevel[posX];
                // paint each pixel column symmetrically around the centre, +1 for an even number of pixels
                drawWaveformLine(canvas, i, ctr - v, ctr + 1 + v, paint);
            }
        }

        // When the waveform is narrower than the view, the rest is filled with background columns.
        for (i = mWidth; i < mMeasuredWidth; i++) {
            drawWaveformLine(canvas, i + this.mRightOffset, 0, mMeasuredHeight, mUnselectedBkgndLinePaint);
        }

        // Draw the selection borders
        canvas.drawLine(mSelectionStart - mZoomTimeOffset + 0.5f - mScrollOffset, 30,
                mSelectionStart - mZoomTimeOffset + 0.5f - mScrollOffset, mMeasuredHeight, mBorderLinePaint);
        // The start border runs from y 30 to the bottom, and the end border from the top to 30
        // above the bottom. The 0.5 centres each line on its pixel column.
        canvas.drawLine(mSelectionEnd - mZoomTimeOffset + 0.5f - mScrollOffset, 0,
                mSelectionEnd - mZoomTimeOffset + 0.5f - mScrollOffset, mMeasuredHeight - 30, mBorderLinePaint);


        // Draw timecode
        double currentSecs = mScrollOffset * mOnePixelInSeconds;
        // Labels appear where currentSecs / intervals crosses a whole number, so they follow the
        // grid spacing. Each is centred on its pixel and printed as m:ss.
        int currentMinute = (int) (currentSecs / intervals);
        i = 0;
        while (i < mWidth) {
            i++;
            currentSecs += mOnePixelInSeconds;
            int seconds = (int) currentSecs;
            double time = (currentSecs / intervals);
            int minute = (int) time;
            if (minute != currentMinute) {
                currentMinute = minute;

                // Labels are built from the whole seconds: 75 s prints as "1:15", and 65 s as
                // "1:05" after the zero padding.
                String timecodeMinutes = "" + seconds / 60;
                String timecodeSeconds = "" + (seconds % 60);
                if ((seconds % 60) < 10) {
                    timecodeSeconds = "0" + timecodeSeconds;
                }
                String timecodeStr = timecodeMinutes + ":" + timecodeSeconds;
                float offset = (float) (
                        mTimecodePaint.measureText(timecodeStr) * 0.5);
                // The text is centred on the crossing pixel, with its baseline 20 pixels down
                // times the density.
                canvas.drawText(timecodeStr,
                        i - offset,
                        (int) (20 * mDensity),
                        mTimecodePaint);
            }
        }

        // Runs after every draw, so the listener hears of each redraw.
        if (this.mListener != null) {
            this.mListener.onHandleClick();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first. When the gesture detector consumes an event,
        // such as a fling on ACTION_UP, the listener gets no touch callback for it.
        mScaleGestureDetector.onTouchEvent(event);
        // Every touch event is reported as consumed.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.onTouchDrag(event.getX(), false);
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.onTimeDrag(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.onHandleUp();
                break;
        }
        return true;
    }

    public int pixelsToMillisecs(int pixels) {
        if (mZoomFactorByZoomLevel == null) {
            return 0;
        }
        if (mZoomFactorByZoomLevel.length - 1 < mZoomLevel) {
            return 0;
        }
        double z = mZoomFactorByZoomLevel[mZoomLevel]; // this is PIXELS per frame and is NOT an integer!
        // Inverse of millisecsToPixels, also rounded to nearest.
        return (int) (pixels * (1000.0 * mSamplesPerFrame) /
                (mSampleRate * z) + 0.5);
    }

    // Coordinate space here is plain ol' Time.
    public double pixelsToSeconds(int pixels) {
        if (mZoomFactorByZoomLevel == null) {
            return 0.0;
        }
        if (mZoomFactorByZoomLevel.length <= mZoomLevel) {
            return 0.0;
        }
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        // Unlike the millisecond conversion, this result is not rounded.
        return (pixels * (double) mSamplesPerFrame / (mSampleRate * z));
    }

    public void setDensity(float density) {
        // Clearing the cache makes the next onDraw rebuild pixel heights at the new density.
        mHeightsAtThisZoomLevel = null;

        mDensity = density;

        // The text size is truncated to whole pixels, so a density of 1.5 gives 18.
        mTimecodePaint.setTextSize((int) (12 * density));

        invalidate();
    }

    // Reset everything as the SoundFile is being replaced!
    public void clearSoundFile() {
        // The zoom level and the scroll and move offsets keep their values.
        mSoundFile = null;
        // Every zoom array is dropped, so the conversions return 0 until another file is set.
        mLenByZoomLevel = null;
        mValuesByZoomLevel = null;
        mHeightsAtThisZoomLevel = null;
        mTimeOffset = 0;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        mDensity = 1.0f;
        mInitialized = false;

        invalidate();
    }

    public int secondsToPixels(double seconds) {
        // No zoom factor is applied: the result is seconds times mSampleRate / mSamplesPerFrame,
        // rounded. secondsToOffsetPixels is the zoom-aware form.
        return (int) (1.0 * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    public int secondsToOffsetPixels(double seconds) {
        if (mZoomFactorByZoomLevel == null) {
            return 0;
        }
        if (mZoomLevel >= mZoomFactorByZoomLevel.length) {
            return 0;
        }
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        // Example: z 0.5, 2 s, 44100 Hz and 1152 samples per frame give 0.5 * 88200 / 1152, about
        // 38.28, which rounds to 38.
        return (int) (z * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    public void setSelectionEnd(int end) {
        // The millisecond form is converted at the zoom level active now.
        this.mSelectionEnd = end;
        mSelectionEndTime = pixelsToMillisecs(mSelectionEnd);
    }

    public void setListener(PlayerListener listener) {
        mListener = listener;
    }

    void setMarkers(EndMarkerView start, EndMarkerView end) {
        mStartMarker = start;
        mEndMarker = end;
    }


    public void setViewHeight(int height) {
        // The next onDraw rebuilds the pixel heights for the new height.
        mMeasuredHeight = height;
        mIsHeightUpdated = true;
        invalidate();
    }


    public void setViewWidth(int width) {
        // Does not invalidate, so the new width applies at the next draw.
        mMeasuredWidth = width;
    }

    public void setSelection(int start, int end, int offset) {
        // Only stores the offset. It skips the sound-file updates and offset conversions that
        // setTimeOffset performs.
        mSelectionStart = start;
        mSelectionEnd = end;
        mTimeOffset = offset;

        mSelectionStartTime = pixelsToMillisecs(start);
        mSelectionEndTime = pixelsToMillisecs(mSelectionEnd);
    }


    // Scroll - setter

    public void setScrollOffset(int offset) {
        if (mSoundFile == null) {
            return;
        }

        mScrollOffset = offset;
        // Negative offsets are clamped to 0.
        if (mScrollOffset < 0) {
            mScrollOffset = 0;
        }

        // Convert the pixel offset to seconds
        mScrollSecondsOffset = pixelsToSeconds(mScrollOffset);
        // Negative so markers shift left by the scroll amount.
        mScrollPixelOffset = -mScrollOffset; // we have to move marker left

        // A zero scroll clears the zoom-scaled scroll offset without a conversion.
        if (mScrollSecondsOffset == 0.0) {
            mZoomScrollOffset = 0;
            return;
        }

        // Converts back to pixels at the current zoom level.
        mZoomScrollOffset = secondsToOffsetPixels(mScrollSecondsOffset);
    }


    // Primary Waveform setter
    public void setSoundFile(SoundFile soundFile) {
        // a null sound file is ignored
        if (soundFile == null) {
            return;
        }

        // Sample rate and samples per frame must be set before computeDoublesForAllZoomLevels,
        // which converts frames to seconds with them.
        mSoundFile = soundFile;
        // mSamplesPerFrame takes the file's getPeaksPerSecond value. All conversions use it as
        // samples per frame.
        mSampleRate = mSoundFile.getSampleRate();
        mSamplesPerFrame = mSoundFile.getPeaksPerSecond();

        // If this fails, mSoundFile stays set while isReady reports false.
        computeDoublesForAllZoomLevels();
        // Drops the cached pixel heights so the next draw rebuilds them for the new file.
        mHeightsAtThisZoomLevel = null;
    }

    public void setSelectionStart(int start) {
        this.mSelectionStart = start;
        mSelectionStartTime = pixelsToMillisecs(mSelectionStart);
    }

    public void setTimeOffset(int offset) {
        if (mSoundFile == null) {
            return;
        }

        mTimeOffset = offset;
        mMoveSecondsOffset = pixelsToSeconds(mTimeOffset); // we create second offset from pixel offset
        // Truncated toward zero. The sign is removed just below, since the branches pass only
        // magnitudes to the sound file.
        int moveMs = (int) (mMoveSecondsOffset * 1000);
        // Uses mMaxPos as set by the last onDraw.
        int maxMs = pixelsToMillisecs(mMaxPos + mTimeOffset);

        if (moveMs < 0)
            moveMs = -moveMs;

        mMovePixelOffset = -mTimeOffset; // we have to move marker left

        // A negative offset gives the file an offset of |offset| ms and a start of 0. A positive
        // one sets the start to that many ms instead. moveMs is always non-negative here, while
        // mMsOffset keeps the sign.
        if (mTimeOffset < 0) {
            // here we change the value of SOUND to be written
            mSoundFile.setOffsetMsecs(moveMs, maxMs);
            mSoundFile.setStartMsecs(0, maxMs);
            mMsOffset = (int) (mMoveSecondsOffset * 1000);
        } else if (mTimeOffset > 0) {
            // here we change the value of SOUND to be written
            mSoundFile.setOffsetMsecs(0, maxMs);
            mSoundFile.setStartMsecs(moveMs, maxMs);
            mZoomTimeOffset = 0;

        } else if (mTimeOffset == 0) {
            // here we change the value of SOUND to be written
            mSoundFile.setOffsetMsecs(0, maxMs);
            mSoundFile.setStartMsecs(0, maxMs);
            mZoomTimeOffset = 0;
            mMoveSecondsOffset = 0;
            mMsOffset = 0;
        }

        // For any nonzero offset, the conversion below replaces whatever mZoomTimeOffset the
        // branches above set.
        if (mMoveSecondsOffset == 0.0) {
            mZoomTimeOffset = 0;
            return;
        }

        mZoomTimeOffset = secondsToOffsetPixels(mMoveSecondsOffset);
    }

    void setParentTrack(AudioTrackView trk) {
        mViewTrack = trk;
    }

    public void setZoomLevel(int zoomLevel) {
        if (mSoundFile == null) {
            return;
        }
        // Steps one level at a time so each step runs the zoomIn and zoomOut side effects. The
        // target must lie in 0..mNumZoomLevels - 1, because zoomIn and zoomOut leave the level
        // unchanged at the ends.
        while (mZoomLevel > zoomLevel) {
            zoomIn();
        }
        while (mZoomLevel < zoomLevel) {
            zoomOut();
        }
    }

    public void updateZoomMax() {
        // Rebuilds pixel heights and mMaxPos without waiting for a draw.
        computeIntsForThisZoomLevel();
        // Reads the zoom arrays, so a sound file must already be computed.
        mMaxPos = mHeightsAtThisZoomLevel.length - mZoomTimeOffset;
    }

    public void zoomIn() {
        if (!canZoomIn())
            return;

        // The level changes before the conversions below so they use the new zoom factor.
        // Selection pixels are rebuilt from the stored millisecond times so the selection keeps
        // its time span.
        mZoomLevel--;
        // Clearing the cache makes the next draw rebuild heights at the new level.
        mHeightsAtThisZoomLevel = null;
        if (mMoveSecondsOffset == 0.0) {
            mZoomTimeOffset = 0;
            mZoomScrollOffset = 0;
        } else {
            mZoomTimeOffset = secondsToOffsetPixels(mMoveSecondsOffset);
            mZoomScrollOffset = secondsToOffsetPixels(mScrollSecondsOffset);
        }
        // Scrolling to 0 also sets mZoomScrollOffset back to 0, which overrides the value computed
        // just above.
        setScrollOffset(0);
        // The group is told the new level after the scroll reset. zoomOut does the same two steps
        // in the reverse order.
        TrackGroup.This.adjustZoomLevel(mZoomLevel);
        invalidate();

        // Example: 1000 ms becomes 19 pixels at z 0.5 and 38 pixels at z 1.0, with 44100 Hz and
        // 1152 samples per frame.
        mSelectionStart = millisecsToPixels(mSelectionStartTime);
        mSelectionEnd = millisecsToPixels(mSelectionEndTime);
    }

    public void zoomOut() {
        if (!canZoomOut())
            return;

        // Unlike zoomIn, this does not clear the cached pixel heights.
        mZoomLevel++;
        if (mMoveSecondsOffset == 0.0) {
            mZoomTimeOffset = 0;
            mZoomScrollOffset = 0;
        } else {
            // The stored second offsets are converted at the new, coarser zoom factor.
            mZoomTimeOffset = secondsToOffsetPixels(mMoveSecondsOffset);
            mZoomScrollOffset = secondsToOffsetPixels(mScrollSecondsOffset);
        }
        TrackGroup.This.adjustZoomLevel(mZoomLevel);
        setScrollOffset(0);
        invalidate();

        // The selection is rebuilt from its millisecond times, so it covers the same time span at
        // the new scale.
        mSelectionStart = millisecsToPixels(mSelectionStartTime);
        mSelectionEnd = millisecsToPixels(mSelectionEndTime);
    }


}
