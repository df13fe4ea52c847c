/*
 * Builds the main screen and drives the audio engine from it: onCreate creates two tracks, the
 * effects sliders and the buttons, and starts a 50 ms refresh loop that redraws the tracks and
 * reacts when playback ends. Files come in through openUri or openFile and load into the selected
 * track; edits write a new WAV beside the track's file through editTrack and load it back. Exports
 * set the engine's mix scope and run a TrackMixer on a worker thread, which posts progress back
 * through the main-thread handler. The static instance field and the static wrappers let other
 * classes reach this activity and AudioEngine.
 */
package com.dortalix.audiostudio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.android.CAS;
import com.dortalix.audiostudio.soundfile.SoundFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: the track rows with their controls, the time fields and the banner. Its static
 * audio calls run the app's audio engine.
 */
public class ActivityMain extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at this object; static
     * callers such as openTrack check it for null.
     */
    public static ActivityMain instance;
    /** Folder under the app's files where decoded files go. */
    public static final String SAMPLES_FOLDER = "/Samples/";
    /** Folder under the app's files where resampled copies go. */
    public static final String TEMP_PATH = "/Temp/";
    /**
     * Sample rate in Hz that the track group is built with.
     */
    static final int PROJECT_SAMPLE_RATE = 44100;
    /** MP3 bitrate in kbps for the next export. */
    public static int bitRate = 320;
    /**
     * Indexed by export format minus one: format 1 gives 320 and format 5 gives 128.
     */
    private static final int[] MP3_BITRATES = {320, 256, 192, 160, 128};
    /**
     * onActivityResult matches this code to open the picked document.
     */
    private static final int REQUEST_OPEN_DOCUMENT = 1;
    /** The request code AudioTrackView.recordAudio starts the recorder with. */
    private static final int REQUEST_RECORD = 3;

    /** A panel that shows one track's details; it is told when that track is cleared. */
    public interface TrackDashboard {
        void onTrackCleared(int trackId);
    }

    /**
     * Set in onCreate; resets the sliders' kept values for a track id.
     */
    public TrackDashboard dashboard;
    /** Default, minimum and maximum of each effect, in EffectType order. */
    static final float[][] FX_SETTINGS = {
            {0, -12, 12}, {0, -12, 12}, {0, -12, 12}, // EQ bass, mid, high in dB
            {1, 0.5f, 2}, {1200, 0, 2400}, {1, 0.5f, 2}, // tempo+pitch ratio, pitch in cents + 1200, tempo ratio
            {0, 0, 1}, // karaoke
            {0, 0, 1}, {0.5f, 0, 1}, {0.5f, 0, 1}, {1, 0, 1}, // reverb mix, room size, damp, width
            {0, 0, 1}, {0, -1, 1}, {0, 0, 1}, // flanger, filter (low-pass below 0, high-pass above), gate threshold
            {0, 0, 1}, {1, 0.5f, 5.5f}, // whoosh mix, sweeps a second
            {0, 0, 1}, {120, 40, 240}, {0.5f, 0, 1}, {0.5f, 0, 2}}; // echo mix, bpm, decay, beats
    /** The effects panel's sliders, in EffectType order; the panel shows one track at a time. */
    final FxSlider[] fxSliders = new FxSlider[FX_SETTINGS.length];
    /**
     * Built once in onCreate and reused by every effects dialog, which is why showTrackSettings
     * detaches it from its old parent first.
     */
    private LinearLayout fxPanel;
    /**
     * Starts the intent with startActivityForResult instead of the result registry, so the picked
     * document arrives in onActivityResult under REQUEST_OPEN_DOCUMENT.
     */
    public final ActivityResultLauncher<Intent> openDocumentLauncher = new ActivityResultLauncher<Intent>() {
        @Override
        public void launch(Intent intent) {
            startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
        }
    };
    TrackGroup trackGroup;
    AdManager adManager;
    /**
     * Main-looper handler shared by the refresh loop and by the export's progress and completion
     * posts, so all of them touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Button playButton;
    private TextView infoView;
    private TextView tokensView;
    /**
     * Cleared on every resume; setOpeningFile sets it before a picker is opened.
     */
    private boolean openingFile;

    /**
     * Runs every 50 ms, about 20 times a second, on the main thread until onDestroy removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // When the engine reports that playback reached its end, every track is stopped and
            // the play button shows play again.
            if (AudioEngine.takeEndReached()) {
                trackGroup.onMediaStop();
                updatePlayButton(false);
            }
            // Read once per pass so every track's cursor follows the same state; layouts update
            // even while stopped.
            boolean playing = isPlaying();
            for (AudioTrackView track : trackGroup.getAudioTrackMap().values()) {
                track.updateLayout();
                if (playing) {
                    track.updateCursor();
                }
            }
            // Reposts itself, so the single handler.post in onCreate keeps the loop going.
            handler.postDelayed(this, 50);
        }
    };

    public static ActivityMain getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so code reached from the rest of onCreate can find this activity
        // through getInstance.
        instance = this;
        setContentView(R.layout.activity_main);
        // Both folders under the app's external files are made before anything copies, decodes or
        // resamples into them; mkdirs does nothing when they already exist.
        new File(getExternalFilesDir(null), TEMP_PATH).mkdirs();
        new File(getExternalFilesDir(null), SAMPLES_FOLDER).mkdirs();
        // The engine is reset before the first tracks are added, so no tracks from an earlier
        // activity remain in it.
        AudioEngine.reset();
        trackGroup = new TrackGroup((ViewTrackGroup) findViewById(R.id.tracks), PROJECT_SAMPLE_RATE);
        // A new screen starts with two empty tracks, and the first one is selected.
        trackGroup.addTrack();
        trackGroup.addTrack();
        trackGroup.setSelectedTrack(0);
        fxPanel = new LinearLayout(this);
        // Sliders are indexed by the effect's ordinal, so FX_SETTINGS needs one row for each
        // EffectType value, in the same order; each row gives configure its default, minimum and
        // maximum.
        for (EffectType type : EffectType.values()) {
            float[] setting = FX_SETTINGS[type.ordinal()];
            fxSliders[type.ordinal()] = new FxSlider(this);
            fxSliders[type.ordinal()].configure(type, setting[0], setting[1], setting[2]);
            // Each slider gets a fixed 240 by 420 pixel cell in the horizontal panel.
            fxPanel.addView(fxSliders[type.ordinal()], new LinearLayout.LayoutParams(240, 420));
        }
        // A cleared or deleted track's effects go back to their defaults.
        dashboard = trackId -> {
            for (FxSlider slider : fxSliders) slider.saveValue(trackId);
        };
        playButton = findViewById(R.id.button_play);
        infoView = findViewById(R.id.info);
        // The transport buttons act on the selected track; stop also sets the play button back to
        // play.
        playButton.setOnClickListener(v -> selected().togglePlayback());
        onClick(R.id.button_stop, v -> {
            selected().stopPlayback(true);
            updatePlayButton(false);
        });
        onClick(R.id.button_back, v -> selected().skipBack());
        onClick(R.id.button_forward, v -> selected().skipForward());
        // Starts the whole group at position 0, unlike the play button, which toggles the selected
        // track only.
        onClick(R.id.button_play_all, v -> trackGroup.onPlay(0, -1));
        onClick(R.id.button_stop_all, v -> {
            trackGroup.onMediaStop();
            updatePlayButton(false);
        });
        onClick(R.id.button_mark_start, v -> selected().syncCursor());
        onClick(R.id.button_mark_end, v -> selected().syncFromPlayback());
        // Switches to time move from scroll, and to scroll from any other tool.
        onClick(R.id.button_tool, v -> trackGroup.setSelectedTool(
                trackGroup.getSelectedTool() == ToolMode.SCROLL_TOOL ? ToolMode.TIME_MOVE_TOOL : ToolMode.SCROLL_TOOL));
        onClick(R.id.button_add_track, v -> trackGroup.addTrack());
        onClick(R.id.button_track_menu, v -> selected().openTrackMenu());
        onClick(R.id.button_edit, v -> openEditMenu());
        onClick(R.id.button_export, v -> openExportDialog());
        onClick(R.id.button_settings, v -> openSettings());
        tokensView = findViewById(R.id.tokens);
        // Shows the token count that ConsentManager keeps for this context.
        updateAudiosToken(ConsentManager.getAudiosToken(this));
        // The track area takes the colour saved in the preferences, or the picker's default.
        findViewById(R.id.tracks).setBackgroundColor(getAccentColor());
        // Item 0 opens the project screen in create mode to save, and item 1 in open mode.
        onClick(R.id.button_projects, v -> new AlertDialog.Builder(this).setTitle(R.string.projects)
                .setItems(new String[]{getString(R.string.save_project), getString(R.string.open_project)}, (dialog, which) ->
                        startActivity(new Intent(this, ActivityProject.class).putExtra(ActivityProject.EXTRA_MODE,
                                which == 0 ? SelectMode.MODE_CREATE : SelectMode.MODE_OPEN)))
                .show());
        handler.post(refresh);
        CAS.buildManager();
        BillingManager.getInstance(this);
        adManager = new AdManager(this, BillingManager.isProEnabled());
        adManager.showAd();
        ConsentManager.getInstance().ensureConsent();
    }

    /** Back asks before leaving; OK finishes. */
    @Override
    public void onBackPressed() {
        // The dialog receives a message from this handler; once that message is sent, the callback
        // finishes the activity.
        Handler leave = new Handler(Looper.getMainLooper(), msg -> {
            finish();
            return true;
        });
        new ConfirmMessageDialog(this, getResources(), getString(R.string.confirm_exit), leave.obtainMessage()).show();
    }

    /** Settings: the location-notification toggle, the player colour and the website link. */
    void openSettings() {
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        LocationToggleView location = new LocationToggleView(this);
        location.setHtmlText(getString(R.string.location_notification));
        // Bound to the same preference key that the listener below writes, with true passed as the
        // second argument.
        location.bind("LOCATION_NOTIFICATION_ENABLED", true);
        // Saves the toggle's state with apply, which writes to disk asynchronously.
        location.setToggleListener(v -> PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("LOCATION_NOTIFICATION_ENABLED", ((ToggleButton) v).isChecked()).apply());
        rows.addView(location, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocationToggleView.ROW_HEIGHT));
        Button colour = new Button(this);
        colour.setText(R.string.player_colour);
        // The colour dialog receives the track area layout.
        colour.setOnClickListener(v -> new ColorPickerDialog(this, (LinearLayout) findViewById(R.id.tracks)).show());
        rows.addView(colour);
        ActionButtonBar link = new ActionButtonBar(this);
        link.setButtonText(getString(R.string.website));
        rows.addView(link, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlaceholderViewGroup.DEFAULT_HEIGHT));
        new AlertDialog.Builder(this).setTitle(R.string.settings).setView(rows).setPositiveButton(R.string.ok, null).show();
    }

    /** Shows the page in the app, in a WebView whose links stay in it. */
    public void loadUrl(String url) {
        WebView web = new WebView(this);
        web.setWebViewClient(new UrlLoadingWebViewClient());
        web.loadUrl(url);
        new AlertDialog.Builder(this).setView(web).setPositiveButton(R.string.ok, null).show();
    }

    /** Hands the address to the system's browser. */
    public static void openUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
        // start the browser.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The player (the track area) takes the colour; the colour dialog has kept it. */
    public void setMusicPlayerColor(int color) {
        findViewById(R.id.tracks).setBackgroundColor(color);
    }

    public void updateAudiosToken(int tokens) {
        // The label and the count are joined by a space.
        tokensView.setText(getString(R.string.tokens) + " " + tokens);
    }

    /** Runs onConsumed once a rewarded ad has given its reward. */
    public void requestConsumption(final Runnable onConsumed) {
        // Without a CAS manager nothing is shown and onConsumed never runs.
        if (CAS.getManager() == null) {
            return;
        }
        CAS.getManager().showRewarded(this, new AdCallback() {
            @Override
            public void onShown(AdStatusHandler ad) {
            }

            @Override
            public void onShowFailed(String message) {
                // A failed show only tells the user; onConsumed is not run.
                showMessage(message);
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onComplete() {
                // Only completion runs onConsumed; a click or a close does nothing here.
                onConsumed.run();
            }

            @Override
            public void onClosed() {
            }
        });
    }

    /** Pro users see no banner. */
    public void updateProVersion(boolean pro) {
        adManager.setBannerVisible(pro);
    }

    /**
     * Wires a click listener by view id; the id must exist in activity_main, because findViewById
     * returns null otherwise.
     */
    private void onClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    private AudioTrackView selected() {
        // The track that the transport, edit and export buttons act on; openEditMenu and
        // openExportDialog return early when it is null.
        return trackGroup.getSelectedWaveTrack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen clears the flag, so it only covers the picker trip it was set
        // for.
        openingFile = false;
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh loop before the views go away, then stops playback on all tracks.
        handler.removeCallbacks(refresh);
        trackGroup.onMediaStop();
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs an OK result that carries a data URI; anything else, such as a cancelled picker,
        // is ignored.
        if (requestCode == REQUEST_OPEN_DOCUMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            openUri(data.getData());
        }
        // The recorder returns its file's path in EXTRA_PATH, and that file is opened directly,
        // without a copy.
        if (requestCode == REQUEST_RECORD && resultCode == RESULT_OK && data != null) {
            openFile(data.getStringExtra(ActivitySoundRecorder.EXTRA_PATH));
        }
    }

    /** Copies a picked document or media item into the temp folder and opens it. */
    public void openUri(Uri uri) {
        // The URI's last segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        // A provider that fails on this query throws; the exception is ignored and the fallback
        // name is kept.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        // new File(name).getName() keeps only the last path component, so "a/b.mp3" becomes
        // "b.mp3" in the temp folder; an earlier copy with that name is replaced.
        File copy = new File(getExternalFilesDir(null) + TEMP_PATH, new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            // Copies in 64 KiB chunks until read returns no more bytes.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // On any read or write failure the user sees the error and nothing is loaded; a partly
            // written copy stays in the folder.
            showError("ReadError", getText(R.string.read_error), e);
            return;
        }
        // The track loads the copy, not the content URI, so later reloads read from the temp
        // folder.
        openFile(copy.getAbsolutePath());
    }

    /** Opens a chosen file into the selected track. */
    public void openFile(String path) {
        // Loads at offset 0 ms; refreshTrack keeps the track's current offset instead.
        selected().loadTrack(path, 0, false);
    }

    /** The per-track menu: open a file, the library, record, effects, mute, collapse, reload, clear, delete. */
    public void openTrackMenu(int trackId) {
        // An id missing from the map, such as a track already deleted, gives no menu.
        final AudioTrackView track = trackGroup.getAudioTrackMap().get(trackId);
        if (track == null) {
            return;
        }
        // Read when the menu opens, so the label and the action of item 4 always match each other.
        final boolean muted = AudioEngine.isMuted(trackId);
        String[] items = {getString(R.string.open_file), getString(R.string.library), getString(R.string.record),
                getString(R.string.effects), getString(muted ? R.string.unmute : R.string.mute),
                getString(R.string.collapse), getString(R.string.reload), getString(R.string.clear), getString(R.string.delete)};
        // The title shows the track's one-based position in the group, not its id: position 0 is
        // titled with 1.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.track) + " " + (trackGroup.getTrackIndexOfID(trackId) + 1))
                .setItems(items, (dialog, which) -> {
                    // The cases follow the order of the items array, and any index past 7 deletes
                    // the track.
                    switch (which) {
                        case 0: track.pickAudioFile(); break;
                        case 1: track.openLibrary(); break;
                        case 2: track.recordAudio(); break;
                        case 3: track.showTrackSettings(); break;
                        case 4: if (muted) track.unmuteTrack(); else track.muteTrack(); break;
                        case 5: track.toggleVisibility(); break;
                        case 6: track.refreshTrack(); break;
                        case 7: track.confirmClear(); break;
                        default: track.confirmDelete(); break;
                    }
                })
                .show();
    }

    /** Reads the track's file again. */
    public void refreshTrack(int trackId) {
        AudioTrackView track = trackGroup.getAudioTrackMap().get(trackId);
        // A track with no file is left as it is.
        if (track != null && track.getSoundFilePath() != null) {
            track.loadTrack(track.getSoundFilePath(), track.getTrackTimeOffset(), false);
        }
    }

    /** One edit of a track's file, over the selection's frames (20 ms each) where it uses them. */
    interface Edit {
        void write(SoundFile file, File target, int startFrame, int numFrames) throws IOException;
    }

    /**
     * Writes the edit of the track's file next to it, as the name plus "0" ("a.wav" gives
     * "a0.wav"), and opens that in the track; undo opens the name without the "0" again.
     */
    void editTrack(AudioTrackView track, Edit edit) {
        SoundFile file = track.getSoundFile();
        if (file == null) {
            return;
        }
        // The selection edges are pixel positions at the track's zoom. Each is turned into seconds
        // and then into a frame, and the frame count is the difference between the two.
        int startFrame = track.timeToPosition(track.positionToSeconds(track.leftPos));
        int numFrames = track.timeToPosition(track.positionToSeconds(track.rightPos)) - startFrame;
        String path = file.getPath();
        // Drops the last four characters, the ".wav" extension, before adding "0.wav". Editing the
        // same file again writes to the same target and replaces it.
        File target = new File(path.substring(0, path.length() - ".wav".length()) + "0.wav");
        try {
            // Errors from the edit, checked or not, are shown with the exception text and leave
            // the track on its old file.
            edit.write(file, target, startFrame, numFrames);
        } catch (IOException | RuntimeException e) {
            showError("WriteError", e.toString(), e);
            return;
        }
        // The edited file is loaded into the same track at the same time offset.
        track.loadTrack(target.getAbsolutePath(), track.getTrackTimeOffset(), false);
    }

    /** The edit menu of the selected track's selection. */
    void openEditMenu() {
        final AudioTrackView track = selected();
        if (track == null) {
            return;
        }
        String[] items = {getString(R.string.cut), getString(R.string.crop), getString(R.string.silence),
                getString(R.string.fade_in), getString(R.string.fade_out), getString(R.string.normalize_gain),
                getString(R.string.melody_steps), getString(R.string.apply_action), getString(R.string.undo)};
        new AlertDialog.Builder(this).setTitle(R.string.edit).setItems(items, (dialog, which) -> {
            switch (which) {
                // Items 0 to 4 pass the selection's start frame and frame count straight to a
                // SoundFile method; fade in and fade out share fadeRange and differ only in the
                // last argument.
                case 0: editTrack(track, (f, t, s, n) -> f.copyWithGap(t, s, n)); break;
                case 1: editTrack(track, (f, t, s, n) -> f.copyPart(t, s, n)); break;
                case 2: editTrack(track, (f, t, s, n) -> f.silenceRange(t, s, n)); break;
                case 3: editTrack(track, (f, t, s, n) -> f.fadeRange(t, s, n, true)); break;
                case 4: editTrack(track, (f, t, s, n) -> f.fadeRange(t, s, n, false)); break;
                // These two open their own dialogs and edit nothing here.
                case 5: new GainDialog(this).show(); break;
                case 6: new ValuePickerDialog(this, getResources(), null, null).show(); break;
                case 7: showActionDialog(track); break;
                // Index 8, undo, is handled by the track.
                default: track.openDerivedWav(); break;
            }
        }).show();
    }

    /** Repeats the track's file steps times. */
    public void applyMelodySteps(int trackId, int steps) {
        // The selection is ignored, and the whole file is repeated steps times into the target.
        // The id must be in the map, since editTrack reads that track's file at once.
        editTrack(trackGroup.getAudioTrackMap().get(trackId), (f, t, s, n) -> f.repeat(t, steps));
    }

    /**
     * The four actions on the selection: amplify doubles it, amplify lines raises it to full
     * scale, fix amplitude normalizes the whole track to full scale, delete cuts it out.
     */
    private void showActionDialog(final AudioTrackView track) {
        // The dialog reports its choice as a view id in arg1; an unknown id does nothing and is
        // still treated as handled.
        Handler result = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.arg1 == R.id.amplify) {
                // Start and count are multiplied by the file's getPeaksPerSecond before they go to
                // the engine, while the SoundFile edits take them unchanged; amplify passes 2.0 as
                // the last argument.
                editTrack(track, (f, t, s, n) -> AudioEngine.scaleRange(f.getPath(), t, s * f.getPeaksPerSecond(), n * f.getPeaksPerSecond(), 2.0));
            } else if (msg.arg1 == R.id.amplify_lines) {
                // The same call as amplify, with 0 as the last argument.
                editTrack(track, (f, t, s, n) -> AudioEngine.scaleRange(f.getPath(), t, s * f.getPeaksPerSecond(), n * f.getPeaksPerSecond(), 0));
            } else if (msg.arg1 == R.id.fix_amplitude) {
                // The selection is ignored; 32767 is the largest 16-bit sample value.
                editTrack(track, (f, t, s, n) -> f.normalize(t, 32767));
            } else if (msg.arg1 == R.id.delete) {
                // The same edit as cut in the edit menu.
                editTrack(track, (f, t, s, n) -> f.copyWithGap(t, s, n));
            }
            return true;
        });
        // The text gives the track's one-based position and both selection edges in the form
        // formatPosition returns.
        String text = getString(R.string.track) + " " + (trackGroup.getTrackIndexOfID(track.getTrackId()) + 1) + ": "
                + track.formatPosition(track.leftPos) + " - " + track.formatPosition(track.rightPos) + " s";
        new ActionDialog(this, text, result.obtainMessage()).show();
    }

    /** The export dialog; its choice arrives as name (obj), content option (arg1) and format (arg2). */
    void openExportDialog() {
        if (selected() == null) {
            return;
        }
        SoundFile file = selected().getSoundFile();
        // The suggested name is the file's name without its extension, or the app name for an
        // empty track.
        String baseName = file != null ? getNameWithoutExtension(file.getName()) : getString(R.string.app_name);
        // The dialog's result message brings the chosen name and options back to export on the
        // main thread.
        Handler result = new Handler(Looper.getMainLooper(), msg -> {
            export((String) msg.obj, msg.arg1, msg.arg2);
            return true;
        });
        new ExportDialog(this, getResources(), baseName, result.obtainMessage()).show();
    }

    /**
     * Content options: 0 the selected track alone, 1 all tracks mixed, 2 the selection of the
     * selected track, 3 the selection of all tracks mixed. Format 0 is WAV, 1 to 5 MP3 from 320
     * down to 128 kbps.
     */
    void export(String name, int content, int format) {
        final AudioTrackView track = selected();
        // For whole-track contents (0 and 1) the range stays from 0 to -1.
        double fromMs = 0, toMs = -1;
        if (content >= 2) {
            // Edges are in ms from the track's own start: a selection starting at 3 s on a track
            // offset by 1000 ms gives fromMs 2000.
            fromMs = track.positionToSeconds(track.leftPos) * 1000 - track.getTrackTimeOffset();
            toMs = track.positionToSeconds(track.rightPos) * 1000 - track.getTrackTimeOffset();
        }
        // Even options (0, 2) limit the mix to the selected track's id, and odd options (1, 3)
        // pass -1 for all tracks. Option 3 still takes its time range from the selected track's
        // selection.
        AudioEngine.setMixScope(content % 2 == 0 ? track.getTrackId() : -1, fromMs, toMs);
        // WAV leaves bitRate as it was; format 3, for example, sets 192 kbps.
        if (format > 0) {
            bitRate = MP3_BITRATES[format - 1];
        }
        // The name is used as typed, with the format's extension added.
        final String path = getExportDirectory() + name + (format == 0 ? ".wav" : ".mp3");
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle(name);
        progress.setMax(100);
        // The user cannot dismiss the dialog; only the worker's completion post closes it.
        progress.setCancelable(false);
        progress.show();
        final TrackMixer mixer = new TrackMixer();
        mixer.initBuffers();
        // Every track with a file is added to the mixer, and the scope set above decides which of
        // them count.
        for (AudioTrackView t : trackGroup.getAudioTrackMap().values()) {
            if (t.getSoundFile() != null) {
                mixer.addTrack(t.getTrackId(), t.getSoundFile());
            }
        }
        // Called from the mixing thread, so view updates are posted to the main handler; both
        // callbacks always return true.
        mixer.setProgressListener(new SoundFile.ProgressCallback() {
            @Override
            public boolean onProgress(int step, float done, float total) {
                handler.post(() -> {
                    // Step 0 is the mixing pass and any other step is encoding. The done over
                    // total ratio becomes a percentage: 30 of 120 gives 25.
                    progress.setTitle(getString(step == 0 ? R.string.mixing : R.string.encoding));
                    progress.setProgress((int) (100 * done / total));
                });
                return true;
            }

            @Override
            public boolean onProgressFraction(double fraction) {
                return true;
            }
        });
        // mixToFile runs off the main thread, and its result alone decides which message is shown.
        new Thread(() -> {
            boolean written = mixer.mixToFile(path);
            handler.post(() -> {
                progress.dismiss();
                showMessage(written ? getString(R.string.exported_to) + " " + path : getString(R.string.export_error));
            });
        }).start();
    }

    /** The tracks as a project: files, offsets, volumes, mute, shown, and the zoom level. */
    public Project getProject() {
        // Tracks go in the map's iteration order, and openProject adds them back in that order.
        Project project = new Project();
        project.setZoomLevel(trackGroup.getZoomLevel());
        for (AudioTrackView track : trackGroup.getAudioTrackMap().values()) {
            ListItem item = new ListItem();
            item.filePath = track.getSoundFilePath();
            item.timeOffsetMs = track.getTrackTimeOffset();
            // Volume is stored as the slider progress over 50: 50 gives 1.0 and 100 gives 2.0.
            item.volume = track.getVolumeProgress() / 50.0f;
            item.muted = AudioEngine.isMuted(track.getTrackId());
            item.shown = track.isShown();
            project.addItem(item);
        }
        return project;
    }

    /** Replaces the tracks with the project's. */
    public void openProject(Project project) {
        // Stops playback before the tracks are deleted and the engine is reset.
        trackGroup.onMediaStop();
        // Loops over a copy of the ids, so deleteTrack can change the map during the loop.
        for (Integer id : new ArrayList<>(trackGroup.getAudioTrackMap().keySet())) {
            trackGroup.getAudioTrackMap().get(id).deleteTrack();
        }
        AudioEngine.reset();
        // Ids restart at 0, matching the engine reset just before.
        trackGroup.nextId = 0;
        trackGroup.adjustZoomLevel(project.getZoomLevel());
        for (int i = 0; i < project.getCount(); i++) {
            ListItem item = project.getItem(i);
            AudioTrackView track = trackGroup.addTrack();
            // Each track's volume, mute and shown state are set before its file loads; a null path
            // leaves the track empty.
            track.setVolume(item.volume, true);
            setTrackMuted(track.getTrackId(), item.muted);
            if (!item.shown) {
                track.toggleVisibility();
            }
            if (item.filePath != null) {
                track.loadTrack(item.filePath, item.timeOffsetMs, false);
            }
        }
        // Selects the first id in map order. The project needs at least one item, because next()
        // on an empty set throws.
        trackGroup.setSelectedTrack(trackGroup.getAudioTrackMap().keySet().iterator().next());
    }

    /** The effects panel of a track: a slider per effect, and its presets. */
    public void showTrackSettings(final int trackId) {
        trackGroup.setSelectedTrack(trackId);
        // Each slider loads the values kept for this track before the dialog shows.
        for (FxSlider slider : fxSliders) {
            slider.loadTrack(true, trackId);
        }
        // A view can have only one parent, so the reused panel is removed from the previous
        // dialog's scroll view first.
        if (fxPanel.getParent() != null) {
            ((ViewGroup) fxPanel.getParent()).removeView(fxPanel);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(fxPanel);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.effects) + " " + (trackGroup.getTrackIndexOfID(trackId) + 1))
                .setView(scroll)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.save_preset, (dialog, which) -> savePreset(trackId))
                .setNegativeButton(R.string.presets, (dialog, which) -> choosePreset(trackId))
                .show();
    }

    /** A slider was dragged: the panel's values go to the engine again. */
    public void refreshFxValues() {
        // Every slider resends its value, not only the one that was dragged.
        for (FxSlider slider : fxSliders) {
            slider.notifyFxValue();
        }
    }

    /** Sends the track's kept effect values to the engine. */
    void applyStoredEffects(int trackId) {
        // Sends each slider's kept value for this track, with 0 and false as the last two
        // arguments.
        for (FxSlider slider : fxSliders) {
            onFxValue(trackId, slider.typeId, slider.loadValue(trackId), 0, false);
        }
    }

    /** Keeps the track's effect values as a preset under the name the user gives; a preset of that name is replaced. */
    void savePreset(final int trackId) {
        final EditText name = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.save_preset).setView(name)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Levels come from the values kept for the track, through loadValue, one per
                    // slider index.
                    ChannelState preset = new ChannelState();
                    preset.setLabel(name.getText().toString());
                    for (int i = 0; i < fxSliders.length; i++) {
                        preset.setLevel(i, fxSliders[i].loadValue(trackId));
                    }
                    ItemList presets = getPresets();
                    // A preset with the same name is removed before the new one is added, so names
                    // stay unique.
                    ChannelState old = presets.findByName(preset.getLabel());
                    if (old != null) {
                        presets.remove(old);
                    }
                    presets.addItem(preset);
                    // The whole list is written again each time, under the same preference key
                    // that getPresets reads.
                    JSONArray array = new JSONArray();
                    try {
                        for (String label : presets.getNames()) {
                            JSONArray levels = new JSONArray();
                            for (int i = 0; i < fxSliders.length; i++) {
                                levels.put(presets.findByName(label).getLevel(i));
                            }
                            array.put(new JSONObject().put("name", label).put("levels", levels));
                        }
                    } catch (JSONException e) {
                        // On a JSON error nothing is written, and the stored list stays as it was.
                        showError("PresetError", e.toString(), e);
                        return;
                    }
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dortalix_presets", array.toString()).apply();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** The saved presets, kept in the preferences as a JSON list of names and values. */
    ItemList getPresets() {
        ItemList presets = new ItemList();
        try {
            // A missing key reads as an empty list.
            JSONArray array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("dortalix_presets", "[]"));
            for (int p = 0; p < array.length(); p++) {
                ChannelState preset = new ChannelState();
                preset.setLabel(array.getJSONObject(p).getString("name"));
                JSONArray levels = array.getJSONObject(p).getJSONArray("levels");
                // Reads as many levels as were stored, which can differ from the number of
                // sliders.
                for (int i = 0; i < levels.length(); i++) {
                    preset.setLevel(i, (float) levels.getDouble(i));
                }
                presets.addItem(preset);
            }
        } catch (JSONException e) {
            // A bad entry stops parsing; the presets read before it are still returned after the
            // error is shown.
            showError("PresetError", e.toString(), e);
        }
        return presets;
    }

    /** Sets a saved preset's values on the track. */
    void choosePreset(final int trackId) {
        final ItemList presets = getPresets();
        // The names are taken once, so the tapped index maps back to its preset.
        final String[] names = presets.getNames();
        new AlertDialog.Builder(this).setTitle(R.string.presets).setItems(names, (dialog, which) -> {
            ChannelState preset = presets.findByName(names[which]);
            for (int i = 0; i < fxSliders.length; i++) {
                // storeValue keeps each level for the track; applyStoredEffects then reads them
                // back through loadValue.
                fxSliders[i].storeValue(trackId, preset.getLevel(i));
            }
            // The panel's own updates wait until it shows again; the engine takes the values now.
            applyStoredEffects(trackId);
        }).show();
    }

    public void onSoundFileLoaded(SoundFile soundFile) {
        // A loaded file redraws every track in the group.
        trackGroup.invalidateAll();
    }

    /** The edits and the export read the selection from the track itself, at its zoom. */
    public void onStartMarkerChanged(int px) {
    }

    public void onEndMarkerChanged(int px) {
    }

    public void onPlayheadMoved() {
        // The position in ms is shown as seconds with two decimals, and Locale.US keeps a decimal
        // point: 12340 gives "12.34".
        infoView.setText(String.format(Locale.US, "%.2f", getPlaybackPosition() / 1000.0));
    }

    public void updatePlayButton(boolean playing) {
        playButton.setText(playing ? R.string.pause : R.string.play);
    }

    public void showError(String tag, CharSequence message, Exception e) {
        // Only the message is shown; the tag and the exception do not appear.
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Asks for the audio read permission when it is missing. */
    public boolean hasReadPermission() {
        // From API 33 on, audio reads need READ_MEDIA_AUDIO; older versions use
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returns false right after asking, without waiting for the grant, so the caller has to
        // try again later.
        requestPermissions(new String[]{permission}, 0);
        return false;
    }

    /** Set before leaving for a file picker, so coming back is not taken as a new visit. */
    public void setOpeningFile(boolean opening) {
        openingFile = opening;
    }

    public int getAccentColor() {
        // Read from the default preferences, falling back to ColorPickerDialog.DEFAULT_COLOR when
        // unset.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("MUSICPLAYER_COLOR", ColorPickerDialog.DEFAULT_COLOR);
    }

    public void setTrackMuted(int trackId, boolean muted) {
        AudioEngine.setTrackMuted(trackId, muted);
    }

    public void seekTrack(int trackId, double ms) {
        // Seeks with false as the flag.
        seek2Position(trackId, ms, false);
    }

    /** The file's name: "dir/song.mp3" gives "song.mp3". */
    public static String getDisplayName(String path) {
        return new File(path).getName();
    }

    /** "dir/song.mp3" gives "song". */
    public static String getNameWithoutExtension(String path) {
        String name = getDisplayName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole: ".wav" stays ".wav", and "a.b.mp3"
        // gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The folder exports go to, ending with a separator. */
    public static String getExportDirectory() {
        // An Export folder under the app's external files, made by mkdirs on first use.
        File dir = new File(ApplicationAudioStudio.getAppContext().getExternalFilesDir(null), "Export");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static CharSequence getExportPathText() {
        return getExportDirectory();
    }

    /**
     * From here on the static methods hand their work to AudioEngine; openTrack also reapplies the
     * track's stored effects.
     */
    public static void mix(String outWavPath) {
        AudioEngine.mix(outWavPath);
    }

    public static double getMixProgress() {
        return AudioEngine.getMixProgress();
    }

    public static void initEncoder(int numChannels, int sampleRate, int bitRateKbps, int mode, int quality) {
        AudioEngine.initEncoder(numChannels, sampleRate, bitRateKbps, mode, quality);
    }

    public static int encodeFile(String wavPath, String mp3Path) {
        return AudioEngine.encodeFile(wavPath, mp3Path);
    }

    public static double getEncodeProgress() {
        return AudioEngine.getEncodeProgress();
    }

    public static String getStartPath() {
        // The root of shared external storage, given as an absolute path.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static int decodeFile(int trackId, String inPath, String outWavPath, int sampleRate) {
        return AudioEngine.decodeFile(inPath, outWavPath, sampleRate);
    }

    public static double getProgress() {
        return AudioEngine.getProgress();
    }

    public static void openTrack(int trackId, String wavPath) {
        AudioEngine.openTrack(trackId, wavPath);
        // The engine opens the file first, and then receives the track's stored effect values;
        // that second step happens only while an activity exists.
        if (instance != null) {
            instance.applyStoredEffects(trackId);
        }
    }

    /** One effect parameter of one track (effect 1..20 in EffectType order); the engine reads ratios from value. */
    public static void onFxValue(int trackId, int effectId, float value, float pitchCents, boolean flag) {
        AudioEngine.setEffect(trackId, effectId, value);
    }

    public static void onPlayPauseStop(int trackId, int command) {
        AudioEngine.onPlayPauseStop(trackId, command);
    }

    public static boolean isPlaying() {
        return AudioEngine.isPlaying();
    }

    public static boolean isTrackPlaying(int trackId) {
        return AudioEngine.isTrackPlaying(trackId);
    }

    public static double getPlaybackPosition() {
        return AudioEngine.getPlaybackPosition();
    }

    public static void setPlaybackPos(double ms) {
        AudioEngine.setPlaybackPos(ms);
    }

    public static void setPlaybackDiff(double deltaMs) {
        AudioEngine.setPlaybackDiff(deltaMs);
    }

    public static void seek2Position(int trackId, double ms, boolean flag) {
        AudioEngine.seek2Position(trackId, ms);
    }

    public static double getDuration(int trackId) {
        return AudioEngine.getDuration(trackId);
    }

    public static void setTrackTimeOffset(int trackId, int offsetMs) {
        AudioEngine.setTrackTimeOffset(trackId, offsetMs);
    }

    public static void setVolume(int trackId, float left, float right) {
        AudioEngine.setVolume(trackId, left, right);
    }
}
