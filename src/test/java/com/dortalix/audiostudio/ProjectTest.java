/*
 * Robolectric tests that save the main screen's tracks as a named project and open it again.
 * projects() presses the Projects button, picks save (0) or open (1), and builds the
 * ActivityProject from the intent main started. save() types a name and expects the screen to
 * finish. open() clicks the list entry with that name, then runs the posted work. The two source
 * files are 1 s constant WAVs at different levels, and only their paths are compared after
 * reopening.
 */
package com.dortalix.audiostudio;

import static com.dortalix.audiostudio.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ActivityMain main;
    private File a, b;

    @Before
    public void start() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        a = TestAudio.constant(dir.newFile("a.wav"), 44100, 1.0, 1000);
        b = TestAudio.constant(dir.newFile("b.wav"), 44100, 1.0, 2000);
    }

    private List<AudioTrackView> tracks() {
        // A fresh list of the map's values in its iteration order, built on each call so it shows
        // the tracks as they are after an open.
        return new ArrayList<>(main.trackGroup.getAudioTrackMap().values());
    }

    /** Projects button, then save or open; returns the project screen it starts. */
    private ActivityProject projects(int which) {
        main.findViewById(R.id.button_projects).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // Takes the intent main just started, so each projects() call needs its own button press.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityProject.class, next).setup().get();
    }

    private void save(String name) {
        ActivityProject screen = projects(0);
        ((EditText) screen.findViewById(R.id.projectName)).setText(name);
        screen.findViewById(R.id.projectSave).performClick();
        assertTrue(screen.isFinishing());
    }

    private void open(String name) {
        ActivityProject screen = projects(1);
        ListView list = screen.findViewById(R.id.projectList);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(name)) shadowOf(list).performItemClick(i);
        assertTrue(screen.isFinishing());
        // Runs the main screen's posted loading work after the project screen closes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSavedProjectOpensAgainWithItsFilesOffsetsVolumesAndZoom() {
        TestAudio.load(tracks().get(0), a);
        TestAudio.load(tracks().get(1), b);
        tracks().get(1).onValueChanged(-500);
        tracks().get(0).setVolume(0.5f, true);
        // One step down from the loaded level of 3, so the zoom to be restored is 2.
        tracks().get(0).onPlaybackPaused();
        save("duo");
        // Clearing the tracks means every value checked below has to come from the saved project.
        for (AudioTrackView t : tracks()) t.clearTrack();
        assertNull(tracks().get(0).getSoundFile());

        open("duo");
        List<AudioTrackView> opened = tracks();
        assertEquals(2, opened.size());
        // Files load in the background, so both tracks must have a sound file before their paths
        // are read.
        waitFor(() -> opened.get(0).getSoundFile() != null && opened.get(1).getSoundFile() != null);
        assertEquals(a.getAbsolutePath(), opened.get(0).getSoundFilePath());
        assertEquals(b.getAbsolutePath(), opened.get(1).getSoundFilePath());
        assertEquals(0, opened.get(0).getTrackTimeOffset());
        assertEquals(-500, opened.get(1).getTrackTimeOffset());
        // 25 for the 0.5 volume set on track 0, and 50 for track 1, which was left untouched.
        assertEquals(25, opened.get(0).getVolumeProgress());
        assertEquals(50, opened.get(1).getVolumeProgress());
        assertEquals(2, main.trackGroup.getZoomLevel());
        assertEquals(2, opened.get(1).getPlayerPos());
    }

    @Test
    public void anEmptyNameIsRefused() {
        ActivityProject screen = projects(0);
        screen.findViewById(R.id.projectSave).performClick();
        // With no name typed, the screen stays open and a project_name_needed toast is shown.
        assertFalse(screen.isFinishing());
        assertEquals(main.getString(R.string.project_name_needed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoProjectsAreKeptApart() {
        TestAudio.load(tracks().get(0), a);
        save("first");
        // Loading b into the same track after the first save must not change what "first" holds.
        TestAudio.load(tracks().get(0), b);
        save("second");
        open("first");
        // Each open reloads its file in the background, so wait before reading the path.
        waitFor(() -> tracks().get(0).getSoundFile() != null);
        assertEquals(a.getAbsolutePath(), tracks().get(0).getSoundFilePath());
        open("second");
        waitFor(() -> tracks().get(0).getSoundFile() != null);
        assertEquals(b.getAbsolutePath(), tracks().get(0).getSoundFilePath());
    }
}
