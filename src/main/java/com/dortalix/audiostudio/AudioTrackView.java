/*
 * Implements one row of a multitrack audio editor as a custom ViewGroup that builds its own child
 * widgets and places them by hand in onLayout. The children are the waveform player, start and end
 * markers, volume bar, offset stepper, buttons, labels and playhead line. A path given to
 * loadTrack goes to prepareTrack, which shows a progress dialog and calls readSoundFile on a
 * worker thread, or directly for previews. readSoundFile decodes the SoundFile and posts
 * onFileLoaded to the main thread, which hands the file to the player and resets the selection.
 * Selection bounds, scroll position and the track offset live here and are mirrored into the
 * player, the track group and static ActivityMain calls; touch callbacks change that state and
 * updateLayout re-derives marker, icon and playhead placement from it.
 */
package com.dortalix.audiostudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

import com.dortalix.audiostudio.soundfile.SoundFile;

import java.io.File;
import java.util.Map;
import java.util.Timer;

/**
 * Custom view containing a single audio track in the audio editor.
 */

public class AudioTrackView extends ViewGroup
        implements EndMarkerView.EndMarkerListener, FocusParent.PlayerListener, ValueListener {

    /**
     * Screen density shared by every track view because it is static; initViews and initMetrics
     * overwrite it, and dp sizes such as marker widths and button margins are multiplied by it.
     */
    public static float    density               = 1.0f;
    /**
     * Static, so all tracks share one value: initViews sets it to a tenth of the smaller screen
     * side, and each onLayout overwrites it with 35 dp, which is what marker and playhead
     * placement read afterwards.
     */
    public static int      rowHeight             = 125;
    public static int defaultRowHeight;
    public static int handleSize;
    /**
     * Track offset in pixels, the on-screen counterpart of trackTimeOffset in milliseconds; it is
     * passed to the player as its time offset and added to touch positions when converting them to
     * playback time.
     */
    private        int pixelOffset;
    Handler                 auxHandler;
    private        int     scrollOffset;
    int        playheadPixel;
    /**
     * Track start offset in milliseconds, written to ActivityMain for this track id and shown in
     * the stepper panel.
     */
    private        int     trackTimeOffset;
    int     pauseTime;
    private        int     dragDelta;
    boolean seekOnStart = false;
    private        int     playStart;
    ImageButton            clearButton;
    private        int     playEnd;
    ImageButton            deleteButton;
    private        Handler uiHandler;
    ImageButton            muteButton;
    private        Handler postHandler;
    int pauseOffsetMs = 0;
    private        boolean dragging;
    int startOffset = 0;
    private        float   dragStartX;
    int timerPeriod = 0;
    /**
     * Pointer x where a time-move drag began; -1 means no drag anchor, so onTimeDrag keeps the
     * current pixelOffset instead of computing a new one.
     */
    private  float timeDragY = -1.0f;
    double playbackPosMs = 0.0;
    private        int     dragStartScroll;
    int    headerHeight;
    private        int     dragStartOffset;
    PlayheadView           playheadView;
    private        int     dragStartLeft;
    Handler                 handler;
    private        int     dragStartRight;
    Handler                 progressHandler;
    private        long    lastTouchTime;
    private        int     leftHandleWidth;
    private        int     rightHandleWidth;
    private        int     trackId = -1;
    private        int     layoutHeight;
    /**
     * Linear gain from 0.0 to 2.0 in steps of 0.1, mapped to the seek bar as volume * 50 (1.0 is
     * progress 50).
     */
    private  float volume      = 1.0f;
    private  boolean                      shown         = true;
    boolean                       laidOut       = false;
    private        Activity activity;
    private Context                 hostContext;
    private        View    backgroundView;
    private        long    lastUpdateTime;
    private        View    divider;
    private        boolean loading;
    private        SeekBar volumeSeekBar;
    private ProgressDialog   progressDialog;
    private TextView titleView;
    private SoundFile              soundFile;
    private TextView trackLabel;
    private SoundFile loadingFile;
    /**
     * Counts setSelected(true) calls since the last deselect; the scroll tool only moves the
     * playhead once this reaches 2, so the first touch of an unselected track just selects it.
     */
    private int selectCount = 0;
    private File   file;
    private ImageView trackIcon;
    private String filePath;
    private String startPath;
    private String fileName;
    private String trackPath;
    private FocusParent                player;
    private PlaybackState    playState;
    private EndMarkerView                leftHandle;
    int             leftPaddingPx;
    private EndMarkerView                rightHandle;
    int             layoutWidth;
    private StepperView controlPanel;
    int            cursorX;
    private int                          width;
    TrackGroup trackGroup;
    private  int                          maxPosition;
    Timer playTimer;
    /**
     * Start marker position in player pixels; onDrag keeps it between 0 and rightPos.
     */
    int                          leftPos;
    long    startTimeMillis;
    /**
     * End marker position in player pixels; set to the player's maximum when a file loads and
     * clamped by the drag and move handlers.
     */
    int                          rightPos;
    ToolMode toolIndex = ToolMode.SCROLL_TOOL;
    private boolean                      leftHandleVisible;
    /**
     * Last touch point recorded by onInterceptTouchEvent; updateLayout draws the tool icon there,
     * clamped to non-negative coordinates.
     */
    float touchX = 50.0f;
    private boolean                      rightHandleVisible;
    float touchY = 100.0f;
    private int                          visibleLeft;
    int  layoutPaddingPx = 0;
    private int                          visibleRight;
    int  trackY = 0;
    /**
     * Last start and end values written to the time fields; -1 forces the next refresh to write
     * both fields, because visible positions are never negative.
     */
    private  int                          cachedStart;
    int cursorTop = 0;
    private int                          cachedRight;
    int cursorBottom = 0;
    /**
     * Pixels that updateLayout added to scrollOffset while following playback page by page; when
     * playback has stopped and the tool is not the scroll tool, it is subtracted again to undo
     * those jumps.
     */
    private int                          pendingShift;
    boolean                      trackPlaying = false;
    private EditText                     startInput    = null;
    private EditText                     endInput      = null;
    private  int                          refreshCount = 0;
    /**
     * Refreshes the two shared time fields in the main activity from visibleLeft and visibleRight,
     * looking the fields up once and making them non-focusable so they act as read-only displays.
     */
    private Runnable                        updateTask      = new Runnable() {
        @Override
        public void run() {
            if (startInput == null) {
                startInput = (EditText) ActivityMain.instance.findViewById(R.id.vertical_playhead);
            }
            if (endInput == null) {
                endInput = (EditText) ActivityMain.instance.findViewById(R.id.vertical_time);
            }
            startInput.setFocusable(false);
            endInput.setFocusable(false);
            // Writes only when the value differs from the cache, so repeated posts from
            // updateLayout do not reset the text each time.
            if (visibleLeft != cachedStart) {
                startInput.setText(formatPosition(visibleLeft));
                cachedStart = visibleLeft;
            }
            if (visibleRight != cachedRight) {
                endInput.setText(formatPosition(visibleRight));
                cachedRight = visibleRight;
            }
            // formatPosition returns an empty string while the player is not ready, so empty
            // fields fall back to a zero display.
            if (startInput.getText().length() == 0) {
                startInput.setText("0.00");
            }
            if (endInput.getText().length() == 0) {
                endInput.setText("0.00");
            }
        }
    };
    /**
     * Receives decoding progress from SoundFile.create; it runs on the loading thread, so label
     * and indeterminate-mode changes are posted to main-thread handlers.
     */
    final SoundFile.ProgressCallback progressCallback = new SoundFile.ProgressCallback() {
        @Override
        public boolean onProgress(int step, float done, float total) {
            float max = progressDialog.getMax();
            // Scales done/total to the dialog range; with max 100, done 30 and total 120 the bar
            // shows 25.
            progressDialog.setProgress((int) (max * done / total));
            return false;
        }

        @Override
        public boolean onProgressFraction(double fraction) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    trackLabel.setText(ActivityMain.instance.getString(R.string.track) + String.valueOf(trackId + 1));
                }
            });
            long currentTimeMillis = System.currentTimeMillis();
            if (progressDialog != null) {
                // Throttles dialog updates to one per 100 ms, since decoders may report fractions
                // far more often than the bar can usefully redraw.
                if (currentTimeMillis - lastUpdateTime > 100) {
                    progressDialog.setProgress((int) (progressDialog.getMax() * fraction));
                    lastUpdateTime = currentTimeMillis;
                }
                // At exactly 1.0 decoding is done but finishing work remains, so the bar switches
                // to an indeterminate spinner.
                if (fraction == 1.0) {
                    progressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setIndeterminate(true);
                        }
                    });
                }
            }
            // Hands the current loading flag back to the decoder; the dialog's cancel listener
            // clears it.
            return AudioTrackView.this.loading;
        }
    };

    public AudioTrackView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    /**
     * Main-thread completion step for readSoundFile: closes the dialog, finishes reading,
     * registers the file with the player and ActivityMain, and resets scroll, drag and selection
     * state so the markers span the whole file. The offset argument is the track offset in
     * milliseconds passed through from loadTrack. Any exception here is reported to the user as a
     * toast rather than propagated.
     */
    private void onFileLoaded(int offset) {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (this.soundFile != null) {
                this.soundFile.finishReading();
                String path = this.soundFile.getPath();
                // Captures the id in a final local so the background thread opening the track uses
                // the id current at load time.
                final int id = this.trackId;
                new Thread(() -> openPlayerTrack(id, path)).start();
            }
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String label = ActivityMain.instance.getString(R.string.track) + String.valueOf(trackId + 1);
                    if (soundFile != null) {
                        label = label + ": " + soundFile.getName();
                    }
                    trackLabel.setText(label);
                    // -1 is the packed ARGB value for opaque white.
                    trackLabel.setTextColor(-1);
                }
            });

            this.player.setSoundFile(this.soundFile);
            ActivityMain.instance.onSoundFileLoaded(this.soundFile);

            this.player.setDensity(AudioTrackView.density);
            // maxPosition is the player's full width in pixels; a value of 0 leaves the markers
            // hidden below.
            this.maxPosition = this.player.getMaxPos();
            this.cachedStart = -1;
            this.cachedRight = -1;
            this.dragging = false;
            // applyTrackOffset branches on the sign of the previous pixelOffset, so it is first
            // set to the raw offset; for -500 ms the negative branch then stores the negated pixel
            // width of 500 ms.
            this.pixelOffset = offset;
            this.dragDelta = 0;
            this.scrollOffset = 0;
            this.resetPlayhead();
            this.maxPosition = this.player.getMaxPos();

            this.rightPos = this.maxPosition;
            if (maxPosition != 0) {
                if (soundFile != null) {
                    leftHandle.setVisibility(View.VISIBLE);
                    rightHandle.setVisibility(View.VISIBLE);
                }
            }

            this.applyTrackOffset(offset);
            this.scrollOffset = 0;
            this.applyScrollOffset();
            this.player.setZoomLevel(trackGroup.getZoomLevel());
        } catch (Exception exception) {
            final String localizedMessage = exception.getMessage();
            Toast.makeText(this.hostContext, localizedMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Formats a time in seconds with two decimals. */
    private String formatTime(double time) {
        // Works on the magnitude and restores the sign as a prefix, so -0.05 becomes "-0.05"
        // rather than a rounding of a negative fraction.
        boolean neg = false;
        if (time < 0) {
            neg = true;
            time = -time;
        }

        int sec = (int) time;
        // Rounds the fraction to hundredths: for 1.234 this is (0.234 * 100 + 0.5) = 23.9,
        // truncated to 23, giving "1.23".
        int ms = (int) ((time - sec) * 100 + 0.5);
        // Handles rounding up into the next second: 2.996 gives ms 100, so sec becomes 3 and ms 0,
        // and the result is "3.00".
        if (ms >= 100) {
            sec++;
            ms -= 100;
            if (ms < 10) {
                ms *= 10;
            }
        }

        String prefix = neg ? "-" : "";
        return ms < 10 ? prefix + sec + ".0" + ms : prefix + sec + "." + ms;
    }

    /**
     * Returns the suffix from the last dot, including the dot, such as ".wav"; without a dot
     * lastIndexOf gives -1, substring throws and the empty string is returned.
     */
    private String getExtension(String fileLabel) {
        int dot = fileLabel.lastIndexOf('.');
        int len = fileLabel.length();
        try {
            return fileLabel.substring(dot, len);
        } catch (Exception ignored) {
        }

        return "";
    }

    private int keepPosition(int n) {
        return n;
    }

    /**
     * Static so the loader thread in onFileLoaded calls it without holding view state beyond the
     * id and path it was given.
     */
    private static void openPlayerTrack(int trackId, String path) {
        ActivityMain.openTrack(trackId, path);
    }

    /**
     * Decodes trackPath through SoundFile with progressCallback, normally on the worker thread
     * that prepareTrack starts, or on the caller's thread for previews. Errors and unsupported
     * formats close the dialog and post a message to ActivityMain on the main thread. On success
     * onFileLoaded runs on the main thread only if loading is still set.
     */
    private void readSoundFile(final int offset) {
        try {
            // The file is kept in loadingFile before load() returns, so getLoadingFile exposes it
            // while decoding is still running.
            SoundFile loaded = (loadingFile = SoundFile.create(trackPath, progressCallback)).load();
            soundFile = loaded;
            if (loaded == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Picks the message by whether the name has an extension: "song" splits into one
                // part and gets the first message, while "A.b.MP3" is lowercased and "mp3" is
                // appended to the second.
                String[] parts = file.getName().toLowerCase().split("\\.");
                final String message = parts.length < 2 ? hostContext.getResources().getString(2131886798)
                        : hostContext.getResources().getString(2131886242) + " " + parts[parts.length - 1];
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMain.instance.showError("UnsupportedExtension", message, new Exception());
                    }
                });
                return;
            }
            loaded.setVolume(volume);
        } catch (final Exception exception) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            exception.printStackTrace();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityMain.instance.showError("ReadError", hostContext.getResources().getText(2131886885), exception);
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progressDialog.getMax());
            progressDialog.dismiss();
        }
        // loading stays true unless the dialog was cancelled, so a cancelled load never applies
        // its file to the view.
        if (loading) {
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFileLoaded(offset);
                }
            });
        }
    }

    /**
     * Called from loadTrack before loading starts: reads density from the activity's display,
     * sizes marker widths (46 and 48 dp, so 92 and 96 px at density 2) and resets positions and
     * caches. The markers are hidden until onFileLoaded or updateLayout shows them. If a file is
     * already decoded but the player lost it, the file is reattached here.
     */
    private void initMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenDensity = metrics.density;
        density = screenDensity;
        leftHandleWidth = (int) (46 * screenDensity);
        rightHandleWidth = (int) (screenDensity * 48);
        player.setParentTrack(this);
        maxPosition = 0;
        // Setting the caches to -1 makes the next updateLayout post updateTask, because visible
        // positions are clamped to 0 or more.
        cachedStart = -1;
        cachedRight = -1;
        visibleLeft = 0;
        visibleRight = 0;
        if (soundFile != null && !player.hasSoundFile()) {
            player.setSoundFile(soundFile);
            player.setDensity(density);
            maxPosition = player.getMaxPos();
        }
        leftHandle.setListener(this);
        leftHandle.setVisibility(View.INVISIBLE);
        leftHandle.setFocusable(true);
        leftHandle.setFocusableInTouchMode(true);
        leftHandleVisible = true;
        rightHandle.setListener(this);
        rightHandle.setVisibility(View.INVISIBLE);
        rightHandle.setFocusable(true);
        rightHandle.setFocusableInTouchMode(true);
        rightHandleVisible = true;
        leftHandle.setOwner(player);
        rightHandle.setOwner(player);
    }

    /**
     * Removes this row from the group entirely, unlike clearTrack, which keeps the row and only
     * drops its audio; both tell the dashboard and pass a null path to ActivityMain.openTrack for
     * this id.
     */
    public void deleteTrack() {
        ActivityMain main = ActivityMain.getInstance();
        if (main != null) {
            if (main.dashboard != null) {
                main.dashboard.onTrackCleared(trackId);
            }
        }
        TrackGroup.This.removeTrack(trackId);
        TrackGroup.This.invalidateAll();
        ActivityMain.openTrack(trackId, null);

    }

    public void muteTrack() {
        ActivityMain.instance.setTrackMuted(trackId, true);
    }

    public void unmuteTrack() {
        ActivityMain.instance.setTrackMuted(trackId, false);
    }

    /**
     * Selects this track first so the chosen file is applied to it, and stops without a toast if
     * read permission is missing.
     */
    public void pickAudioFile() {
        selectThisTrack();
        int sdkVersion = Build.VERSION.SDK_INT;
        if (!ActivityMain.instance.hasReadPermission()) {
            Toast.makeText(this.hostContext, "No Read Permission!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ActivityMain.getInstance() != null) {
            ActivityMain.getInstance().setOpeningFile(true);
        }

        // Above API 29 the system document picker is used through the activity's launcher; older
        // versions open the app's own file dialog starting at startPath.
        if (sdkVersion > Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ActivityMain.instance.openDocumentLauncher.launch(intent);
        } else {
            Intent intent3 = new Intent();
            intent3.setClassName("com.dortalix.audiostudio", "com.dortalix.audiostudio.DialogFile");
            intent3.putExtra("START_PATH", startPath);
            activity.startActivity(intent3);
        }
    }

    /**
     * Moves global playback 5000 ms forward, then pushes this track's scroll offset to the group
     * and player.
     */
    public void skipForward() {
        ActivityMain.setPlaybackDiff(5000);
        applyScrollOffset();
    }

    /**
     * Flips the shown flag that isShown reports and onLayout uses to hide the markers, swapping
     * the button icon to match.
     */
    public void toggleVisibility() {
        shown = !shown;
        if (shown) {
            muteButton.setImageResource(R.drawable.volume_icon_active);
        } else {
            muteButton.setImageResource(R.drawable.volume_icon);
        }
        // Each setProgress that changes the bar value fires onProgressChanged, which runs
        // setVolume again, so the current volume is reapplied and its label refreshed.
        volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
        volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
        refreshCount = 10;
        TrackGroup.This.updateTracksVisibility();
        requestLayout();
    }

    public void openLibrary() {
        this.selectThisTrack();
        boolean granted = ActivityMain.instance.hasReadPermission();
        if (!granted) {
            Toast.makeText(this.hostContext, "No Read Permission!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ActivityMain.getInstance() != null) {
            ActivityMain.getInstance().setOpeningFile(true);
        }

        Intent intent = new Intent();
        intent.setClassName("com.dortalix.audiostudio", "com.dortalix.audiostudio.ActivityLibrary");
        this.activity.startActivity(intent);
    }

    /**
     * While playing, turns the global playback position in milliseconds into player pixels as the
     * new end marker, then pauses.
     */
    public void syncFromPlayback() {
        if (playState == PlaybackState.PLAYING) {
            rightPos = player.millisecsToPixels((int) ActivityMain.getPlaybackPosition());
            this.pausePlayback();
        }
    }

    public void syncCursor() {
        if (playState == PlaybackState.PLAYING) {
            setPlayheadPosition(player.millisecsToPixels((int) ActivityMain.getPlaybackPosition()));
        }
    }

    public void seekTo(double time) {
        ActivityMain.instance.seekTrack(trackId, time);
    }

    /** This method starts the actual playback. */
    public void startPlayback(int position, boolean fromGroup) {
        // A play request while this track and the global player are both playing acts as pause.
        if (playState == PlaybackState.PLAYING && ActivityMain.isPlaying()) {
            pausePlayback();
            return;
        }
        // Called for its side effect of refreshing rightPos from the player before it is converted
        // to playEnd.
        getSelectionWidth();
        int t1 = player.getPlayStartOffset();
        // A negative play start offset from the player means the track starts before time zero;
        // its magnitude is used as the start pixel instead of the requested position.
        int startPos = t1 < 0 ? -t1 : position;
        playStart = player.pixelsToMillisecs(startPos);
        playEnd = player.pixelsToMillisecs(rightPos);
        // Resuming from pause only reports the play and flips the state; offsets and scroll stay
        // as pausePlayback left them.
        if (playState == PlaybackState.PAUSED) {
            if (!fromGroup) {
                ActivityMain.onPlayPauseStop(trackId, 1);
            } else {
                ActivityMain.instance.updatePlayButton(true);
            }

            setPlayState(PlaybackState.PLAYING);
            return;
        }
        if (!fromGroup) {
            ActivityMain.onPlayPauseStop(trackId, 1);
        } else {
            ActivityMain.instance.updatePlayButton(true);
        }

        setPlayState(PlaybackState.PLAYING);
        int timeOffset = 0;
        pauseOffsetMs = 0;
        // timeToSample returns the player's pixel for 0 seconds, or 0 when no file is loaded.
        startOffset = timeToSample(0 / 1000.0);
        seekOnStart = fromGroup;
        scrollTo(0);
        scrollOffset = 0;
        applyScrollOffset();
        int shift = player.getTimeShift();
        if (shift < 0) {
            timeOffset = -shift;
        }

        playTimer = new Timer();
        timerPeriod = 10;
        long space = startTimeMillis = System.currentTimeMillis();
        if (seekOnStart) {
            // Aligns the first tick to the next 10 ms wall-clock boundary: at a time ending in 347
            // ms this gives 10 - 7 = 3, plus any negative time shift, minus the pause offset
            // (reset to 0 above).
            timerPeriod = (int) (10L - space % 10L + timeOffset) - pauseOffsetMs;
        }

        trackPlaying = true;
    }

    /**
     * Play and pause for this track alone; without a loaded file it does nothing. Pausing stores
     * the group's playhead x and restores it with the current playback time after the pause.
     */
    public void togglePlayback() {
        if (soundFile == null) {
            return;
        }

        if (!ActivityMain.isTrackPlaying(trackId)) {
            // The playhead line spans from below the header row to the bottom of this view.
            cursorTop = getTop() + rowHeight;
            cursorBottom = getBottom();
            startPlayback(leftPos, false);
            // startPlayback stored fromGroup (false here) in seekOnStart; it is cleared again
            // after the call.
            seekOnStart = false;
            ActivityMain.instance.updatePlayButton(true);
            ActivityMain.onPlayPauseStop(trackId, 1);
        } else {
            pauseTime = ViewTrackGroup.instance.getPlayheadX();
            setPlayState(PlaybackState.PAUSED);
            pausePlayback();
            ViewTrackGroup.instance.setPlayheadPosition(pauseTime, (int) ActivityMain.getPlaybackPosition());
            ActivityMain.instance.updatePlayButton(false);
        }
    }

    public void recordAudio() {
        try {
            selectThisTrack();

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClassName("com.dortalix.audiostudio", "com.dortalix.audiostudio.ActivitySoundRecorder");
                    // Request code 3 identifies the recorder's result to the activity.
                    activity.startActivityForResult(intent, 3);
                }
            });
        } catch (Exception ignored) {

        }
    }

    public void skipBack() {
        // Within the first 5 seconds, or when nothing is playing, the group stops and restarts
        // from zero instead of seeking to a negative time.
        if (ActivityMain.getPlaybackPosition() < 5000 || !ActivityMain.isPlaying()) {
            TrackGroup.This.onMediaStop();
            TrackGroup.This.onPlay(0, -1);
        } else {
            ActivityMain.setPlaybackDiff(-5000);
        }
        applyScrollOffset();
    }

    public void refreshTrack() {
        ActivityMain.instance.refreshTrack(trackId);
    }

    /**
     * Entry point for attaching a file: stops this track, creates the main-thread handlers, resets
     * metrics and scroll, schedules a first time-field refresh after 100 ms and starts loading.
     * trackOffset is in milliseconds. For previews prepareTrack loads synchronously, so soundFile
     * may already be set when the label line runs; otherwise it is still null there and
     * onFileLoaded sets the label later.
     */
    public void loadTrack(String filePath, int trackOffset, boolean preview) {
        setPlayState(PlaybackState.STOPPED);
        this.filePath = filePath;
        // Clearing the old file first means initMetrics does not reattach it to the player.
        soundFile = null;

        uiHandler = new Handler(Looper.getMainLooper());
        postHandler = new Handler(Looper.getMainLooper());
        initMetrics();
        player.setScrollOffset(0);
        uiHandler.postDelayed(updateTask, 100);
        this.prepareTrack(trackOffset, preview);
        if (soundFile != null) {
            trackLabel.setText(ActivityMain.instance.getString(R.string.track) + String.valueOf(trackId + 1) + ": " + soundFile.getName());
        }

        ActivityMain.setTrackTimeOffset(trackId, trackOffset);
    }

    double positionToSeconds(int n) {
        return player.pixelsToSeconds(n);
    }

    /**
     * Puts the start marker at the pixel for 0 seconds and the end marker at the player's current
     * maximum.
     */
    public void resetPlayhead() {
        setPlayheadPosition(player.secondsToOffsetPixels(0.0));
        this.setPlayhead(maxPosition = player.getMaxPos());
    }

    public void releaseTrack() {
        player.clearSoundFile();
        this.filePath = null;
    }

    int timeToPosition(double d) {
        return player.secondsToPixels(d);
    }

    /**
     * Returns 0 without a loaded file instead of asking the player to convert.
     */
    int timeToSample(double value) {
        if (soundFile != null) {
            return player.secondsToOffsetPixels(value);
        }
        else
            return 0;
    }

    /**
     * Despite its name this moves the end marker; the start marker is moved by
     * setPlayheadPosition.
     */
    public void setPlayhead(int n) {
        this.rightPos = n;
        player.setSelectionEnd(n);
        ActivityMain.instance.onEndMarkerChanged(n);
    }


    public void setLayoutHeight(int n) {
        layoutHeight = n;
    }

    public void setTrackPlaying(boolean boolean1) {
        trackPlaying = boolean1;
    }

    /**
     * Returns an empty string until the player reports ready, which updateTask replaces with
     * "0.00".
     */
    public String formatPosition(int position) {
        if (player != null && player.isReady()) {
            return formatTime(player.pixelsToSeconds(position));
        }

        return "";
    }

    /**
     * Moves the playhead line to pixel x and sets global playback to positionMs. The line is 2 px
     * wide and runs from below the header row to trackY plus the shared bottom offset.
     */
    public void setCursorOffset(int x, int positionMs) {
        double position = positionMs;
        ActivityMain.setPlaybackPos(position);
        cursorX = x;
        cursorTop = layoutPaddingPx + rowHeight;
        cursorBottom = trackY + PlayheadMetrics.bottomOffset;
        playheadView.setVisibility(View.VISIBLE);
        double playbackPosition = ActivityMain.getPlaybackPosition();
        playbackPosMs = position;
        ActivityMain.setPlaybackDiff(position - playbackPosition);
        playheadView.layout(cursorX, cursorTop, cursorX + 2, cursorBottom);
        playheadView.setPositionX(cursorX);
        playheadView.setTop(cursorTop);
        playheadView.setBottom(cursorBottom);
        ActivityMain.instance.onPlayheadMoved();
    }

    /**
     * Refreshes rightPos from the player and returns its distance from the player's leading
     * offset.
     */
    public int getSelectionWidth() {
        rightPos = player.getEndPos();
        return rightPos - player.getLeadingOffset();
    }

    /**
     * Seeks this track to delta plus the player's time shift, in milliseconds, then cancels any
     * playback timer.
     */
    public void seekRelative(int delta) {
        int target = delta + player.getTimeShift();
        double targetMs = target;
        ActivityMain.seek2Position(trackId, targetMs, false);
        if (target >= 0 && !(targetMs > ActivityMain.getDuration(trackId))) {
            try {
                if (playTimer != null) {
                    playTimer.cancel();
                    playTimer = null;
                }
            } catch (Exception ignored) {
            }
            return;
        }
        if (playTimer != null) {
            try {
                playTimer.cancel();
                playTimer = null;
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Marker drag: x is compared with dragStartX from onPress and the delta applied to the marker
     * position saved there. The start marker is clamped to 0..rightPos; a start of 200 dragged by
     * -250 gives -50 and stops at 0. The end marker is clamped to leftPos..content width plus
     * leading offset, and then to 0 or more.
     */
    @Override
    public void onDrag(EndMarkerView handle, float x) {
        float dx = x - dragStartX;
        int maxVal = player.getContentWidth() + player.getLeadingOffset();
        if (handle == leftHandle) {
            leftPos = keepPosition((int) (dragStartLeft + dx));
            if (leftPos > rightPos) {
                leftPos = rightPos;
            }
            if (leftPos < 0) {
                leftPos = 0;
            }
            setPlayheadPosition(leftPos);
        } else {
            rightPos = keepPosition((int) (dragStartRight + dx));
            if (rightPos < leftPos) {
                rightPos = leftPos;
            }
            if (rightPos > maxVal) {
                rightPos = maxVal;
            }
            if (rightPos < 0) {
                rightPos = 0;
            }
            setPlayhead(rightPos);
        }
    }

    public void setPlayState(PlaybackState state) {
        playState = state;
    }

    @Override
    public void onKeyReleased() {

    }

    /**
     * Twice the shared row height.
     */
    public int getTrackHeight() {
        return rowHeight * 2;
    }


    /**
     * Negative offsets are clamped to 0 before they reach the player, and the playhead line is
     * redrawn for the new scroll.
     */
    public void scrollTo(int offset) {
        scrollOffset = offset;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        player.setScrollOffset(scrollOffset);
        updateCursor();
    }

    /**
     * Zooms the waveform in, then reads start, end, maximum and scroll back from the player,
     * because zooming changes how many pixels each marker position covers.
     */
    @Override
    public void onPlaybackPaused() {
        if (soundFile == null) {
            return;
        }
        player.zoomIn();
        setPlayheadPosition(player.getStartPos());
        rightPos = player.getEndPos();
        maxPosition = player.getMaxPos();
        scrollOffset = player.getScrollPos();
        scrollOffset = player.getScrollPos();
    }

    /**
     * Inverse of the seek bar mapping: volume 1.0 gives 50, 2.0 gives 100.
     */
    public int getVolumeProgress() {
        return (int) (volume * 50);
    }

    public void selectThisTrack() {
        TrackGroup.This.setSelectedTrack(trackId);
    }

    @Override
    public void onSelect(EndMarkerView handle) {

    }

    public int getPlayerLength() {
        return player.getLength();
    }

    public void setSelectedTool(ToolMode tool) {
        toolIndex = tool;
    }

    @Override
    public void onFocusGained(EndMarkerView handle) {

    }

    public SoundFile getLoadingFile() {
        return loadingFile;
    }

    /**
     * Despite its name this moves the start marker (leftPos) and reports it to ActivityMain; the
     * end marker is set by setPlayhead.
     */
    public void setPlayheadPosition(int position) {
        leftPos = position;
        player.setSelectionStart(position);
        ActivityMain.instance.onStartMarkerChanged(position);
    }

    /**
     * Zooms the waveform out, then refreshes positions from the player for the same reason as
     * onPlaybackPaused.
     */
    @Override
    public void onHandleReleasedRight() {
        if (soundFile == null) {
            return;
        }

        player.zoomOut();
        this.setPlayheadPosition(player.getStartPos());
        rightPos = player.getEndPos();
        maxPosition = player.getMaxPos();
        scrollOffset = player.getScrollPos();
    }

    public SoundFile getSoundFile() {
        return soundFile;
    }

    /**
     * offset is in milliseconds and is turned into pixels through pixelsToPosition, which calls
     * the player's millisecond-to-pixel conversion. The sign branch reads the pixelOffset held
     * before this call, which onFileLoaded sets to the raw offset beforehand. Both values are then
     * pushed to the player and ActivityMain, and the stepper display is updated.
     */
    public void applyTrackOffset(int offset) {
        trackTimeOffset = offset;
        if (pixelOffset < 0) {
            pixelOffset = -pixelsToPosition(-offset);
        } else {
            pixelOffset = pixelsToPosition(offset);
        }
        player.setTimeOffset(pixelOffset);
        ActivityMain.setTrackTimeOffset(trackId, trackTimeOffset);
        if (controlPanel.getValue() != -trackTimeOffset) {
            controlPanel.setValue(trackTimeOffset);
        }
        if (trackTimeOffset == 0) {
            controlPanel.valueInput.setTextDeferred("0");
        }
    }

    /**
     * Keyboard-style nudge to the right by step pixels, capped at maxPosition; moving the start
     * marker past the maximum snaps it to the maximum.
     */
    @Override
    public void onMoveRight(EndMarkerView handle, int step) {
        if (handle == leftHandle) {
            leftPos += step;
            if (leftPos > maxPosition) {
                setPlayheadPosition(maxPosition);
            }
            if (rightPos > maxPosition) {
                rightPos = maxPosition;
            }
        }
        if (handle == rightHandle) {
            rightPos += step;
            if (rightPos > maxPosition) {
                rightPos = maxPosition;
            }
        }
    }

    public String getSoundFilePath() {
        if (soundFile != null) {
            return soundFile.getPath();
        }
        return null;
    }

    /**
     * sliderChanged asks to move the bar to v * 50; that change fires onProgressChanged, which
     * calls setVolume again with the value rounded to tenths.
     */
    public void setVolume(float v, boolean sliderChanged) {
        volume = v;
        titleView.setText(hostContext.getString(R.string.volume_label) + Float.toString(v));
        if (sliderChanged) {
            volumeSeekBar.setProgress((int) (v * 50));
        }
        if (soundFile != null) {
            soundFile.setVolume(volume);
        }
        ActivityMain.setVolume(trackId, volume, volume);
    }

    /**
     * Ends a touch sequence; the time-move anchor goes back to -1 so a later onTimeDrag without a
     * new touch-down does not shift the track.
     */
    @Override
    public void onHandleUp() {
        dragging = false;
        if (System.currentTimeMillis() - lastTouchTime < 300L && playState == PlaybackState.PLAYING) {
            player.pixelsToMillisecs((int) (dragStartX + scrollOffset));
        }
        if (toolIndex == ToolMode.TIME_MOVE_TOOL) {
            timeDragY = -1.0f;
        }
    }

    public int updateLeftPos() {
        leftPos = player.getStartPos();
        return leftPos;
    }

    public void setPlayerOffset(int offset) {
        if (player == null) {
            return;
        }

        player.setZoomLevel(offset);
    }

    /**
     * Touch-down on the waveform. A track without a file forwards the touch to the first track in
     * the group map that has one, passing fromPost true so that track does not take the selection.
     * Otherwise the touch becomes a playback time or a time-move anchor depending on the tool, and
     * the track selects itself.
     */
    @Override
    public void onTouchDrag(float x, boolean fromPost) {
        dragging = true;
        dragStartX = x;
        dragDelta = 0;
        dragStartScroll = scrollOffset;
        lastTouchTime = System.currentTimeMillis();

        if (getSoundFile() == null) {
            Map<Integer, AudioTrackView> map = trackGroup.getAudioTrackMap();
            for (Map.Entry<Integer, AudioTrackView> entry : map.entrySet()) {
                int trackId = entry.getKey();

                AudioTrackView audioTrackView = map.get(trackId);
                if (audioTrackView.getSoundFile() != null) {
                    audioTrackView.onTouchDrag(x, true);
                    break;
                }
            }
            return;
        }

        // Screen x becomes a track pixel and then milliseconds: scroll 100, x 50 and no pixel
        // offset give pixel 150; if that is 1.5 s and the track offset is 200 ms, the playback
        // time is 1300 ms.
        double pixel = scrollOffset + x + pixelOffset;
        double positionMs = -trackTimeOffset + positionToSeconds((int) pixel) * 1000.0;

        // Only after the track was already selected (selectCount at least 2) does a scroll-tool
        // touch move the playhead.
        if (toolIndex == ToolMode.SCROLL_TOOL && selectCount >= 2) {
            playbackPosMs = positionMs;
            ActivityMain.setPlaybackPos(positionMs);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ViewTrackGroup.instance.setPlayheadPosition((int) dragStartX, (int) playbackPosMs);
                }
            });
            trackGroup.setPlayerPos((int) positionMs, this);
            startOffset = (int) dragStartX;
        } else if (toolIndex == ToolMode.TIME_MOVE_TOOL) {
            // Remembers the offset and pointer at touch-down, so onTimeDrag computes the new
            // offset relative to them.
            dragStartOffset = pixelOffset;
            timeDragY = x;
        }

        if (!fromPost) {
            selectThisTrack();
        }
    }

    public int getTrackTimeOffset() {
        return trackTimeOffset;
    }

    /**
     * Asks before clearing the track's audio; if the dialog cannot be shown the track is cleared
     * without asking.
     */
    void confirmClear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
        builder.setMessage(hostContext.getString(R.string.confirm_clear));
        builder.setPositiveButton(hostContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                clearTrack();
            }
        });
        builder.setNegativeButton(hostContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        try {
            builder.show();
        } catch (Exception showError) {
            clearTrack();
        }
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    @Override
    public void onHandleClick() {

    }

    public int getPixelOffset() {
        return pixelOffset;
    }

    /**
     * Same confirmation flow as confirmClear, but removes the whole row; a failure to show the
     * dialog deletes directly.
     */
    void confirmDelete() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
            builder.setMessage(hostContext.getString(R.string.confirm_delete));
            builder.setPositiveButton(hostContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    deleteTrack();
                }
            });
            builder.setNegativeButton(hostContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception showError) {
            deleteTrack();
        }
    }

    /**
     * Stores the negated scroll delta and ends any marker drag.
     */
    @Override
    public void onScrollDelta(float delta) {
        dragging = false;
        dragDelta = (int) (-delta);
    }

    public int getTrackId() {
        return trackId;
    }

    /**
     * Snapshot used by onDrag: marker deltas are measured from this x and these positions, not
     * from the last move.
     */
    @Override
    public void onPress(EndMarkerView handle, float x) {
        dragging = true;
        dragStartX = x;
        dragStartLeft = leftPos;
        dragStartRight = rightPos;
    }

    public int getPlayerPos() {
        return player.getPlaybackPos();
    }

    /**
     * For a file whose path ends in "0.wav", loads the sibling without that zero if it exists:
     * "/music/rec10.wav" becomes "/music/rec1.wav". The current millisecond offset is kept.
     */
    public void openDerivedWav() {
        if (soundFile != null) {
            String openPath = soundFile.getPath();
            if (openPath.endsWith("0.wav")) {
                openPath = openPath.replace("0.wav", ".wav");
                File derivedWav = new File(openPath);
                if (derivedWav.exists()) {
                    loadTrack(openPath, trackTimeOffset, false);
                }
            }
        }
    }

    /**
     * Keyboard-style nudge to the left; when the end marker sits on the start marker both move
     * together, so the end never falls before the start.
     */
    @Override
    public void onMoveLeft(EndMarkerView handle, int step) {
        if (handle == leftHandle) {
            leftPos = keepPosition(leftPos - step);
            setPlayheadPosition(leftPos);
        }
        if (handle == rightHandle) {
            if (rightPos == leftPos) {
                rightPos = keepPosition(rightPos - step);
                leftPos = rightPos;
                setPlayheadPosition(leftPos);
            } else {
                rightPos = keepPosition(rightPos - step);
            }
        }
    }

    public int getPlayerStart() {
        return player.getStartMargin();
    }

    /**
     * Recomputes child placement and display state from leftPos, rightPos, scrollOffset and
     * playback. It sets marker bounds and visibility, the time fields, the tool icon and
     * page-by-page scrolling that follows playback, and pushes the selection to the player.
     * Synchronized with the playback control methods, which also change startOffset and scroll.
     */
    public synchronized void updateLayout() {
        int leadingOffset = player.getLeadingOffset();
        int startMargin = player.getStartMargin();
        // Marker x inside this view: the position minus the player's start margin and leading
        // offset.
        int i = leftPos - startMargin - leadingOffset;
        int j = rightPos - startMargin - leadingOffset;

        if (soundFile != null) {
            if (i < 0 && leadingOffset > 0) {
                i = -startMargin;
            }
            if (j < 0) {
                j = 0;
            }
            // Marker size is 30 dp; at density 2 this is 60 px, and the end marker is centred on
            // its x with half-width 30.
            int size = (int) (density * 30);
            AudioTrackView.handleSize = size;
            int k = size / 2;
            leftHandle.layout(i, layoutPaddingPx + rowHeight + size, i + size, layoutPaddingPx + rowHeight + size * 2);
            leftHandle.setVisibility(View.VISIBLE);
            rightHandle.layout(j - k, trackY - rowHeight, j + k, trackY);
            rightHandle.setVisibility(View.VISIBLE);
            rightHandle.setVisibility(View.GONE);
            player.layout(0, headerHeight * 3 / 2, width, trackY);
        } else {
            leftHandle.setVisibility(View.INVISIBLE);
            rightHandle.setVisibility(View.INVISIBLE);
        }
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        // Visible positions exclude the leading offset and are never negative, which lets -1 in
        // the caches mark them as unwritten.
        visibleLeft = leftPos - player.getLeadingOffset();
        visibleRight = rightPos - player.getLeadingOffset();
        if (visibleLeft < 0) {
            visibleLeft = 0;
        }
        if (visibleRight < 0) {
            visibleRight = 0;
        }
        if (visibleLeft != cachedStart || visibleRight != cachedRight) {
            uiHandler.post(updateTask);
        }

        leftHandle.invalidate();
        rightHandle.invalidate();
        if (toolIndex == ToolMode.SCROLL_TOOL) {
            trackIcon.setImageResource(R.drawable.hand_icon);
        } else {
            trackIcon.setImageResource(R.drawable.move_icon);
        }
        // The tool icon is a 32 dp square at the last touch point, shown only for the selected
        // track with a file path when the touch lies below twice the header height.
        i = (int) touchX;
        j = (int) touchY;
        if (i < 0) {
            i = 0;
        }
        if (j < 0) {
            j = 0;
        }
        trackIcon.layout(i, j, (int) (i + density * 32), (int) (j + density * 32));
        if ((trackId == TrackGroup.This.getSelectedTrack()) && (j > headerHeight * 2) && (filePath != null) &&
                (!filePath.isEmpty())) {
            trackIcon.setVisibility(View.VISIBLE);
        } else {
            trackIcon.setVisibility(View.INVISIBLE);
        }

        if (ActivityMain.isPlaying()) {
            double timePlaying = ActivityMain.getPlaybackPosition();
            // Converts the global playback time to pixels; startOffset is zeroed while this track
            // itself plays, so it applies only to other tracks' playback.
            int i2 = player.millisecsToPixels((int) timePlaying);
            if (ActivityMain.isTrackPlaying(trackId)) {
                pauseOffsetMs = 0;
                startOffset = 0;
            }

            int scroll = scrollOffset;
            playheadPixel = i2 - scroll + startOffset;
            // Page-flip scrolling: with width 1000, scroll 0 and playhead at pixel 1050, scroll
            // jumps to 1000 and pendingShift grows by 1000.
            if (playheadPixel >= this.width) {
                scrollOffset = scroll + this.width;
                pendingShift += this.width;
            }
            // In group scroll mode 0, or when another track drives playback, the new scroll is
            // pushed to the group and player at once.
            if (ViewTrackGroup.instance.getScrollMode() == 0 || !ActivityMain.isTrackPlaying(trackId)) {
                applyScrollOffset();
            }
        } else {
            if (toolIndex != ToolMode.SCROLL_TOOL) {
                if (pendingShift > 0) {
                    scrollOffset -= pendingShift;
                    pendingShift = 0;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    applyScrollOffset();
                }
            }
        }

        player.setSelection(leftPos, rightPos, pixelOffset);
        player.invalidate();

        leftHandle.setContentDescription(hostContext.getResources().getText(R.string.start_marker) + " " + formatPosition(leftPos));
        rightHandle.setContentDescription(hostContext.getResources().getText(R.string.end_marker) + " " + formatPosition(rightPos));
        // Marker visibility uses the scrolled position less the marker width, then allows a margin
        // (100 px for the start, 30 px for the end) before hiding it.
        i = leftPos - scrollOffset - leftHandleWidth;
        if (leftHandle.getWidth() + i < 0) {
            if (leftHandleVisible) {
                if (soundFile != null) {
                    leftHandle.setVisibility(View.VISIBLE);
                }
                leftHandleVisible = false;
            }
            i = 0;
        } else {
            if (!leftHandleVisible) {
                leftHandleVisible = true;
            }
        }
        j = rightPos - scrollOffset - rightHandle.getWidth() + rightHandleWidth;
        if (rightHandle.getWidth() + j < 0) {
            if (rightHandleVisible) {
                if (soundFile != null) {
                    rightHandle.setVisibility(View.VISIBLE);
                }
                rightHandleVisible = false;
            }
            j = 0;
        } else {
            if (!rightHandleVisible) {
                rightHandleVisible = true;
                rightHandle.setVisibility(View.INVISIBLE);
            }
        }
        i += 100;
        j += 30;
        if (i < 0) {
            leftHandle.setVisibility(View.INVISIBLE);
        } else {
            if (soundFile != null) {
                leftHandle.setVisibility(View.VISIBLE);
            }
        }
        if (j < 0) {
            rightHandle.setVisibility(View.INVISIBLE);
        } else {
            if (soundFile != null) {
                rightHandle.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onTouchUp(EndMarkerView handle) {
        dragging = false;
    }

    /**
     * Reports pause (code 2) only if this track is playing, then stores the group playhead x in
     * startOffset and its time in pauseOffsetMs for the next resume, keeping the playhead line
     * visible.
     */
    public synchronized void pausePlayback() {
        if (ActivityMain.isTrackPlaying(trackId)) {
            ActivityMain.onPlayPauseStop(trackId, 2);
        }

        startOffset = ViewTrackGroup.instance.getPlayheadX();
        pauseOffsetMs = (int) (TrackGroup.This.pixelsToSeconds(0, startOffset) * 1000);

        setPlayState(PlaybackState.PAUSED);
        ActivityMain.instance.updatePlayButton(false);
        playheadView.setVisibility(View.VISIBLE);
    }

    /**
     * Places the playhead line at the group's pixel for the current time, using live playback time
     * while playing and playbackPosMs otherwise, minus the group scroll.
     */
    public void updateCursor() {
        double curMs;
        if (ActivityMain.isPlaying()) {
            curMs = ActivityMain.getPlaybackPosition();
        } else {
            curMs = playbackPosMs;
        }

        cursorX = TrackGroup.This.milliSeconds2Pixels((int) curMs) - TrackGroup.This.getScrollOffset();
        cursorTop = (layoutPaddingPx + rowHeight);
        cursorBottom = (trackY + PlayheadMetrics.bottomOffset);
        playheadView.setVisibility(View.VISIBLE);
        playheadView.layout(cursorX, cursorTop, cursorX + 2, cursorBottom);
        playheadView.setPositionX(cursorX);
        playheadView.setTop(cursorTop);
        playheadView.setBottom(cursorBottom);
        ActivityMain.instance.onPlayheadMoved();
    }

    /**
     * Drag on the waveform after onTouchDrag. With the time-move tool it shifts the track: start
     * offset 0, anchor 300 and x 250 give pixelOffset 50, converted back to milliseconds for
     * ActivityMain and the stepper. Otherwise it scrolls by the pointer's travel since touch-down,
     * clamped to 0..maxPosition, and does nothing when the content fits the view.
     */
    @Override
    public void onTimeDrag(float x) {
        if (soundFile == null) {
            return;
        }

        if (trackGroup.getSelectedTool() == ToolMode.TIME_MOVE_TOOL) {
            if (timeDragY != -1.0f) {
                pixelOffset = keepPosition((int) (dragStartOffset + (timeDragY - x)));
            }
            player.setTimeOffset(pixelOffset);
            trackTimeOffset = ((int) (positionToSeconds(pixelOffset) * 1000));
            ActivityMain.setTrackTimeOffset(trackId, trackTimeOffset);
            controlPanel.setValue(trackTimeOffset);
        } else {
            if (maxPosition < getWidth()) {
                return;
            }
            scrollOffset = keepPosition((int) (dragStartScroll + (dragStartX - x)));
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset > maxPosition) {
                scrollOffset = maxPosition;
            }
            applyScrollOffset();
        }
        setSelected(true);
    }

    /**
     * Stops this track and returns it and the group playhead to zero; passing true also hides the
     * playhead line and clears seekOnStart. Code 0 is the stop value of onPlayPauseStop; any
     * exception is swallowed so stopping does not crash the view.
     */
    public synchronized void stopPlayback(boolean stop) {
        try {
            if (ActivityMain.isTrackPlaying(trackId)) {
                ActivityMain.onPlayPauseStop(trackId, 0);
                ActivityMain.seek2Position(trackId, 0, false);
                ViewTrackGroup.instance.setPlayheadPosition(0, 0);
                scrollTo(0);
                // Cursor bounds are recomputed only on the playing branch; otherwise the previous
                // ones are kept.
                cursorTop = (rowHeight + layoutPaddingPx);
                cursorBottom = getBottom();
            } else {

                ViewTrackGroup.instance.setPlayheadPosition(0, 0);
                scrollTo(0);
                ActivityMain.onPlayPauseStop(trackId, 0);
                ActivityMain.seek2Position(trackId, 0, false);
            }

            if (playTimer != null && playState == PlaybackState.PLAYING) {
                playTimer.cancel();
                playTimer = null;
            }
            if (stop) {
                ViewTrackGroup.instance.setPlayheadPosition(0, 0);
                scrollTo(0);
                applyScrollOffset();
                playheadView.setVisibility(View.GONE);
                seekOnStart = false;
            }
            setPlayState(PlaybackState.STOPPED);
        } catch (Exception ignored) {

        }
    }

    /**
     * Shares scrollOffset with the group under this track id and with the player, so both draw
     * with the same scroll.
     */
    public void applyScrollOffset() {
        TrackGroup.This.setScrollOffset(trackId, scrollOffset);
        player.setScrollOffset(scrollOffset);
    }

    /**
     * Records the touch point and selects the track, returning false so the children still receive
     * every event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        touchX = ev.getX();
        touchY = ev.getY();
        selectThisTrack();
        return false;
    }

    /**
     * Lays out all children by hand from the 35 dp margin; at width 1000 and density 2 the margin
     * is 70, giving delete at 930-1000, mute at 860-930 and clear at 790-860 along the top. The
     * volume bar fills the row from 70 to 116 px, the label sits in a half-margin strip at the
     * bottom, and the player fills from the header to trackY.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPaddingPx = 0;
        trackY = layoutHeight;
        leftPaddingPx = 0;
        layoutWidth = (r - l);
        width = (r - l);
        int margin = (int) (density * 35);
        // Overwrites the static rowHeight shared by all tracks; marker and playhead placement
        // later read this value.
        rowHeight = margin;
        if (shown) {
            player.layout(0, headerHeight, width, trackY);
            titleView.setGravity(Gravity.CENTER);
            titleView.layout(layoutWidth - margin * 5, margin * 3 / 7 + layoutPaddingPx, layoutWidth - margin * 3,
                    layoutPaddingPx + headerHeight);
            if (player.hasSoundFile()) {
                if (soundFile != null) {
                    leftHandle.setVisibility(View.VISIBLE);
                    rightHandle.setVisibility(View.VISIBLE);
                }
            }
        } else {
            leftHandle.setVisibility(View.INVISIBLE);
            rightHandle.setVisibility(View.INVISIBLE);
        }

        deleteButton.layout(layoutWidth - margin, layoutPaddingPx, layoutWidth, layoutPaddingPx + margin);
        muteButton.layout(layoutWidth - margin * 2, layoutPaddingPx, layoutWidth - margin, layoutPaddingPx + margin);
        clearButton.layout(layoutWidth - margin * 3, layoutPaddingPx, layoutWidth - margin * 2,
                layoutPaddingPx + margin);
        volumeSeekBar.layout(leftPaddingPx, layoutPaddingPx + margin * 3 / 3, layoutWidth,
                layoutPaddingPx + margin * 5 / 3);
        trackLabel.layout(leftPaddingPx, trackY - margin / 2, layoutWidth - margin / 2, trackY);

        // Waveform height excludes the header band above the player.
        player.setViewHeight(trackY - layoutPaddingPx - headerHeight);
        player.setViewWidth(r - l);
        divider.layout(l, trackY - 1, r, trackY);
        backgroundView.layout(0, layoutPaddingPx, width, layoutPaddingPx + headerHeight);
        controlPanel.layout(0, layoutPaddingPx, headerHeight * 5, layoutPaddingPx + headerHeight);
        playheadView.layout(cursorX, cursorTop, cursorX + 2, cursorBottom);
        laidOut = true;
    }

    /**
     * Called by the stepper with a new offset in milliseconds; the change is applied on the main
     * thread, converted to pixels for the player and marks the track selected.
     */
    @Override
    public void onValueChanged(final int value) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                trackTimeOffset = value;
                ActivityMain.setTrackTimeOffset(trackId, trackTimeOffset);
                pixelOffset = pixelsToPosition(trackTimeOffset);
                player.setTimeOffset(pixelOffset);
                setSelected(true);
            }
        });
    }

    /**
     * Builds every child once from the constructor, wires the button, seek bar and stepper
     * listeners, and reads screen size. Children are added in drawing order, so views added later,
     * such as the markers and stepper, draw above the player and background.
     */
    void initViews(Context context) {
        hostContext = context;
        activity = ActivityMain.instance;
        handler = new Handler(Looper.getMainLooper());
        progressHandler = new Handler(Looper.getMainLooper());
        // -2 is WRAP_CONTENT for both dimensions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
        backgroundView = new View(hostContext);
        backgroundView.setBackgroundResource(R.drawable.gradient3);

        playheadView = new PlayheadView(hostContext);
        clearButton = new ImageButton(hostContext);
        deleteButton = new ImageButton(hostContext);
        muteButton = new ImageButton(hostContext);

        controlPanel = new StepperView(hostContext);
        controlPanel.setChangeListener(this);

        trackGroup = TrackGroup.This;
        startPath = ActivityMain.getStartPath();
        player = new FocusParent(context);

        player.setListener(this);
        leftHandle = new EndMarkerView(context);
        rightHandle = new EndMarkerView(context);

        divider = new View(context);
        volumeSeekBar = new SeekBar(context);
        titleView = new TextView(context);
        trackLabel = new TextView(context);
        trackIcon = new ImageView(context);

        titleView.setTextSize(10);
        trackLabel.setTextSize(8);

        titleView.setGravity(Gravity.CENTER);
        trackLabel.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        volumeSeekBar.setProgress(50);
        volumeSeekBar.setMax(100);
        setBackgroundResource(R.drawable.empty_curve);
        divider.setBackgroundColor(Color.GRAY);

        leftHandle.setListener(this);
        leftHandle.setVisibility(View.INVISIBLE);
        leftHandle.setFocusable(true);
        leftHandle.setFocusableInTouchMode(true);
        leftHandleVisible = true;
        uiHandler = new Handler(Looper.getMainLooper());

        rightHandle.setListener(this);
        rightHandle.setVisibility(View.INVISIBLE);
        rightHandle.setFocusable(true);
        rightHandle.setFocusableInTouchMode(true);
        rightHandleVisible = true;

        // The player receives both marker views so it can work with them directly; they stay
        // hidden until a file is loaded.
        player.setMarkers(leftHandle, rightHandle);
        leftHandle.setVisibility(View.INVISIBLE);
        rightHandle.setVisibility(View.INVISIBLE);

        addView(player);
        setHorizontalScrollBarEnabled(false);

        clearButton.setImageResource(R.drawable.clear_icon);
        muteButton.setImageResource(R.drawable.volume_icon_active);
        deleteButton.setImageResource(android.R.drawable.ic_delete);
        // -1 tints the delete icon opaque white.
        deleteButton.setColorFilter(-1);
        clearButton.setBackgroundResource(R.drawable.button_background);
        muteButton.setBackgroundResource(R.drawable.button_background);
        deleteButton.setBackgroundResource(R.drawable.button_background);
        clearButton.setPadding(2, 2, 2, 2);
        clearButton.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(backgroundView);
        addView(volumeSeekBar);
        addView(trackIcon);
        addView(divider);
        addView(clearButton);
        addView(muteButton);
        addView(deleteButton);
        addView(titleView);
        addView(playheadView);
        addView(trackLabel);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClear();
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVisibility();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        player.setParentTrack(this);
        titleView.setFocusable(true);
        // A long press on the volume label resets the gain to 1.0 and the bar to its middle.
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        volumeSeekBar.setProgress(50);
                        setVolume(1.0f, false);
                    }
                });
                return false;
            }
        });

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..100 to 0.0..2.0 in tenths: 73 becomes round(14.6) / 10 = 1.5.
                float value = Math.round(progress / 5.0f) / 10.0f;
                setVolume(value, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar sBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar sBar) {

            }
        };
        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        setVolume(1.0f, false);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (metrics != null) {
            density = metrics.density;
        } else {
            density = 1.0f;
        }
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // Initial row height is a tenth of the smaller screen side; 1080 by 2340 gives 108, kept
        // in defaultRowHeight.
        rowHeight = (heightPixels < widthPixels ? heightPixels : widthPixels) / 10;
        headerHeight = (int) (density * 35);
        defaultRowHeight = rowHeight;
        auxHandler = new Handler(Looper.getMainLooper());
        setPlayState(PlaybackState.STOPPED);
        addView(leftHandle);
        addView(rightHandle);
        addView(controlPanel);
    }

    /**
     * When selected, replaces the background with the container shape recoloured by a matrix: each
     * of red, green and blue becomes 0.7 of the source blue, and alpha is scaled to 0.6. The
     * drawable is mutated first, so other users of the same resource keep their colours.
     */
    public void applySelectedTint(int color) {
        if (isSelected()) {
            try {
                Drawable d = ContextCompat.getDrawable(hostContext, R.drawable.container_shape);
                if (d != null) {
                    Drawable wrapped = d.mutate();
                    if (wrapped != null) {
                        wrapped = DrawableCompat.wrap(wrapped);
                    }
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0);
                    float scale = 0.7f;
                    float[] mat = new float[]{
                            0, 0, scale, 0, 0,
                            0, 0, scale, 0, 0,
                            0, 0, scale, 0, 0,
                            0, 0, 0, 0.6f, 0};
                    cm.set(mat);
                    wrapped.setColorFilter(new ColorMatrixColorFilter(cm));
                    setBackground(wrapped);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void markStopped() {
        setPlayState(PlaybackState.STOPPED);
    }

    /**
     * Refreshes trackPlaying from ActivityMain rather than trusting the cached flag.
     */
    public boolean checkTrackPlaying() {
        trackPlaying = ActivityMain.isTrackPlaying(trackId);
        return trackPlaying;
    }

    /**
     * Keeps the id in trackId, which every ActivityMain and group call here uses; the label shows
     * it one-based, so id 0 is numbered 1.
     */
    @Override
    public void setId(int id) {
        trackId = id;
        trackLabel.setText(ActivityMain.instance.getString(R.string.track) + String.valueOf(trackId + 1));
    }

    /**
     * Deselecting resets selectCount, hides the icon and restores the plain background; each
     * select adds to selectCount and applies the tint.
     */
    @Override
    public void setSelected(boolean select) {
        super.setSelected(select);
        if (!select) {
            trackIcon.setVisibility(View.INVISIBLE);
            titleView.setTextColor(-1);
            selectCount = 0;
            setBackgroundResource(R.drawable.empty_curve);
        } else {
            if ((filePath != null) && (!filePath.isEmpty())) {
                trackIcon.setVisibility(View.VISIBLE);
            }
            titleView.setTextColor(-1);
            selectCount += 1;
            if (ActivityMain.getInstance() != null) {
                applySelectedTint(ActivityMain.getInstance().getAccentColor());
            }
        }
        trackLabel.setTextColor(-1);
        invalidate();
    }

    /**
     * Sets up state and the progress dialog, then loads. Offsets and scroll are reset and the
     * scroll tool is selected for the whole group. A preview loads synchronously on the calling
     * thread with no dialog shown; otherwise the dialog is posted for display and decoding runs on
     * a new thread.
     */
    public void prepareTrack(final int offset, boolean preview) {
        fileName = getExtension(filePath);
        trackPath = filePath;
        file = new File(filePath);
        trackTimeOffset = offset;
        scrollOffset = 0;
        player.setTimeOffset(offset);
        player.setScrollOffset(0);
        ActivityMain.setTrackTimeOffset(trackId, trackTimeOffset);

        toolIndex = ToolMode.SCROLL_TOOL;
        TrackGroup.This.setSelectedTool(toolIndex);

        activity = ActivityMain.instance;
        try {
            activity.setRequestedOrientation(5);
            lastUpdateTime = System.currentTimeMillis();

            // Set before loading starts so progressCallback returns true and readSoundFile later
            // runs onFileLoaded.
            loading = true;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(1);
            int i = TrackGroup.This.getTrackIndexOfID(trackId);
            final String message = String.format(hostContext.getString(R.string.loading_track), i + 1);
            progressDialog.setTitle(message);
            progressDialog.setCancelable(false);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface pDialog) {
                    loading = false;
                }
            });

            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The extension check runs on the stored suffix such as ".wav", so WAV loads
                    // show a spinner and other formats a percentage bar.
                    if ((fileName.contains("wav")) || (fileName.contains("WAV"))) {
                        progressDialog.setIndeterminate(true);
                    } else {
                        progressDialog.setIndeterminate(false);
                    }

                }
            });

            if (!preview) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.show();
                        } catch (Exception showError) {
                            // If the dialog cannot be shown, the loading title is shown through
                            // ActivityMain instead.
                            ActivityMain.instance.showMessage(message);
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }

        if (preview) {
            readSoundFile(offset);
        } else {
            new Thread() {
                @Override
                public void run() {
                    readSoundFile(offset);
                }
            }.start();
        }
    }

    /**
     * Treats the argument as milliseconds and returns the player's pixel count for it; callers
     * pass track offsets in milliseconds.
     */
    int pixelsToPosition(int pixelPos) {
        return player.millisecsToPixels(pixelPos);
    }

    /**
     * Drops the audio but keeps the row: markers are hidden, the dashboard and ActivityMain are
     * told, both marker positions return to 0, and the label loses its file name.
     */
    public void clearTrack() {
        player.clearSoundFile();
        leftHandle.setVisibility(View.GONE);
        rightHandle.setVisibility(View.GONE);
        ActivityMain main = ActivityMain.getInstance();
        if (main != null) {
            if (main.dashboard != null) {
                main.dashboard.onTrackCleared(trackId);
            }
        }
        ActivityMain.openTrack(trackId, null);

        soundFile = null;
        rightPos = 0;
        leftPos = 0;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String label = ActivityMain.instance.getString(R.string.track) + String.valueOf(trackId + 1);
                trackLabel.setText(label);
            }
        });

    }

    /** Scales the track so that its peak reaches level (16-bit full scale is 32767). */
    public void normalize(final double level) {
        // The edit callback forwards its own target and the requested level to normalize on the
        // file it is given.
        ActivityMain.instance.editTrack(this, (file, target, startFrame, numFrames) -> file.normalize(target, level));
    }

    public void openTrackMenu() {
        ActivityMain.instance.openTrackMenu(trackId);
    }

    public void showTrackSettings() {
        ActivityMain.instance.showTrackSettings(trackId);
    }

}
