package com.dortalix.audiostudio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dortalix.audiostudio.soundfile.SoundFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The main screen: the track rows with their controls, the time fields and the banner. Its static
 * audio calls run the app's audio engine.
 */
public class ActivityMain extends AppCompatActivity {
    public static ActivityMain instance;
    /** Folder under the app's files where decoded files go. */
    public static final String SAMPLES_FOLDER = "/Samples/";
    /** Folder under the app's files where resampled copies go. */
    public static final String TEMP_PATH = "/Temp/";
    static final int PROJECT_SAMPLE_RATE = 44100;
    private static final int REQUEST_OPEN_DOCUMENT = 1;

    /** A panel that shows one track's details; it is told when that track is cleared. */
    public interface TrackDashboard {
        void onTrackCleared(int trackId);
    }

    public TrackDashboard dashboard;
    public final ActivityResultLauncher<Intent> openDocumentLauncher = new ActivityResultLauncher<Intent>() {
        @Override
        public void launch(Intent intent) {
            startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
        }
    };
    TrackGroup trackGroup;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Button playButton;
    private TextView infoView;
    private boolean openingFile;
    int startMarkerPx, endMarkerPx;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (AudioEngine.takeEndReached()) {
                trackGroup.onMediaStop();
                updatePlayButton(false);
            }
            boolean playing = isPlaying();
            for (AudioTrackView track : trackGroup.getAudioTrackMap().values()) {
                track.updateLayout();
                if (playing) {
                    track.updateCursor();
                }
            }
            handler.postDelayed(this, 50);
        }
    };

    public static ActivityMain getInstance() {
        return instance;
    }

    public static Activity u0() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        new File(getExternalFilesDir(null), TEMP_PATH).mkdirs();
        new File(getExternalFilesDir(null), SAMPLES_FOLDER).mkdirs();
        AudioEngine.reset();
        trackGroup = new TrackGroup((ViewTrackGroup) findViewById(R.id.tracks), PROJECT_SAMPLE_RATE);
        trackGroup.addTrack();
        trackGroup.addTrack();
        trackGroup.setSelectedTrack(0);
        playButton = findViewById(R.id.button_play);
        infoView = findViewById(R.id.info);
        playButton.setOnClickListener(v -> selected().togglePlayback());
        onClick(R.id.button_stop, v -> selected().stopPlayback(true));
        onClick(R.id.button_back, v -> selected().skipBack());
        onClick(R.id.button_forward, v -> selected().skipForward());
        onClick(R.id.button_play_all, v -> trackGroup.onPlay(0, -1));
        onClick(R.id.button_stop_all, v -> trackGroup.onMediaStop());
        onClick(R.id.button_mark_start, v -> selected().syncCursor());
        onClick(R.id.button_mark_end, v -> selected().syncFromPlayback());
        onClick(R.id.button_tool, v -> trackGroup.setSelectedTool(
                trackGroup.getSelectedTool() == ToolMode.SCROLL_TOOL ? ToolMode.TIME_MOVE_TOOL : ToolMode.SCROLL_TOOL));
        onClick(R.id.button_add_track, v -> trackGroup.addTrack());
        onClick(R.id.button_track_menu, v -> selected().openTrackMenu());
        handler.post(refresh);
    }

    private void onClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    private AudioTrackView selected() {
        return trackGroup.getSelectedWaveTrack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openingFile = false;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        trackGroup.onMediaStop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_DOCUMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            openUri(data.getData());
        }
    }

    /** Copies a picked document or media item into the temp folder and opens it. */
    public void openUri(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        File copy = new File(getExternalFilesDir(null) + TEMP_PATH, new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            showError("ReadError", getText(R.string.read_error), e);
            return;
        }
        openFile(copy.getAbsolutePath());
    }

    /** Opens a chosen file into the selected track. */
    public void openFile(String path) {
        selected().loadTrack(path, 0, false);
    }

    /** The per-track menu: open a file, the library, mute, collapse, reload, clear, delete. */
    public void openTrackMenu(int trackId) {
        final AudioTrackView track = trackGroup.getAudioTrackMap().get(trackId);
        if (track == null) {
            return;
        }
        final boolean muted = AudioEngine.isMuted(trackId);
        String[] items = {getString(R.string.open_file), getString(R.string.library), getString(muted ? R.string.unmute : R.string.mute),
                getString(R.string.collapse), getString(R.string.reload), getString(R.string.clear), getString(R.string.delete)};
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.track) + " " + (trackGroup.getTrackIndexOfID(trackId) + 1))
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0: track.pickAudioFile(); break;
                        case 1: track.openLibrary(); break;
                        case 2: if (muted) track.unmuteTrack(); else track.muteTrack(); break;
                        case 3: track.toggleVisibility(); break;
                        case 4: track.refreshTrack(); break;
                        case 5: track.confirmClear(); break;
                        default: track.confirmDelete(); break;
                    }
                })
                .show();
    }

    /** Reads the track's file again. */
    public void refreshTrack(int trackId) {
        AudioTrackView track = trackGroup.getAudioTrackMap().get(trackId);
        if (track != null && track.getSoundFilePath() != null) {
            track.loadTrack(track.getSoundFilePath(), track.getTrackTimeOffset(), false);
        }
    }

    public void showTrackSettings(int trackId) {
    }

    public void onSoundFileLoaded(SoundFile soundFile) {
        trackGroup.invalidateAll();
    }

    public void onStartMarkerChanged(int px) {
        startMarkerPx = px;
    }

    public void onEndMarkerChanged(int px) {
        endMarkerPx = px;
    }

    public void onPlayheadMoved() {
        infoView.setText(String.format(Locale.US, "%.2f", getPlaybackPosition() / 1000.0));
    }

    public void updatePlayButton(boolean playing) {
        playButton.setText(playing ? R.string.pause : R.string.play);
    }

    public void showError(String tag, CharSequence message, Exception e) {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Asks for the audio read permission when it is missing. */
    public boolean hasReadPermission() {
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{permission}, 0);
        return false;
    }

    /** Set before leaving for a file picker, so coming back is not taken as a new visit. */
    public void setOpeningFile(boolean opening) {
        openingFile = opening;
    }

    public int getAccentColor() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("MUSICPLAYER_COLOR", 0xFF3F51B5);
    }

    public void setTrackMuted(int trackId, boolean muted) {
        AudioEngine.setTrackMuted(trackId, muted);
    }

    public void seekTrack(int trackId, double ms) {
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
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getStartPath() {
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
