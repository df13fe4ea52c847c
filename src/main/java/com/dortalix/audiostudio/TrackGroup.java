/*
 * Tracks live in a LinkedHashMap in the order they were added, which is also the order of their
 * rows in the view, so the first-added track is the one picked whenever the group needs a single
 * track. Scrolling and zooming done on one track are copied to the others, and play and stop loop
 * over the tracks while ActivityMain holds the playing state. Each new group replaces the one
 * getInstance returns.
 */
package com.dortalix.audiostudio;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The project's tracks: their rows in the track area, the selected track and tool, the zoom level
 * and scroll shared by all tracks, and the sample rate every track is converted to.
 */
public class TrackGroup {
    public static TrackGroup This;

    private final ViewTrackGroup view;
    private final Map<Integer, AudioTrackView> tracks = new LinkedHashMap<>();
    private final int mainSampleRate;
    /**
     * addTrack increments it once per track, so addTrack never reuses the id of a removed track.
     */
    int nextId = 0;
    private int selectedTrack = 0;
    private ToolMode selectedTool = ToolMode.SCROLL_TOOL;
    private int zoomLevel = 3;
    private int scrollOffset = 0;
    private boolean zooming = false;

    public TrackGroup(ViewTrackGroup view, int mainSampleRate) {
        this.view = view;
        this.mainSampleRate = mainSampleRate;
        This = this;
    }

    public static TrackGroup getInstance() {
        return This;
    }

    public int getMainSampleRate() {
        return mainSampleRate;
    }

    /** Adds an empty track row at the bottom and selects it. */
    public AudioTrackView addTrack() {
        AudioTrackView track = new AudioTrackView(view.getContext(), null);
        track.setId(nextId++);
        // Registered before the height pass and the selection, because both of them loop over the
        // map.
        tracks.put(track.getTrackId(), track);
        view.addView(track);
        updateTracksVisibility();
        setSelectedTrack(track.getTrackId());
        return track;
    }

    public void removeTrack(int trackId) {
        AudioTrackView track = tracks.remove(trackId);
        if (track != null) {
            view.removeView(track);
        }
        // The first remaining track takes over; removing the last track leaves the removed id
        // selected, and getSelectedWaveTrack then returns null.
        if (selectedTrack == trackId && !tracks.isEmpty()) {
            setSelectedTrack(tracks.keySet().iterator().next());
        }
    }

    /**
     * The live map, so callers change the group's own tracks.
     */
    public Map<Integer, AudioTrackView> getAudioTrackMap() {
        return tracks;
    }

    public int getTrackIndexOfID(int trackId) {
        // Copies the keys on every call; a track not in the group gives -1.
        return new ArrayList<>(tracks.keySet()).indexOf(trackId);
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

    public void setSelectedTrack(int trackId) {
        selectedTrack = trackId;
        for (AudioTrackView track : tracks.values()) {
            track.setSelected(track.getTrackId() == trackId);
        }
    }

    public AudioTrackView getSelectedWaveTrack() {
        return tracks.get(selectedTrack);
    }

    public void setSelectedTool(ToolMode tool) {
        selectedTool = tool;
        for (AudioTrackView track : tracks.values()) {
            track.setSelectedTool(tool);
        }
    }

    public ToolMode getSelectedTool() {
        return selectedTool;
    }

    public void invalidateAll() {
        for (AudioTrackView track : tracks.values()) {
            track.requestLayout();
            track.invalidate();
        }
    }

    /** A shown track gets its full height, a collapsed one only its header rows. */
    public void updateTracksVisibility() {
        // 160 dp, so a density of 2 gives 320 pixels.
        int fullHeight = (int) (AudioTrackView.density * 160);
        for (AudioTrackView track : tracks.values()) {
            int height = track.isShown() ? fullHeight : track.getTrackHeight();
            track.setLayoutHeight(height);
            track.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
    }

    /** A track scrolled to offsetPx; the other tracks follow. */
    public void setScrollOffset(int trackId, int offsetPx) {
        // The track that scrolled is left alone; only the others are moved to its offset.
        scrollOffset = offsetPx;
        for (AudioTrackView track : tracks.values()) {
            if (track.getTrackId() != trackId) {
                track.scrollTo(offsetPx);
            }
        }
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /** The first track with a sound file sets the time scale of the group. */
    private AudioTrackView reference() {
        // The conversions below return 0 while no track has a sound file.
        for (AudioTrackView track : tracks.values()) {
            if (track.getSoundFile() != null) {
                return track;
            }
        }
        return null;
    }

    public int milliSeconds2Pixels(int ms) {
        AudioTrackView track = reference();
        return track == null ? 0 : track.pixelsToPosition(ms);
    }

    public double pixelsToSeconds(int trackIndex, int px) {
        AudioTrackView track = reference();
        return track == null ? 0 : track.positionToSeconds(px);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** One track zoomed to level; the other tracks zoom the same way. */
    public void adjustZoomLevel(int level) {
        zoomLevel = level;
        // A call made while the loop below runs only records the level and returns, so the loop
        // never starts again inside itself.
        if (zooming) {
            return;
        }
        zooming = true;
        for (AudioTrackView track : tracks.values()) {
            if (track.getSoundFile() == null) {
                continue;
            }
            // Each track with a sound file is stepped one call at a time: onPlaybackPaused while
            // getPlayerPos is above the level, onHandleReleasedRight while it is below.
            while (track.getPlayerPos() > level) {
                track.onPlaybackPaused();
            }
            while (track.getPlayerPos() < level) {
                track.onHandleReleasedRight();
            }
        }
        zooming = false;
    }

    /** Seeks every track to the timeline position ms. */
    public void setPlayerPos(int ms, AudioTrackView source) {
        // Every track, the source included, gets the same seekRelative call.
        for (AudioTrackView track : tracks.values()) {
            track.seekRelative(ms);
        }
    }

    /** Plays every track that has a sound file (trackId -1) or the one track, from the current position. */
    public void onPlay(int startPx, int trackId) {
        for (AudioTrackView track : tracks.values()) {
            if (track.getSoundFile() != null && (trackId == -1 || trackId == track.getTrackId())) {
                // A playing track pauses instead (startPlayback toggles); the others start.
                boolean playing = ActivityMain.isTrackPlaying(track.getTrackId());
                track.startPlayback(startPx, true);
                if (!playing) {
                    ActivityMain.onPlayPauseStop(track.getTrackId(), 1);
                }
            }
        }
    }

    public void onMediaStop() {
        for (AudioTrackView track : tracks.values()) {
            // Every track is told to stop, with or without a sound file.
            track.stopPlayback(true);
        }
    }

    public boolean isPlaying() {
        // The group keeps no playing flag of its own; ActivityMain answers.
        return ActivityMain.isPlaying();
    }
}
