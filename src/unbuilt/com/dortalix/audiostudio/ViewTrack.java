/*
 * A single track row in a multi-track audio editor. It is a hand-laid-out group holding the
 * waveform, start and end markers, a time-offset picker, a volume slider, a label and clear, hide
 * and delete buttons. openFile resets the view, then loadFromFile builds the sound file, on a
 * worker thread or inline when sync is true, while a progress dialog follows the listener's
 * reports; finishOpeningSoundFile then hands the result to the waveform on the main thread. Touch,
 * marker and picker callbacks change pixel positions, the scroll offset and the track time offset,
 * and copy them into the waveform, TrackGroup and ActivityMain; updateDisplay places the markers
 * and cursor and pages the view along with playback. Playback is driven through ActivityMain's
 * static calls, while this view keeps its own PlayState and the on-screen playback line.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dortalix.audiostudio.soundfile.CheapAMR;
import com.dortalix.audiostudio.soundfile.CheapSoundFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

/**
 * One instance per track, keyed by mTrackId. It is the listener for its own markers, its waveform
 * and its offset picker. Children are placed by explicit layout calls in onLayout, updateDisplay
 * and the playback methods.
 */
public class ViewTrack extends ViewGroup implements ViewMarker.MarkerListener, ViewWaveform.WaveformListener,
        ListenerNumberPicker {

    private static final int REQUEST_CODE_RECORD = 1;

    /**
     * Button size in pixels. It is static, so every track shares it. init sets it to a tenth of
     * the shorter screen side and onLayout overwrites it with 35 dp (105 px at density 3), so its
     * value depends on which of the two ran last.
     */
    public static int BW = 125;
    /**
     * Display density factor, static and shared. It stays 1 until init or loadGui reads the
     * display metrics, and it turns dp sizes such as 30, 35, 46 and 48 into pixels.
     */
    public static float Density = 1;
    /**
     * Marker size in pixels, set by updateDisplay to 30 dp before each marker layout.
     */
    public static int MarkWidth;
    /**
     * Copied from BW once in init; later changes to BW in onLayout do not reach it.
     */
    public static int PLAYBACK_START;
    Handler mHandler1;
    Handler mProgressHandler;
    private int mFlingVelocity;
    private CheapSoundFile mOriginalSoundFile;
    private CheapSoundFile mSoundFile;
    private SeekBar mVolumeSlider;
    private TextView mVolumeLabel;
    private TextView mLabel;
    private String mFilename;
    private File mFile;
    /**
     * Screen x where a time-move drag began, or -1 when none is active. waveformTouchMove only
     * recomputes the offset when this is not -1, and waveformTouchEnd restores -1 for the
     * time-move tool.
     */
    private float mTouchTimeOffsetStart = -1;
    private String mImportedFile;
    /**
     * Track id. Labels show it plus one, so id 0 appears as track 1.
     */
    private int mTrackId = 0;
    /**
     * Playback gain: 1.0 is unity, and the slider's 0 to 100 range maps onto 0.0 to 2.0.
     */
    private float mVolume = 1.0f;
    private boolean mIsShown = true;
    boolean mInitMarker = false;
    EditTool mSelectedTool = EditTool.SCROLL_TOOL;
    float mX = 50;
    float mY = 100;
    int mTop = 0;
    int mBottom = 0;
    int mPlaybackTop = 0;
    int mPlaybackBottom = 0;
    Timer mPlayTimer;
    boolean mIsPlayBackActive = false;
    int mPausePlaybackPos = 0;
    boolean mAllTracksPlaying = false;
    /**
     * Pause point in milliseconds and in pixels. onPlay resets both to zero, and handlePause
     * refreshes them from the group's playback cursor.
     */
    int mPausePosition = 0;
    int mPausePixelPos = 0;
    /**
     * Delay computed by onPlay to line the timer up with a 10 ms tick when all tracks play
     * together.
     */
    int mPlayTimerOffset = 0;
    private Handler mHandler;
    private float mTouchStart;
    /**
     * Selection start and end in waveform pixels. setStartPosition and setEndPosition keep them in
     * step with the waveform and with ActivityMain.
     */
    private int mStartPos;
    private int mEndPos;
    private int mPlayStartMsec;
    private int mPlayEndMsec;
    private Handler mFinishHandler;
    private ProgressDialog mProgressDialog;
    /**
     * Cleared by the progress dialog's cancel listener. It is returned from each progress report
     * and checked before finishOpeningSoundFile is posted.
     */
    private boolean mLoadingKeepGoing;
    /**
     * Wall-clock time of the last progress-bar update, used to limit updates to one per 100 ms.
     */
    private long mLoadingLastUpdateTime;
    private String mExtension;
    private boolean mTouchDragging;
    private int mTouchInitialOffset;
    private int mTouchInitialStartPos;
    private int mTouchInitialEndPos;
    /**
     * Positions shown in the start and end text boxes. The matching last-displayed fields start at
     * -1, so the first run of mTimerRunnable always writes both boxes.
     */
    private int mDisplayedStartPos;
    private int mDisplayedEndPos;
    private int mLastDisplayedStartPos;
    private int mLastDisplayedEndPos;
    private String mStrExtStoragePath;
    private View mHeaderView;
    private int mWidth;
    private int mHeight;
    private int mTouchInitialMoveOffset;
    /**
     * Track time offset in pixels. mTimeMsOffset holds the same offset in milliseconds, and
     * setTimeOffset and setTimeMsOffset each derive one from the other.
     */
    private int mTimeOffset;
    private ViewWaveform mWaveformView;
    TrackGroup mTrackGroup;
    private ViewMarker mStartMarker;
    private ViewMarker mEndMarker;
    ViewPlayback mPlaybackView;
    ImageButton mBtnClear;
    ImageButton mBtnRemove;
    ImageButton mBtnHideShow;
    private ViewNumberPicker mOffsetPicker;
    private int mTimeMsOffset;
    private View mBottomLine;
    /**
     * Horizontal scroll of the waveform in pixels, never stored below zero by the setters and
     * copied into TrackGroup by updateScrollOffset.
     */
    private int mScrollOffset;
    private ImageView mCursorView;

    int mRight;
    int mLeft;
    private Context mContext;
    private Activity mActivity;

    int mPickerH;
    int mPlaybackPos;
    private boolean mStartVisible;
    private boolean mEndVisible;
    /**
     * Waveform length in pixels as reported by the waveform's maxPos; scrolling and marker moves
     * are clamped to it.
     */
    private int mMaxPos;
    /**
     * Marker insets in pixels, set in loadGui from 46 dp and 48 dp.
     */
    private int mMarkerLeftInset;
    private int mMarkerRightInset;
    private long mWaveformTouchStartMsec;
    /**
     * Pixels that updateDisplay has paged forward during playback. They are taken back off the
     * scroll offset once playback has stopped while a tool other than scroll is selected.
     */
    private int mOffsetDiff;
    long mPlayTimeMs;
    int mPlayBackPos;
    /**
     * Number of setSelected(true) calls since the last deselection. Tap-to-seek needs at least 2,
     * so the first tap on an unselected track only selects it.
     */
    private int mSelectedCount = 0;
    private PlayState mPlayState;
    private EditText mStartText = null;
    private EditText mEndText = null;
    Handler mUpdateHandler;
    /**
     * Playback point in milliseconds set by a tap or by setPlaybackPos. updatePlaybackPos uses it
     * for the playback line while nothing is playing.
     */
    double mPlaybackMs = 0;

    public ViewTrack(Context context) {
        super(context);
        init(context);
    }

    public ViewTrack(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    ViewTrack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    ViewTrack(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Returns the text from the last dot to the end, dot included: "song.mp3" gives ".mp3". With
     * no dot, lastIndexOf gives -1, substring throws, and the catch leaves the empty result.
     */
    private String getExtensionFromFilename(String filename) {

        int dotpos = filename.lastIndexOf('.');

        int len = filename.length();
        String ext = "";
        try {
            ext = filename.substring(dotpos, len);
        } catch (Exception e) {
        }

        return ext;
    }

    /**
     * Runs on the main looper through mFinishHandler once loading succeeded. It closes the dialog,
     * registers the file path with ActivityMain, attaches the sound to the waveform, resets the
     * selection to the full length, applies the time offset and matches the group's zoom level.
     * Any exception is shown as a toast.
     */
    private void finishOpeningSoundFile(final int timeOffset) {

        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (mSoundFile != null) {
                mSoundFile.endProgress();
                String path = getSoundFile().getAbsolutePath();
                ActivityMain.openTrack(mTrackId, path);
            }

            // The label is set in a posted runnable so it changes on the main thread; a loaded
            // file adds ": name" after "Track N".
            mHandler.post(new Runnable() {
                public void run() {

                    String name = ActivityMain.This.getString(R.string.track) + String.valueOf(mTrackId + 1);
                    if (mSoundFile != null) {
                        name += ": " + mSoundFile.getFileName();
                    }
                    mLabel.setText(name);
                    mLabel.setTextColor(Color.WHITE);
                }
            });

            // The waveform receives the sound before its heights are recomputed and before maxPos
            // is read, because the positions below are taken from it.
            mWaveformView.setSoundFile(mSoundFile);
            ActivityMain.This.setSoundFile(mSoundFile);
            mWaveformView.recomputeHeights(Density);
            mMaxPos = mWaveformView.maxPos();
            mLastDisplayedStartPos = -1;
            mLastDisplayedEndPos = -1;
            mTouchDragging = false;
            mTimeOffset = timeOffset;
            mFlingVelocity = 0;
            mScrollOffset = 0;
            // resetPositions moves the selection to span the whole file; mMaxPos is then read
            // again so that mEndPos equals the full length.
            resetPositions();
            mMaxPos = mWaveformView.maxPos();
            mEndPos = mMaxPos;
            // Markers stay hidden for an empty file or when no sound was loaded.
            if (mMaxPos != 0 && mSoundFile != null) {
                mStartMarker.setVisibility(View.VISIBLE);
                mEndMarker.setVisibility(View.VISIBLE);
            }
            // Converts the millisecond offset into pixels now that the waveform has a file, and
            // syncs the picker and ActivityMain.
            setTimeMsOffset(timeOffset);
            mScrollOffset = 0;
            updateScrollOffset();
            // Uses the group's zoom level so that this track lines up with the others.
            mWaveformView.setZoomLevel(mTrackGroup.getZoomLevel());

        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the file at path into "<app external files>/Temp/Track<index><extension>", creating
     * the folder when needed. Index 2 and ".wav" give Temp/Track2.wav. Errors are only logged, and
     * the target path is returned whether or not the copy worked.
     */
    private String importFile(String path, String extension, int index) {

        String MEDIA_DATA_FOLDER = mContext.getExternalFilesDir(null).getAbsolutePath() + "/Temp/";
        String filePath = MEDIA_DATA_FOLDER + "Track" + String.valueOf(index) + extension;
        try {

            File tmpFolder = new File(MEDIA_DATA_FOLDER);
            if (!tmpFolder.exists()) {
                tmpFolder.mkdirs();
            }
            FileInputStream f = new FileInputStream(path);
            OutputStream os = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int l;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((l = f.read(buffer)) != -1) {
                os.write(buffer, 0, l);
            }
            f.close();
            os.flush();
            os.close();

        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        return filePath;
    }

    /**
     * Builds the sound file from mImportedFile and reports progress through listener. A null WAV
     * result is treated as an unsupported format, and an exception as a read error. Both post a
     * fatal-error report to the main thread and return without finishing. On success, the volume
     * is applied and finishing is posted, unless loading was cancelled.
     */
    private void loadFileProcess(final int timeOffset) {

        try {
            // The original object is kept for getOriginalSoundFile; the track itself plays and
            // edits the WAV form returned by getWavSoundFile.
            mOriginalSoundFile = CheapSoundFile.create(mImportedFile, listener);
            mSoundFile = mOriginalSoundFile.getWavSoundFile();
            if (mSoundFile == null) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The error names the lower-cased last dot-separated part of the file name:
                // "clip.OGG" reports "ogg", while "clip" with no dot gets the no-extension
                // message.
                String[] components = mFile.getName().toLowerCase().split("\\.");
                final String errorMessage;
                if (components.length < 2) {
                    errorMessage = mContext.getResources().getString(R.string.no_extension_error);
                } else {
                    errorMessage = mContext.getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                }
                Runnable runnable = new Runnable() {
                    public void run() {
                        ActivityMain.This.handleFatalError("UnsupportedExtension", errorMessage, new Exception());
                        // Posted after the dialog's show, so a fast failure still closes it.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                };
                mHandler.post(runnable);
                return;
            }

            // Applies the current slider volume to the new sound, because setVolume may have run
            // before any file existed.
            mSoundFile.setVolume(mVolume);

        } catch (final Exception e) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            e.printStackTrace();

            Runnable runnable = new Runnable() {
                public void run() {
                    ActivityMain.This.handleFatalError(
                            "ReadError", mContext.getResources().getText(R.string.read_error), e);
                    try {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                    }
                }
            };
            mHandler.post(runnable);
            return;
        }
        // Fills the bar to its maximum before closing so that a fast load does not leave a partial
        // bar on screen.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setProgress(mProgressDialog.getMax());
            mProgressDialog.dismiss();
        }
        // Only continues if the cancel listener has not cleared the flag during loading.
        if (mLoadingKeepGoing) {
            Runnable runnable = new Runnable() {
                public void run() {
                    finishOpeningSoundFile(timeOffset);
                }
            };
            mFinishHandler.post(runnable);
        }
    }

    /**
     * Prepares the waveform and markers before a load. It reads the density, derives the marker
     * insets, clears the displayed-position cache to -1 and hides both markers until
     * finishOpeningSoundFile or a layout shows them again.
     */
    private void loadGui() {

        // Get the metrics for the screen.
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Density = metrics.density;

        // At density 2 the insets are 92 px and 96 px.
        mMarkerLeftInset = (int) (46 * Density);
        mMarkerRightInset = (int) (48 * Density);

        mWaveformView.setListener(this);

        mMaxPos = 0;
        mLastDisplayedStartPos = -1;
        mLastDisplayedEndPos = -1;
        mDisplayedStartPos = 0;
        mDisplayedEndPos = 0;
        // Reattaches an existing sound only when the waveform has none, so an already-attached
        // sound is not set twice.
        if (mSoundFile != null && !mWaveformView.hasSoundFile()) {
            mWaveformView.setSoundFile(mSoundFile);
            mWaveformView.recomputeHeights(Density);
            mMaxPos = mWaveformView.maxPos();
        }

        mStartMarker.setListener(this);
        mStartMarker.setVisibility(INVISIBLE);
        mStartMarker.setFocusable(true);
        mStartMarker.setFocusableInTouchMode(true);
        mStartVisible = true;

        mEndMarker.setListener(this);
        mEndMarker.setVisibility(INVISIBLE);
        mEndMarker.setFocusable(true);
        mEndMarker.setFocusableInTouchMode(true);
        mEndVisible = true;

        mStartMarker.setWaveform(mWaveformView);
        mEndMarker.setWaveform(mWaveformView);
    }

    /**
     * Reads src into the current sound file object and writes all of its frames to copyto. It
     * needs a loaded sound file, and read or write failures are only printed.
     */
    public void copyFile(String src, String copyto) {

        File inputFile;
        File outputFile;

        inputFile = new File(src);
        outputFile = new File(copyto);

        CheapSoundFile file = getSoundFile();
        try {
            file.ReadFile(inputFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        int numFrames = file.getNumFrames();
        try {
            file.WriteFile(outputFile, 0, numFrames);
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    public void copyAmrFile(String src, String copyto) {

        File inputFile;
        File outputFile;

        inputFile = new File(src);
        outputFile = new File(copyto);

        // The cast requires the current sound file to be a CheapAMR; otherwise it throws a
        // ClassCastException.
        CheapAMR file = (CheapAMR) getSoundFile();
        try {
            file.ReadFile(inputFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        int numFrames = file.getNumFrames();
        try {
            file.WriteFile(outputFile, 0, numFrames);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the stack trace into an in-memory buffer and returns it as text.
     */
    private String getStackTrace(final Exception e) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintWriter ps = new PrintWriter(baos, true);
        e.printStackTrace(ps);
        return baos.toString();
    }

    /**
     * Converts a pixel position into seconds with two decimals. It returns "" until the waveform
     * is initialized, and mTimerRunnable then shows "0.00" instead.
     */
    public String formatTime(int offset) {

        if (mWaveformView != null && mWaveformView.isInitialized()) {
            return formatDecimal(mWaveformView.pixelsToSeconds(offset));
        } else {
            return "";
        }
    }

    /**
     * Rounds to two decimals by working on the magnitude and adding the sign back: -0.5 gives
     * "-0.50", and 1.05 gives whole 1 with fraction 5, shown as "1.05".
     */
    private String formatDecimal(double x) {
        boolean bNegative = false;
        if (x < 0) {
            bNegative = true;
            x = -x;
        }

        int xWhole = (int) x;
        int xFrac = (int) (100 * (x - xWhole) + 0.5);

        // Carry case: 2.996 gives (int)(99.6 + 0.5) = 100, so the whole part becomes 3 and the
        // fraction 0, and the output is "3.00".
        if (xFrac >= 100) {
            xWhole++; //Round up
            xFrac -= 100; //Keep the remainder
            if (xFrac < 10) {
                xFrac *= 10; //we need a fraction that is 2 digits long
            }
        }

        String retStr = "";
        if (bNegative)
            retStr = "-";

        if (xFrac < 10)
            retStr += xWhole + ".0" + xFrac;
        else
            retStr += xWhole + "." + xFrac;

        return retStr;
    }

    /**
     * Formats milliseconds as hours:minutes:seconds. 3725500 ms is 3725.5 s, so 1 hour, 125.5 s
     * left, 2 minutes, 5.5 s, giving "01:02:05.50". The zero padding is added only while the hour
     * count is 9 or less.
     */
    private String formatPlayTime(double x) {

        x /= 1000;

        double part;
        double hour;
        double minute;
        int nhour;
        int nminute;

        hour = (double) (x / 3600);
        nhour = (int) hour;
        part = x - nhour * 3600;
        minute = (double) (part / 60);
        nminute = (int) minute;
        part = part - nminute * 60;

        String retStr = "";

        retStr = (nhour > 9 ? String.valueOf(nhour) : "0" + String.valueOf(nhour)) + ":";
        retStr += (nhour > 9 ? String.valueOf(nminute) : "0" + String.valueOf(nminute)) + ":";

        retStr += nhour > 9 ? String.format("%.2f", part) : String.format("0%.2f", part);

        return retStr;
    }

    int secondsToFrames(double seconds) {
        return mWaveformView.secondsToFrames(seconds);
    }

    /**
     * Returns 0 when no sound is loaded, so callers get a zero pixel offset instead of a waveform
     * conversion.
     */
    int secondsToPixels(double seconds) {

        if (mSoundFile != null) {
            return mWaveformView.secondsToPixels(seconds);
        } else {
            return 0;
        }
    }

    int milisecondsToPixels(int msec) {

        return mWaveformView.millisecsToPixels(msec);
    }

    double pixelsToSeconds(int pixels) {

        return mWaveformView.pixelsToSeconds(pixels);
    }

    private int trap(int pos) {
        return pos;
    }

    /**
     * Asks before deleting the track. If the dialog cannot be shown, the catch deletes the track
     * directly without asking.
     */
    void showDeleteTrackAlert() {

        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getString(R.string.alert_delete_track));
            builder.setPositiveButton(mContext.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDelete();
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }catch (Exception e){
            onDelete();
        }
    }

    /**
     * Asks before clearing the track. Only the show call is guarded; if it throws, the track is
     * cleared without asking.
     */
    void showClearTrackAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.alert_clear_track));
        builder.setPositiveButton(mContext.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onClear();
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        try{
            builder.show();
        }catch (Exception e){
            onClear();
        }
    }

    /**
     * Shared by every constructor. It creates and wires all child views, builds the handlers on
     * the main looper, starts the volume at 1.0 and computes BW and the picker height from the
     * display metrics. Markers are added last, so they sit above the waveform in drawing order.
     */
    void init(Context context) {

        mContext = context;
        mActivity = ActivityMain.This;
        // Every handler targets the main looper, so runnables posted from the loading thread touch
        // views on the UI thread.
        mProgressHandler = new Handler(Looper.getMainLooper());
        mHandler1 = new Handler(Looper.getMainLooper());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        this.setLayoutParams(params);

        mHeaderView = new View(mContext);

        mHeaderView.setBackgroundResource(R.drawable.gradient_horizontal_inverse);
        mPlaybackView = new ViewPlayback(mContext);
        mBtnClear = new ImageButton(mContext);
        mBtnRemove = new ImageButton(mContext);
        mBtnHideShow = new ImageButton(mContext);

        mOffsetPicker = new ViewNumberPicker(mContext);
        mOffsetPicker.setNumPickerListener(this);

        mTrackGroup = TrackGroup.This;

        mStrExtStoragePath = ActivityMain.getMusicPath();

        mWaveformView = new ViewWaveform(context);
        mWaveformView.setWaveTrack(this);

        mStartMarker = new ViewMarker(context);
        mEndMarker = new ViewMarker(context);
        mBottomLine = new View(context);
        mVolumeSlider = new SeekBar(context);
        mVolumeLabel = new TextView(context);
        mLabel = new TextView(context);

        mCursorView = new ImageView(context);

        mVolumeLabel.setTextSize(10);
        mLabel.setTextSize(8);
        mVolumeLabel.setGravity(Gravity.CENTER);
        mLabel.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        // The slider midpoint of 50 corresponds to volume 1.0, using the same
        // divide-by-5-then-by-10 mapping as onProgressChanged.
        mVolumeSlider.setProgress(50);
        mVolumeSlider.setMax(100);

        this.setBackgroundResource(R.drawable.track_border_selector);
        mBottomLine.setBackgroundColor(Color.GRAY);

        mStartMarker.setListener(this);
        mStartMarker.setVisibility(View.INVISIBLE);
        mStartMarker.setFocusable(true);
        mStartMarker.setFocusableInTouchMode(true);
        mStartVisible = true;

        mHandler = new Handler(Looper.getMainLooper());

        mEndMarker.setListener(this);
        mEndMarker.setVisibility(View.INVISIBLE);
        mEndMarker.setFocusable(true);
        mEndMarker.setFocusableInTouchMode(true);
        mEndVisible = true;
        // The waveform is given both markers before either is laid out.
        mWaveformView.setMarkers(mStartMarker, mEndMarker);

        mStartMarker.setVisibility(INVISIBLE);
        mEndMarker.setVisibility(INVISIBLE);

        this.addView(mWaveformView);

        this.setHorizontalScrollBarEnabled(false);

        mBtnClear.setImageResource(R.drawable.img_menu_new);
        mBtnHideShow.setImageResource(R.drawable.img_up);
        mBtnRemove.setImageResource(android.R.drawable.ic_delete);
        mBtnRemove.setColorFilter(Color.WHITE);

        mBtnClear.setBackgroundResource(R.drawable.button_gradientinv_btn_selector);
        mBtnHideShow.setBackgroundResource(R.drawable.button_gradientinv_btn_selector);
        mBtnRemove.setBackgroundResource(R.drawable.button_gradientinv_btn_selector);

        mBtnClear.setPadding(2, 2, 2, 2);
        mBtnClear.setScaleType(ImageView.ScaleType.FIT_XY);

        this.addView(mHeaderView);
        this.addView(mVolumeSlider);
        this.addView(mCursorView);
        this.addView(mBottomLine);
        this.addView(mBtnClear);
        this.addView(mBtnHideShow);
        this.addView(mBtnRemove);
        this.addView(mVolumeLabel);
        this.addView(mPlaybackView);
        this.addView(mLabel);

        mBtnClear.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
               showClearTrackAlert();
            }
        });

        mBtnHideShow.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                onHideShow();
            }
        });

        mBtnRemove.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                showDeleteTrackAlert();
            }
        });

        mWaveformView.setListener(this);

        mVolumeLabel.setFocusable(true);

        // A long press on the volume label posts a reset to the slider midpoint and unity gain.
        mVolumeLabel.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVolumeSlider.setProgress(50);
                        setVolume(1.0f, false);
                    }
                });
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        mVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar p1) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar p1) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean arg2) {

                // Maps progress to gain in 0.1 steps: 73 / 5 = 14.6 rounds to 15, giving 1.5; 50
                // gives exactly 1.0, and 100 gives 2.0.
                setVolume(Math.round(((float) value / 5)) / 10.0f, false);
            }
        });

        setVolume(1.0f, false);

        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        if (metrics != null) {
            Density = metrics.density;
        } else {
            Density = 1;
        }

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        // BW is a tenth of the shorter side: on a 1080 by 2340 screen it is 108 px until onLayout
        // replaces it.
        int m = (h < w) ? h : w;
        BW = m / 10;
        mPickerH = (int) (35 * Density);

        PLAYBACK_START = BW;
        mUpdateHandler = new Handler(Looper.getMainLooper());
        setPlayingState(PlayState.STOPPED);

        this.addView(mStartMarker);
        this.addView(mEndMarker);
        this.addView(mOffsetPicker);
    }

    @Override
    public void onOffsetValueChange(final int value) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                mTimeMsOffset = value;
                ActivityMain.setTrackTimeOffset(mTrackId, mTimeMsOffset);
                mTimeOffset = milisecondsToPixels(mTimeMsOffset);
                mWaveformView.setTimeOffset(mTimeOffset);
                setSelected(true);
            }
        });
    }

    /**
     * Sets the offset in milliseconds and derives the pixel offset. The sign of the previous pixel
     * offset chooses the branch: if it was negative, the magnitude is converted and then negated,
     * so a previous -10 px and x = -500 give -millisecsToPixels(500).
     */
    public void setTimeMsOffset(int x) {

        mTimeMsOffset = x;
        if (mTimeOffset < 0) {
            mTimeOffset = -milisecondsToPixels(-mTimeMsOffset);
        } else {
            mTimeOffset = milisecondsToPixels(mTimeMsOffset);
        }
        mWaveformView.setTimeOffset(mTimeOffset);
        ActivityMain.setTrackTimeOffset(mTrackId, mTimeMsOffset);
        // Rewrites the picker only when its value differs from the negated new offset.
        final int value = mOffsetPicker.getOffsetValue();

        if (value != -mTimeMsOffset) {

            mOffsetPicker.setOffsetValue(mTimeMsOffset);
        }

        // Writes "0" directly into the picker's edit field when the offset is zero.
        if (mTimeMsOffset == 0) {

            mOffsetPicker.mEditNum.setTextE("0");
        }
    }

    /**
     * Inverse of setTimeMsOffset. The pixel offset is converted to whole milliseconds by
     * truncation, so 0.1234 s becomes 123 ms, before it goes to the waveform, ActivityMain and the
     * picker.
     */
    public void setTimeOffset(int x) {
        mTimeOffset = x;

        mTimeMsOffset = (int) (pixelsToSeconds(mTimeOffset) * 1000);
        mWaveformView.setTimeOffset(mTimeOffset);
        ActivityMain.setTrackTimeOffset(mTrackId, mTimeMsOffset);

        final int value = mOffsetPicker.getOffsetValue();

        if (value != -mTimeMsOffset) {

            mOffsetPicker.setOffsetValue(mTimeMsOffset);
        }
    }

    public int getTimeMsOffset() {
        return mTimeMsOffset;
    }

    public int getTimeOffset() {
        return mTimeOffset;
    }

    public void initView() {

        setPlayingState(PlayState.STOPPED);
    }

    /**
     * Starts loading mFilename. It resets the offset and scroll, forces the scroll tool, builds a
     * horizontal progress dialog titled with the track's 1-based position in the group, then runs
     * loadFileProcess inline when sync is true or on a new thread otherwise. Setup exceptions are
     * swallowed, so loading still starts.
     */
    public void loadFromFile(final int timeOffset, boolean sync) {
        mExtension = getExtensionFromFilename(mFilename);
        mImportedFile = mFilename;
        mFile = new File(mFilename);
        mTimeMsOffset = timeOffset;
        mScrollOffset = 0;
        mWaveformView.setTimeOffset(mTimeMsOffset);
        mWaveformView.setScrollOffset(0);
        ActivityMain.setTrackTimeOffset(mTrackId, timeOffset);
        mSelectedTool = EditTool.SCROLL_TOOL;
        TrackGroup.This.setSelectedTool(mSelectedTool);
        try {
            mActivity = ActivityMain.This;
            // Stops sensor rotation while loading, so a rotation does not recreate the activity
            // mid-load.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            mLoadingLastUpdateTime = System.currentTimeMillis();
            mLoadingKeepGoing = true;
            mProgressDialog = new ProgressDialog(mActivity);
            // horizontal progress bar
            mProgressDialog.setProgressStyle(1);
            int index = TrackGroup.This.getTrackIndexOfID(mTrackId);
            final String f = String.format(mContext.getString(R.string.progress_dialog_loading), (index + 1));

            mProgressDialog.setTitle(f);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mLoadingKeepGoing = false;
                }
            });
            // Extensions containing "wav" or "WAV" get an indeterminate bar; the others show
            // fractional progress.
            mHandler1.post(new Runnable() {
                @Override
                public void run() {
                    if (mExtension.contains("wav") || mExtension.contains("WAV")) {
                        mProgressDialog.setIndeterminate(true);
                    } else {
                        mProgressDialog.setIndeterminate(false);
                    }
                }
            });

            // The dialog is only shown for background loads; if showing fails, the title text
            // appears as a toast instead.
            if (sync == false) {
                mProgressHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            mProgressDialog.show();
                        } catch (Exception e) {
                            ActivityMain.This.showToast(f);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

        // With sync true, loadFileProcess finishes before this returns, and openFile can set the
        // label right away.
        if (sync) {

            loadFileProcess(timeOffset);

        } else {
            Thread thread = new Thread() {
                public void run() {

                    loadFileProcess(timeOffset);
                }
            };
            thread.start();
        }
    }

    /**
     * Full open sequence: it stops the play state, drops the old sound, builds new main-looper
     * handlers, resets the GUI state and loads the file. Sync or async follows the flag, and the
     * time offset is registered with ActivityMain in both cases.
     */
    public void openFile(String path, int timeOffset, boolean sync) {

        setPlayingState(PlayState.STOPPED);
        mFilename = path;
        mSoundFile = null;
        mHandler = new Handler(Looper.getMainLooper());
        mFinishHandler = new Handler(Looper.getMainLooper());
        loadGui();
        mWaveformView.setScrollOffset(0);
        // Refreshes the start and end text boxes after 100 ms.
        mHandler.postDelayed(mTimerRunnable, 100);
        loadFromFile(timeOffset, sync);
        // Only a sync load has a sound here; an async load has just set it to null, and
        // finishOpeningSoundFile sets the label later.
        if (mSoundFile != null) {

            mLabel.setText(ActivityMain.This.getString(R.string.track) + String.valueOf(mTrackId + 1) + ": " + mSoundFile.getFileName());
        }
        ActivityMain.setTrackTimeOffset(mTrackId, timeOffset);
    }

    /**
     * Shared by loading and by onShare's mixer. It reads mProgressDialog at call time, so it
     * reports to whichever dialog was created last.
     */
    final CheapSoundFile.ProgressListener listener =
            new CheapSoundFile.ProgressListener() {
                public boolean reportProgress(double fractionComplete) {

                    mHandler.post(new Runnable() {
                        public void run() {
                            mLabel.setText(ActivityMain.This.getString(R.string.track) + String.valueOf(mTrackId + 1));
                        }
                    });
                    long now = System.currentTimeMillis();
                    // Limits bar updates to one per 100 ms; reports arriving closer together only
                    // reset the label.
                    if (now - mLoadingLastUpdateTime > 100) {
                        mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionComplete));

                        mLoadingLastUpdateTime = now;
                    }

                    // At completion the bar switches to indeterminate for whatever work remains
                    // after the reported fraction.
                    if (fractionComplete == 1.0) {

                        mHandler1.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.setIndeterminate(true);
                            }
                        });
                    }
                    return mLoadingKeepGoing;
                }

                // Sets the bar to start as a share of end: max 100, start 2.5 and end 10 give 25.
                // It returns false whatever the progress.
                public boolean reportProgress(int recordingTime, float start, float end) {
                    int max = mProgressDialog.getMax();
                    int progress = (int) (start * max / end);
                    mProgressDialog.setProgress(progress);
                    return false;
                }
            };

    public void onSilence() {
        ActivityMain.This.silenceAudio(mTrackId);

    }

    /**
     * Selects this track, then posts the launch of the recorder activity with request code 3 on
     * the main thread.
     */
    public void onRecord() {
        try {
            setSelectedThis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClassName("com.dortalix.audiostudio", "com.dortalix.audiostudio.ActivitySoundRecorder");
                    mActivity.startActivityForResult(intent, 3);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Only acts while selected. A mutated copy of the selected-border drawable gets a colour
     * matrix that builds every output channel at 0.7 times the source blue and alpha at 0.6, and
     * becomes the background. The color argument is not read, and failures are ignored.
     */
    public void updateSelectedColor(int color) {
        if (isSelected()) {
            try {
                Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.track_border_selected);
                if (drawable != null) {
                    // mutate gives this view its own drawable state, so the filter does not change
                    // other users of the same resource.
                    Drawable d = drawable.mutate();
                    if (d != null) {
                        d = DrawableCompat.wrap(d);
                    }
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    float r = 0.7f;
                    float g = 0.7f;
                    float b = 0.7f;
                    // every colour channel is taken from the blue channel of the border
                    float[] mat = new float[]{
                            0, 0, r, 0, 0,
                            0, 0, g, 0, 0,
                            0, 0, b, 0, 0,
                            0, 0, 0, 0.6f, 0
                    };
                    matrix.set(mat);
                    d.setColorFilter(new ColorMatrixColorFilter(matrix));

                    this.setBackground(d);
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Only while playing: converts ActivityMain's playback position in milliseconds to pixels and
     * makes it the selection start.
     */
    public void onMarkStart() {

        if (mPlayState == PlayState.PLAYING) {

            int pos = (int) ActivityMain.getPlaybackPosition();
            final int startPos = mWaveformView.millisecsToPixels(pos);
            setStartPosition(startPos);
        }
    }

    /**
     * Only while playing: sets the selection end at the current playback point in pixels and
     * pauses. Unlike onMarkStart, it writes mEndPos directly without calling setEndPosition.
     */
    public void onMarkEnd() {

        if (mPlayState == PlayState.PLAYING) {

            int pos = (int) ActivityMain.getPlaybackPosition();
            mEndPos = mWaveformView.millisecsToPixels(pos);
            handlePause();
        }
    }

    /**
     * Runs on the main thread and updates the activity's start and end text boxes. The boxes are
     * found on first use, and they are only written when the displayed position differs from the
     * cached one. The boxes are kept non-focusable, so they cannot be edited by hand.
     */
    private Runnable mTimerRunnable = new Runnable() {
        public void run() {
            if (mStartText == null)
                mStartText = (EditText) ActivityMain.This.findViewById(R.id.starttext);
            if (mEndText == null)
                mEndText = (EditText) ActivityMain.This.findViewById(R.id.endtext);

            mStartText.setFocusable(false);
            mEndText.setFocusable(false);
            if (mDisplayedStartPos != mLastDisplayedStartPos) {
                mStartText.setText(formatTime(mDisplayedStartPos));
                mLastDisplayedStartPos = mDisplayedStartPos;
            }

            if (mDisplayedEndPos != mLastDisplayedEndPos) {
                mEndText.setText(formatTime(mDisplayedEndPos));
                mLastDisplayedEndPos = mDisplayedEndPos;
            }

            // An empty box, such as from formatTime before initialization, falls back to "0.00".
            if (mStartText.getText().length() == 0) {
                mStartText.setText("0.00");
            }
            if (mEndText.getText().length() == 0) {

                mEndText.setText("0.00");
            }
        }
    };

    @Override
    public void markerDraw() {

    }

    @Override
    public void markerEnter(ViewMarker marker) {

    }

    @Override
    public void markerFocus(ViewMarker marker) {

    }

    @Override
    public void markerKeyUp() {

    }

    /**
     * Moves a marker left by velocity pixels. When the end marker sits on the start, both move
     * together, so the end cannot pass the start.
     */
    @Override
    public void markerLeft(ViewMarker marker, int velocity) {

        if (marker == mStartMarker) {
            setStartPosition(trap(mStartPos - velocity));
        }
        if (marker == mEndMarker) {
            if (mEndPos == mStartPos) {
                // both markers move together
                setStartPosition(trap(mStartPos - velocity));
                mEndPos = mStartPos;
            } else {
                mEndPos = trap(mEndPos - velocity);
            }
        }
    }

    /**
     * Moves a marker right by velocity pixels, clamped to the waveform length mMaxPos.
     */
    @Override
    public void markerRight(ViewMarker marker, int velocity) {

        if (marker == mStartMarker) {
            mStartPos += velocity;
            if (mStartPos > mMaxPos) {
                setStartPosition(mMaxPos);
            }
            if (mEndPos > mMaxPos) {
                mEndPos = mMaxPos;
            }
        }
        if (marker == mEndMarker) {
            mEndPos += velocity;
            if (mEndPos > mMaxPos) {
                mEndPos = mMaxPos;
            }
        }
    }

    @Override
    public void markerTouchEnd(ViewMarker marker) {

        mTouchDragging = false;
    }

    /**
     * Drags relative to the positions saved by markerTouchStart, which must come first. With
     * initial end 400, touch start 100 and x = 160, the delta is 60 and the end becomes 460, cut
     * to maxPos if that is 450. The start is clamped to 0..end and the end to start..maxPos.
     * maxPos includes the zoom time offset.
     */
    @Override
    public void markerTouchMove(ViewMarker marker, float x) {

        float delta = x - mTouchStart;
        int maxPos = mWaveformView.getMaxPos() + mWaveformView.getZoomTimeOffset();
        if (marker == mStartMarker) {
            mStartPos = trap((int) (mTouchInitialStartPos + delta));
            if (mStartPos > mEndPos) {
                mStartPos = mEndPos;
            }
            if (mStartPos < 0) {
                mStartPos = 0;
            }
            setStartPosition(mStartPos);
        } else {
            mEndPos = trap((int) (mTouchInitialEndPos + delta));
            if (mEndPos < mStartPos) {
                mEndPos = mStartPos;
            }
            if (mEndPos > maxPos) {
                mEndPos = maxPos;
            }
            if (mEndPos < 0) {
                mEndPos = 0;
            }
            setEndPosition(mEndPos);
        }
    }

    /**
     * Saves the touch x and both positions so that later moves work from fixed origins and do not
     * add up rounding.
     */
    @Override
    public void markerTouchStart(ViewMarker marker, float x) {

        mTouchDragging = true;
        mTouchStart = x;
        mTouchInitialStartPos = mStartPos;
        mTouchInitialEndPos = mEndPos;
    }

    @Override
    public void waveformDraw() {

    }

    /**
     * Ignored with no sound loaded. After zooming, the start, end, length and scroll are read back
     * from the waveform, because zoom rescales every pixel value.
     */
    @Override
    public void waveformZoomIn() {

        if (mSoundFile == null)
            return;
        mWaveformView.zoomIn();
        setStartPosition(mWaveformView.getStart());
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mScrollOffset = mWaveformView.getOffset();
    }

    @Override
    public void waveformZoomOut() {

        if (mSoundFile == null) return;
        mWaveformView.zoomOut();
        setStartPosition(mWaveformView.getStart());
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mScrollOffset = mWaveformView.getOffset();
        mScrollOffset = mWaveformView.getOffset();
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Draws the playback line, 2 px wide, from below the header to past the track bottom by the
     * slider height. The difference between the requested time and the player's current position
     * goes to setPlaybackDiff: msec 3000 against 2500 gives +500.
     */
    public void setPlaybackPos(int pos, int msec) {

        ActivityMain.setPlaybackPos(msec);
        mPlaybackPos = pos;
        mPlaybackTop = mTop + BW;
        mPlaybackBottom = mBottom + ViewSlider.Height;
        mPlaybackView.setVisibility(View.VISIBLE);
        double curPlay = ActivityMain.getPlaybackPosition();
        mPlaybackMs = msec;
        ActivityMain.setPlaybackDiff(mPlaybackMs - curPlay);
        mPlaybackView.layout(mPlaybackPos, mPlaybackTop, mPlaybackPos + 2, mPlaybackBottom);
        mPlaybackView.setPlayBackPos(mPlaybackPos);
        mPlaybackView.setTop(mPlaybackTop);
        mPlaybackView.setBottom(mPlaybackBottom);
        ActivityMain.This.updatePlayTimeText();
    }

    /**
     * Places the playback line from the player's position while playing, or from mPlaybackMs
     * otherwise, converted to group pixels minus the group scroll. With 2000 ms at 400 px and a
     * scroll of 150, the line is drawn at x = 250.
     */
    public void updatePlaybackPos() {

        int pause_pos = 0;
        double curMs;
        if (ActivityMain.isPlaying()) {

            double curPlay = ActivityMain.getPlaybackPosition();
            curMs = curPlay;

        } else {
            curMs = mPlaybackMs;
        }
        int curPlay = TrackGroup.This.milliSeconds2Pixels((int) curMs);
        pause_pos = curPlay;
        int offset = TrackGroup.This.getScrollOffset();
        pause_pos -= offset;
        mPlaybackPos = pause_pos;
        mPlaybackTop = mTop + BW;
        mPlaybackBottom = mBottom + ViewSlider.Height;
        mPlaybackView.setVisibility(View.VISIBLE);
        mPlaybackView.layout(mPlaybackPos, mPlaybackTop, mPlaybackPos + 2, mPlaybackBottom);
        mPlaybackView.setPlayBackPos(mPlaybackPos);
        mPlaybackView.setTop(mPlaybackTop);
        mPlaybackView.setBottom(mPlaybackBottom);
        ActivityMain.This.updatePlayTimeText();
    }

    public void onFadeIn() {

        ActivityMain.This.fadeInOut(mTrackId, true);
    }

    public void onFadeOut() {

        ActivityMain.This.fadeInOut(mTrackId, false);
    }

    /**
     * Selects the whole track: the start at the pixel for 0 s and the end at the current length.
     */
    public void resetPositions() {

        setStartPosition(mWaveformView.secondsToPixels(0.0));
        mMaxPos = mWaveformView.maxPos();
        setEndPosition(mMaxPos);
    }

    public void resetTrack() {

        mWaveformView.resetWaveform();
        mFilename = null;
    }

    public void onLibraryOpen() {

        setSelectedThis();
        if (!ActivityMain.This.checkAudioPermissions()) {
            Toast.makeText(mContext, "No Read Permission!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ActivityMain.getInstance() != null) {
            ActivityMain.getInstance().checkAllPermissions(true);
        }
        Intent intent = new Intent();
        intent.setClassName("com.dortalix.audiostudio", "com.dortalix.audiostudio.ActivityLibrary");
        mActivity.startActivity(intent);
    }

    public void onFileOpen() {

        setSelectedThis();
        if (!ActivityMain.This.checkAudioPermissions()) {
            Toast.makeText(mContext, "No Read Permission!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ActivityMain.getInstance() != null) {
            ActivityMain.getInstance().checkAllPermissions(true);
        }
        Intent intent = new Intent();
        intent.setClassName("com.dortalix.audiostudio", "com.dortalix.audiostudio.DialogFile");
        intent.putExtra("START_PATH", mStrExtStoragePath);
        mActivity.startActivity(intent);
    }

    /**
     * Reopens the previous version when the path ends in "0.wav": "Track10.wav" becomes
     * "Track1.wav". It loads asynchronously with the current millisecond offset, and only if that
     * file exists.
     */
    public void undo() {

        if (mSoundFile != null) {
            String fileName = mSoundFile.getAbsolutePath();
            if (fileName.endsWith("0.wav")) {
                fileName = fileName.replace("0.wav", ".wav");
                File file = new File(fileName);
                if (file.exists()) {
                    openFile(fileName, mTimeMsOffset, false);
                }
            }
        }
    }

    public CheapSoundFile getOriginalSoundFile() {
        return mOriginalSoundFile;
    }

    public CheapSoundFile getSoundFile() {
        return mSoundFile;
    }

    public String getSoundPath() {
        if (mSoundFile != null) {
            return mSoundFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Reads the start from the waveform and caches it in mStartPos.
     */
    public int getStartPos() {
        mStartPos = mWaveformView.getStart();
        return mStartPos;
    }

    /**
     * Refreshes mEndPos from the waveform, which onPlay relies on, and returns it less the zoom
     * time offset.
     */
    public int getEndPos() {
        mEndPos = mWaveformView.getEnd();
        return mEndPos - mWaveformView.getZoomTimeOffset();
    }

    /**
     * Length less the zoom time offset, the same frame of reference as getEndPos.
     */
    public int getMaxPos() {
        return mWaveformView.getMax() - mWaveformView.getZoomTimeOffset();
    }

    public int getMaxTime() {
        return mWaveformView.getMaxTime();
    }

    public int getHiddenHeight() {
        return BW;
    }

    public int getZoomLevel() {
        return mWaveformView.getZoomLevel();
    }

    public int getZoomScrollOffset() {
        return mWaveformView.getZoomScrollOffset();
    }

    public void setStartPosition(int pos) {
        mStartPos = pos;
        mWaveformView.setStart(pos);
        ActivityMain.This.setStartPos(pos);
    }

    public void setEndPosition(int pos) {
        mEndPos = pos;
        mWaveformView.setEnd(pos);
        ActivityMain.This.setEndPos(pos);
    }

    public void setPlayingState(PlayState state) {
        mPlayState = state;
    }

    public boolean isMediaPlayerStarted() {
        return ActivityMain.isTrackPlaying(mTrackId);
    }

    public boolean isPlaying() {
        mIsPlayBackActive = ActivityMain.isTrackPlaying(mTrackId);
        return mIsPlayBackActive;
    }

    public void onCut() {

        ActivityMain.This.cutAudio(mTrackId);
    }

    public void onCrop() {

        ActivityMain.This.saveTempAudio(mTrackId);
    }

    /**
     * Toggles playback. While playing, it pauses instead. While paused, it resumes through
     * ActivityMain without resetting scroll or timer. Otherwise it starts fresh: it resets the
     * pause point and scroll and sets up a timer offset. allTracksPlaying chooses between starting
     * this track alone and only enabling the group controls.
     */
    public void onPlay(int startPosition, boolean allTracksPlaying) {

        if (mPlayState == PlayState.PLAYING && ActivityMain.isPlaying()) {
            handlePause();
            return;
        }
        Log.w("Playing Track", "isPlaying");
        // Called for its side effect of refreshing mEndPos before the end time is computed.
        getEndPos();
        int timePixelOffset = mWaveformView.getTimePixelOffset();
        // A negative pixel offset means the track begins left of zero, so play starts at its
        // magnitude and the requested start is ignored.
        int startPos = timePixelOffset < 0 ? -timePixelOffset : startPosition;
        mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPos);
        mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
        if (mPlayState == PlayState.PAUSED) {
            if (!allTracksPlaying) {
                ActivityMain.onPlayPauseStop(mTrackId, 1);
            } else {
                ActivityMain.This.enableDisableButtons(true);
            }
            setPlayingState(PlayState.PLAYING);
            return;
        }
        if (!allTracksPlaying) {
            ActivityMain.onPlayPauseStop(mTrackId, 1);
        } else {
            ActivityMain.This.enableDisableButtons(true);
        }
        setPlayingState(PlayState.PLAYING);
        int msOffset = 0;
        mPausePosition = 0;
        mPausePixelPos = secondsToPixels(mPausePosition / 1000.0);
        mAllTracksPlaying = allTracksPlaying;
        setScrollOffset(0);
        mScrollOffset = 0;
        updateScrollOffset();
        // A negative waveform millisecond offset is turned into a positive delay for the timer
        // alignment.
        int waveMsOffset = mWaveformView.getmMsOffset();
        if (waveMsOffset < 0) {
            msOffset = -waveMsOffset;
        }
        mPlayTimer = new Timer();
        mPlayTimerOffset = 10;
        mPlayTimeMs = System.currentTimeMillis();
        // Example for group play: at a clock time ending in 3 ms with a waveform offset of -250
        // ms, the offset is 10 - 3 + 250 = 257; mPausePosition was just set to 0, so it subtracts
        // nothing.
        if (mAllTracksPlaying) {
            // align the timer to the next 10 ms tick
            mPlayTimerOffset = (int) (10 - mPlayTimeMs % 10 + msOffset) - mPausePosition;
        }
        mIsPlayBackActive = true;
    }

    /**
     * Play/stop toggle for this track alone, ignored without a sound. When idle, it places the
     * line bounds, starts play from the selection start and tells ActivityMain with code 1. When
     * playing, it pauses and puts the group's playback cursor back where it was, so the pause does
     * not move it.
     */
    public void onPlayStopTrack() {

        if (mSoundFile == null) {
            return;
        }
        if (ActivityMain.isTrackPlaying(mTrackId) == false) {
            mPlaybackTop = getTop() + BW;
            mPlaybackBottom = getBottom();
            onPlay(mStartPos, false);
            mAllTracksPlaying = false;
            ActivityMain.This.enableDisableButtons(true);
            ActivityMain.onPlayPauseStop(mTrackId, 1);
        } else {
            mPausePlaybackPos = ViewTrackGroup.This.getPlaybackPos();
            setPlayingState(PlayState.PAUSED);
            handlePause();
            ViewTrackGroup.This.setPlaybackPos(mPausePlaybackPos, mPausePlaybackPos);
            ActivityMain.This.enableDisableButtons(false);
        }
    }

    /**
     * Removes the track from the group, redraws all tracks and passes a null path for this id to
     * ActivityMain.openTrack.
     */
    public void onDelete() {
        TrackGroup.This.removeTrack(mTrackId);
        TrackGroup.This.invalidateAll();
        ActivityMain.openTrack(mTrackId, null);

    }

    /**
     * Steps back 5000 ms when at least that far in and playing; otherwise it stops the group and
     * restarts it from 0.
     */
    public void onRewind() {

        if (ActivityMain.getPlaybackPosition() >= 5000 && ActivityMain.isPlaying()) {
            ActivityMain.setPlaybackDiff(-5000);
        } else {
            TrackGroup.This.onMediaStop();
            TrackGroup.This.onPlay(0, -1);
        }
        updateScrollOffset();
    }

    /**
     * Steps forward 5000 ms.
     */
    public void onForward() {

        ActivityMain.setPlaybackDiff(5000);
        updateScrollOffset();
    }

    public void setPlaybackActive(boolean active) {
        mIsPlayBackActive = active;
    }

    /**
     * Publishes the scroll offset to TrackGroup under this track's id and to the waveform.
     */
    public void updateScrollOffset() {

        TrackGroup.This.setScrollOffset(mTrackId, mScrollOffset);
        mWaveformView.setScrollOffset(mScrollOffset);
    }

    /**
     * Clamps a negative offset to 0, applies it to the waveform and moves the playback line to
     * match. Unlike updateScrollOffset, it does not tell TrackGroup.
     */
    public void setScrollOffset(int offset) {
        mScrollOffset = offset;

        if (mScrollOffset < 0) {
            mScrollOffset = 0;
        }
        mWaveformView.setScrollOffset(mScrollOffset);

        updatePlaybackPos();
    }

    /**
     * Begins a waveform touch. A track without audio forwards the touch to the first track in the
     * group map that has audio, passing isTrackSelected true so that the target does not reselect
     * itself. A track with audio turns the touch into a time for seeking, or saves the start of a
     * time-move drag.
     */
    @Override
    public void waveformTouchStart(float x, boolean isTrackSelected) {

        mTouchDragging = true;
        mTouchStart = x;
        mFlingVelocity = 0;
        mWaveformTouchStartMsec = System.currentTimeMillis();

        TrackGroup group = mTrackGroup;
        if (getSoundFile() == null) {
            // forward the touch to the first track that has audio
            Map<Integer, ViewTrack> tracks = group.getAudioTrackMap();
            Iterator it = tracks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                int id = (int) pair.getKey();
                ViewTrack track = tracks.get(id);
                if (track.getSoundFile() != null) {
                    track.waveformTouchStart(mTouchStart, true);
                    break;
                }
            }
        } else {
            // Time under the finger: scroll 200 plus touch 100 plus time offset 0 is pixel 300; at
            // 100 px per second that is 3000 ms, minus the track's millisecond offset.
            double position = mScrollOffset + mTouchStart + mTimeOffset;
            double msec = pixelsToSeconds((int) (position)) * 1000;
            msec -= mTimeMsOffset;

            // Seeking needs the scroll tool and a track already selected at least twice, so a
            // first tap on an unselected track does not move playback.
            if (mSelectedTool == EditTool.SCROLL_TOOL && mSelectedCount >= 2) {
                mPlaybackMs = msec;
                ActivityMain.setPlaybackPos(msec);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewTrackGroup.This.setPlaybackPos((int) mTouchStart, (int) mPlaybackMs);
                    }
                });
                group.setPlayerPos((int) msec, this);
                mPausePixelPos = (int) mTouchStart;
                mTouchInitialOffset = mScrollOffset;
            } else if (mSelectedTool == EditTool.TIME_MOVE_TOOL) {
                mTouchInitialMoveOffset = mTimeOffset;
                mTouchTimeOffsetStart = mTouchStart;
            }
            // Selection is skipped when a forwarding track already chose this one.
            if (!isTrackSelected) {
                setSelectedThis();
            }
        }
    }

    /**
     * Adds the waveform's millisecond offset to the group time to get this track's own time, then
     * seeks the player. Any running play timer is cancelled.
     */
    public void setPlayerPos(int msec) {

        msec += mWaveformView.getmMsOffset();
        ActivityMain.seek2Position(mTrackId, msec, false);
        if (msec < 0 || msec > ActivityMain.getDuration(mTrackId)) {
            try {
                if (mPlayTimer != null) {
                    mPlayTimer.cancel();
                    mPlayTimer = null;
                }
            } catch (Exception e) {
            }
        } else {
            try {
                if (mPlayTimer != null) {
                    mPlayTimer.cancel();
                    mPlayTimer = null;
                }
            } catch (Exception e) {

            }
        }
    }

    public void setSelectedThis() {
        TrackGroup.This.setSelectedTrack(mTrackId);
    }

    /**
     * Deselecting hides the cursor, resets the selection counter and restores the border selector.
     * Selecting shows the cursor, counts the call and applies the selected-border filter.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (!selected) {
            mCursorView.setVisibility(View.INVISIBLE);
            mVolumeLabel.setTextColor(Color.WHITE);
            mSelectedCount = 0;
            setBackgroundResource(R.drawable.track_border_selector);
        } else {
            mCursorView.setVisibility(View.VISIBLE);
            mVolumeLabel.setTextColor(Color.WHITE);
            mSelectedCount++;
            if (ActivityMain.getInstance() != null) {
                updateSelectedColor(ActivityMain.getInstance().getThemeColor());
            }
        }
        mLabel.setTextColor(Color.WHITE);
        invalidate();
    }

    /**
     * Continues a touch on a loaded track. The time-move tool slides the track's time offset and
     * updates ActivityMain and the picker. Other tools scroll the waveform within 0..mMaxPos.
     * Either path ends by marking the track selected.
     */
    @Override
    public void waveformTouchMove(float x) {

        if (mSoundFile == null) {
            return;
        }
        if (mTrackGroup.getSelectedTool() == EditTool.TIME_MOVE_TOOL) {

            if (mTouchTimeOffsetStart != -1) {
                // The drag is inverted: starting at offset 0 from x = 300 and moving to x = 350
                // gives 0 + (300 - 350) = -50 px.
                mTimeOffset = trap((int) (mTouchInitialMoveOffset + (mTouchTimeOffsetStart - x)));
            }

            mWaveformView.setTimeOffset(mTimeOffset);

            int timeDiff = (int) (pixelsToSeconds((int) mTimeOffset) * 1000);
            mTimeMsOffset = timeDiff;
            ActivityMain.setTrackTimeOffset(mTrackId, mTimeMsOffset);
            mOffsetPicker.setOffsetValue(mTimeMsOffset);
        } else {
            mScrollOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
            // When the whole waveform fits in the view there is nothing to scroll, so nothing is
            // published and setSelected is skipped.
            if (mMaxPos < getWidth()) return;

            if (mScrollOffset < 0) {
                mScrollOffset = 0;
            }
            if (mScrollOffset > mMaxPos) {
                mScrollOffset = mMaxPos;
            }
            updateScrollOffset();
        }
        setSelected(true);
    }

    @Override
    public void waveformFling(float x) {

        mTouchDragging = false;
        mFlingVelocity = (int) (-x);
    }

    /**
     * Ends a drag and clears the time-move start to -1, so the next move does not continue from
     * the old origin.
     */
    @Override
    public void waveformTouchEnd() {

        mTouchDragging = false;
        final long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
        if (elapsedMsec < 300) {
            if (mPlayState == PlayState.PLAYING) {
                mWaveformView.pixelsToMillisecs((int) (mTouchStart + mScrollOffset));
            }
        }

        if (mSelectedTool == EditTool.TIME_MOVE_TOOL)
            mTouchTimeOffsetStart = -1;
    }

    public void setZoomLevel(int level) {
        if (mWaveformView == null) return;
        mWaveformView.setZoomLevel(level);
    }

    /**
     * Stores the track id and relabels the track with its 1-based number.
     */
    @Override
    public void setId(int id) {

        mTrackId = id;
        mLabel.setText(ActivityMain.This.getString(R.string.track) + String.valueOf(mTrackId + 1));
    }

    /**
     * Sets the gain everywhere it is held: the label, the sound file if loaded, and ActivityMain
     * for both channels. update pushes the value back to the slider: 1.5 gives progress 75.
     */
    public void setVolume(float v, boolean update) {

        mVolume = v;
        mVolumeLabel.setText(mContext.getString(R.string.volume) + Float.toString(v));
        if (update) {

            // Setting progress fires onProgressChanged, which maps 75 back to 1.5 and calls this
            // method again with update false, so the two calls stop there.
            mVolumeSlider.setProgress((int) (mVolume * 50));
        }
        if (mSoundFile != null) {

            mSoundFile.setVolume(mVolume);
        }
        ActivityMain.setVolume(mTrackId, mVolume, mVolume);
    }

    public float getVolume() {
        return mVolume;
    }

    /**
     * Gain on the slider's scale: 1.0 gives 50.
     */
    public int getIntVolume() {
        return (int) (mVolume * 50);
    }

    public int getTrackId() {
        return mTrackId;
    }

    /**
     * Reports the hide/show toggle rather than the view's actual visibility.
     */
    @Override
    public boolean isShown() {
        return mIsShown;
    }

    /**
     * Toggles the collapsed state, swaps the arrow icon and asks the group to update track
     * visibility.
     */
    public void onHideShow() {

        mIsShown = !mIsShown;
        if (mIsShown) {
            mBtnHideShow.setImageResource(R.drawable.img_up);
        } else {
            mBtnHideShow.setImageResource(R.drawable.img_down);
        }
        // Moving the slider down one step and back fires the change listener, so the volume is
        // applied again from the slider.
        mVolumeSlider.setProgress(mVolumeSlider.getProgress()-1);
        mVolumeSlider.setProgress(mVolumeSlider.getProgress()+1);
        TrackGroup.This.updateTracksVisibility();
    }

    /**
     * Places the children by hand, and only when the bounds changed. Buttons run right to left,
     * each BW wide: at width 1080 and BW 105, delete spans 975 to 1080, hide/show 870 to 975 and
     * clear 765 to 870. The waveform and markers only get the body area while the track is shown.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (!changed) return;

        mTop = 0;
        mBottom = mHeight;
        mLeft = 0;
        mRight = r - l;
        mWidth = r - l;

        BW = (int) (35 * Density);

        if (mIsShown) {

            mWaveformView.layout(0, mPickerH, mWidth, mBottom);
            if (b - t < 0) {
                // The usual branch puts the slider from 5.5 to 3 buttons from the right edge, from
                // 503 to 765 in the example above.
                mVolumeSlider.layout(mRight - 4 * BW, mTop + 5, mRight - 1 * BW, mTop + 2 * BW / 3);
            } else {
                mVolumeSlider.layout(mRight - (BW * 11 / 2), mTop + 5, mRight - (3 * BW), mTop + 2 * BW / 3);
            }
            mVolumeLabel.setGravity(Gravity.CENTER);
            mVolumeLabel.layout(mRight - (BW * 5), mTop + (BW * 4 / 7), mRight - (BW * 3), mTop + mPickerH);
            if (mWaveformView.hasSoundFile() && mSoundFile != null) {
                mStartMarker.setVisibility(View.VISIBLE);
                mEndMarker.setVisibility(View.VISIBLE);
            }

        } else {
            mStartMarker.setVisibility(INVISIBLE);
            mEndMarker.setVisibility(INVISIBLE);
        }
        mBtnRemove.layout(mRight - BW, mTop, mRight, mTop + BW);
        mBtnHideShow.layout(mRight - 2 * BW, mTop, mRight - BW, mTop + BW);
        mBtnClear.layout(mRight - 3 * BW, mTop, mRight - 2 * BW, mTop + BW);

        mLabel.layout(mLeft, mBottom - BW / 2, mRight - BW / 2, mBottom);
        mWaveformView.setMeasuredHeight(mBottom - mTop - mPickerH);
        mWaveformView.setMeasuredWidth(r - l);
        mBottomLine.layout(l, mBottom - 1, r, mBottom);
        mHeaderView.layout(0, mTop, mWidth, mTop + mPickerH);
        mOffsetPicker.layout(0, mTop, 5 * mPickerH, mTop + mPickerH);
        mPlaybackView.layout(mPlaybackPos, mPlaybackTop, mPlaybackPos + 2, mPlaybackBottom);
        mInitMarker = true;
    }

    /**
     * Records the touch point for the cursor icon and selects this track. Returning false lets
     * children such as the waveform, markers and buttons still receive the event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        mX = ev.getX();
        mY = ev.getY();
        setSelectedThis();
        return false;
    }

    /**
     * Redraw pass for one track. It lays out the markers in zoomed coordinates, schedules the
     * text-box update when the displayed positions change, places the tool cursor at the last
     * touch, pages the scroll during playback, hands the selection and offset to the waveform, and
     * settles marker visibility.
     */
    public synchronized void updateDisplay() {

        int zoomTimeOffset = mWaveformView.getZoomTimeOffset();
        int zoomScrollOffset = mWaveformView.getZoomScrollOffset();
        // Screen x of the markers: start 500 with zoom scroll 200 and zoom time offset 100 gives x
        // = 200.
        int startX = mStartPos - zoomScrollOffset - zoomTimeOffset;
        int endX = mEndPos - zoomScrollOffset - zoomTimeOffset;
        if (mSoundFile != null) {
            if (startX < 0 && zoomTimeOffset > 0) {
                startX = -zoomScrollOffset;
            }
            if (endX < 0) {
                endX = 0;
            }
            MarkWidth = (int) (Density * 30);
            int halfMark = MarkWidth / 2;
            mStartMarker.layout(startX, mTop + BW + MarkWidth, startX + MarkWidth, mTop + BW + MarkWidth * 2);
            mStartMarker.setVisibility(View.VISIBLE);
            mEndMarker.layout(endX - halfMark, mBottom - BW, endX + halfMark, mBottom);
            mEndMarker.setVisibility(View.VISIBLE);
            mEndMarker.setVisibility(View.GONE);
            mWaveformView.layout(0, mPickerH, mWidth, mBottom);
        } else {
            mStartMarker.setVisibility(View.INVISIBLE);
            mEndMarker.setVisibility(View.INVISIBLE);
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // Displayed positions exclude the zoom time offset and never go below 0.
        mDisplayedStartPos = mStartPos - mWaveformView.getZoomTimeOffset();
        mDisplayedEndPos = mEndPos - mWaveformView.getZoomTimeOffset();
        if (mDisplayedStartPos < 0) {
            mDisplayedStartPos = 0;
        }
        if (mDisplayedEndPos < 0) {
            mDisplayedEndPos = 0;
        }
        // Posting only on change keeps the text boxes from being rewritten on every redraw.
        if (mDisplayedStartPos != mLastDisplayedStartPos || mDisplayedEndPos != mLastDisplayedEndPos) {
            mHandler.post(mTimerRunnable);
        }
        mStartMarker.invalidate();
        mEndMarker.invalidate();

        if (mSelectedTool == EditTool.SCROLL_TOOL) {
            mCursorView.setImageResource(R.drawable.img_menu_cursor);
        } else {
            mCursorView.setImageResource(R.drawable.img_menu_move);
        }
        int cursorX = (int) mX;
        int cursorY = (int) mY;
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        float cursorSize = Density * 32;
        mCursorView.layout(cursorX, cursorY, (int) (cursorX + cursorSize), (int) (cursorY + cursorSize));
        if (mTrackId == TrackGroup.This.getSelectedTrack()) {
            mCursorView.setVisibility(View.VISIBLE);
        } else {
            mCursorView.setVisibility(View.INVISIBLE);
        }

        // While playing, the line position is the playback pixel minus the scroll. Once it reaches
        // the view width, the scroll jumps a full page: width 1000 and play at 1200 px with scroll
        // 0 move the scroll to 1000 and add 1000 to mOffsetDiff.
        if (ActivityMain.isPlaying()) {
            double playbackPosition = ActivityMain.getPlaybackPosition();
            int playPixels = mWaveformView.millisecsToPixels((int) playbackPosition);
            if (ActivityMain.isTrackPlaying(mTrackId)) {
                mPausePosition = 0;
                mPausePixelPos = 0;
            }
            mPlayBackPos = playPixels - mScrollOffset + mPausePixelPos;
            // page forward when the playback cursor leaves the view
            if (mPlayBackPos >= mWidth) {
                mScrollOffset += mWidth;
                mOffsetDiff += mWidth;
            }
            // The scroll is published only when the group reports no pending scroll checks or this
            // track is not the one playing.
            if (ViewTrackGroup.This.getScrollCheckCount() == 0 || !ActivityMain.isTrackPlaying(mTrackId)) {
                updateScrollOffset();
            }
        } else if (mSelectedTool != EditTool.SCROLL_TOOL) {
            // After playback, the pages added during play are undone, clamped at 0.
            if (mOffsetDiff > 0) {
                mScrollOffset -= mOffsetDiff;
                mOffsetDiff = 0;
                if (mScrollOffset < 0) {
                    mScrollOffset = 0;
                }
                updateScrollOffset();
            }
        }

        // The waveform draws the selection and offset from these values on its next invalidate.
        mWaveformView.setParameters(mStartPos, mEndPos, mTimeOffset);
        mWaveformView.invalidate();

        mStartMarker.setContentDescription(mContext.getResources().getText(R.string.start_marker) + " "
                + formatTime(mStartPos));
        mEndMarker.setContentDescription(mContext.getResources().getText(R.string.end_marker) + " "
                + formatTime(mEndPos));

        // Start marker x relative to the view less its inset. The off-screen branch flips
        // mStartVisible and pins x to 0.
        int startMarkerX = mStartPos - mScrollOffset - mMarkerLeftInset;
        if (mStartMarker.getWidth() + startMarkerX >= 0) {
            if (!mStartVisible) {
                mStartVisible = true;
            }
        } else {
            if (mStartVisible) {
                if (mSoundFile != null) {
                    mStartMarker.setVisibility(View.VISIBLE);
                }
                mStartVisible = false;
            }
            startMarkerX = 0;
        }

        int endMarkerX = mEndPos - mScrollOffset - mEndMarker.getWidth() + mMarkerRightInset;
        if (mEndMarker.getWidth() + endMarkerX >= 0) {
            if (!mEndVisible) {
                mEndVisible = true;
                mEndMarker.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mEndVisible) {
                if (mSoundFile != null) {
                    mEndMarker.setVisibility(View.VISIBLE);
                }
                mEndVisible = false;
            }
            endMarkerX = 0;
        }

        // The margins of 100 and 30 let a marker stay visible a little past the left edge; it is
        // hidden only when x plus its margin is negative, and otherwise shown if a sound is
        // loaded.
        startMarkerX += 100;
        endMarkerX += 30;
        if (startMarkerX < 0) {
            mStartMarker.setVisibility(View.INVISIBLE);
        } else if (mSoundFile != null) {
            mStartMarker.setVisibility(View.VISIBLE);
        }
        if (endMarkerX < 0) {
            mEndMarker.setVisibility(View.INVISIBLE);
        } else if (mSoundFile != null) {
            mEndMarker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses the player if it is running, code 2, and records the pause point from the group's
     * playback cursor in pixels and milliseconds. The group controls are disabled and the playback
     * line stays visible at the pause point.
     */
    public synchronized void handlePause() {

        if (isMediaPlayerStarted())
            ActivityMain.onPlayPauseStop(mTrackId, 2);
        mPausePixelPos = ViewTrackGroup.This.getPlaybackPos();
        // Pixel to time uses TrackGroup with a zero offset, then seconds times 1000 gives
        // milliseconds.
        mPausePosition = (int) (TrackGroup.This.pixelsToSeconds(0, mPausePixelPos) * 1000);
        setPlayingState(PlayState.PAUSED);
        ActivityMain.This.enableDisableButtons(false);
        mPlaybackView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops and rewinds this track's player, code 0, and resets the group cursor and scroll to 0,
     * whichever state it was in; the running branch also resets the playback line bounds. reset
     * also hides the line and clears group play. Exceptions are swallowed, and the state becomes
     * STOPPED only if nothing threw.
     */
    public synchronized void handleStop(boolean reset) {

        try {
            if (ActivityMain.isTrackPlaying(mTrackId)) {
                ActivityMain.onPlayPauseStop(mTrackId, 0);
                ActivityMain.seek2Position(mTrackId, 0.0, false);
                ViewTrackGroup.This.setPlaybackPos(0, 0);
                setScrollOffset(0);
                mPlaybackTop = BW + mTop;
                mPlaybackBottom = getBottom();
            } else {
                ViewTrackGroup.This.setPlaybackPos(0, 0);
                setScrollOffset(0);
                ActivityMain.onPlayPauseStop(mTrackId, 0);
                ActivityMain.seek2Position(mTrackId, 0.0, false);
            }
            if (mPlayTimer != null) {
                mPlayTimer.cancel();
                mPlayTimer = null;
            }
            if (reset) {
                ViewTrackGroup.This.setPlaybackPos(0, 0);
                setScrollOffset(0);
                updateScrollOffset();
                mPlaybackView.setVisibility(View.GONE);
                mAllTracksPlaying = false;
            }
            setPlayingState(PlayState.STOPPED);
        } catch (Exception e) {
        }
    }

    /**
     * Empties the track: resets the waveform, hides the markers, passes a null path for this id to
     * ActivityMain.openTrack, clears the sound and selection, and restores the plain label on the
     * main thread.
     */
    public void onClear() {

        mWaveformView.resetWaveform();
        mStartMarker.setVisibility(View.GONE);
        mEndMarker.setVisibility(View.GONE);

        ActivityMain.openTrack(mTrackId, null);
        mSoundFile = null;
        mEndPos = 0;
        mStartPos = 0;
        mHandler.post(new Runnable() {
            public void run() {
                mLabel.setText(ActivityMain.This.getString(R.string.track) + String.valueOf(mTrackId + 1));
            }
        });
    }

    public void setSelectedTool(EditTool tool) {
        mSelectedTool = tool;
    }

    /**
     * Saves the current sound next to itself as MP3 on a worker thread, then hands the path to the
     * share action. A progress dialog tracks the save; if it cannot be shown, a toast appears
     * instead.
     */
    public void onShare() {
        if (mSoundFile == null) return;
        AudioMixer mixer = new AudioMixer();
        // The output path swaps ".wav" for ".mp3": ".../Track1.wav" becomes ".../Track1.mp3".
        final String outPath = mSoundFile.getAbsolutePath().replace(".wav", ".mp3");

        mProgressDialog = new ProgressDialog(ActivityMain.This);
        // horizontal progress bar
        mProgressDialog.setProgressStyle(1);
        mProgressDialog.setTitle(R.string.progress_dialog_saving);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            ActivityMain.This.showToast(ActivityMain.This.getString(R.string.progress_dialog_saving));
        }
        // Reuses the loading listener, which reports to the mProgressDialog just created above.
        mixer.setProgressListener(listener);


        // The save runs off the main thread, and sharing starts only after saveSoundFile returns.
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {

                mixer.saveSoundFile(mSoundFile, outPath);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                ActivityMain.This.shareAudio(outPath);
            }
        });
        th.start();
    }
}
