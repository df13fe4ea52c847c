/*
 * Robolectric tests of the ways a track gets its audio. A low-rate WAV is loaded directly. An MP3
 * and an OGG come back from the system document picker. A file is chosen in the DialogFile
 * browser, and an entry is chosen from ActivityLibrary, backed by the Media provider below. A
 * broken MP3 and an unknown extension must each give their own message. Content URIs are served by
 * registering test resources from /audio/ with the shadow content resolver. assertOpened waits for
 * the engine to report a duration, then checks the sample rate, the duration within a tolerance
 * and a non-empty selection.
 */
package com.dortalix.audiostudio;

import static com.dortalix.audiostudio.TestAudio.load;
import static com.dortalix.audiostudio.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class OpenAudioTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ActivityMain main;
    private AudioTrackView track;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Every load in these tests goes into this selected track.
        track = main.trackGroup.getSelectedWaveTrack();
    }

    private InputStream resource(String name) {
        return getClass().getResourceAsStream("/audio/" + name);
    }

    /** Track menu, "Open file", then the system picker answers with the document. */
    private void pickDocument(String name) {
        // The URI only has to match the key given to registerInputStream on the next line.
        Uri uri = Uri.parse("content://com.example.documents/document/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, resource(name));
        main.findViewById(R.id.button_track_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 of the track menu must start an ACTION_OPEN_DOCUMENT picker for a result.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker with RESULT_OK and the document URI as its data.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The track menu was itself an alert dialog, so the latest alert is not null here. The
        // wait also ends if an error alert is showing, so a failed open fails in assertOpened and
        // does not hang here.
        waitFor(() -> track.getSoundFile() != null || ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void assertOpened(double seconds) {
        // Non-MP3 files must match their length to within 5 ms.
        assertOpened(seconds, 5);
    }

    /** MP3 frames add the encoder's delay and padding, up to about 0.1 s. */
    private void assertOpened(double seconds, double toleranceMs) {
        waitFor(() -> ActivityMain.getDuration(track.getTrackId()) > 0);
        // The sound file reports 44100 Hz even for the 22050 Hz source below.
        assertEquals(44100, track.getSoundFile().getSampleRate());
        assertEquals(seconds * 1000, ActivityMain.getDuration(track.getTrackId()), toleranceMs);
        assertTrue(track.getSelectionWidth() > 0);
    }

    @Test
    public void aMonoWavAt22050HzOpensAtTheProjectRate() throws Exception {
        load(track, TestAudio.sine(dir.newFile("low.wav"), 22050, 1, 1.5, 440, 10000));
        assertOpened(1.5);
    }

    @Test
    public void anMp3FromTheSystemPickerOpens() {
        pickDocument("tone.mp3");
        // 100 ms tolerance, for the frames MP3 encoding adds.
        assertOpened(1.5, 100);
    }

    @Test
    public void anOggFromTheSystemPickerOpens() {
        pickDocument("tone.ogg");
        assertOpened(2.0);
    }

    @Test
    public void theFileBrowserReturnsAFileThatOpens() throws Exception {
        File folder = dir.newFolder("music");
        TestAudio.sine(new File(folder, "song.wav"), 44100, 2, 1.0, 440, 10000);
        // START_PATH sets the folder the browser lists.
        Intent intent = new Intent().putExtra("START_PATH", folder.getAbsolutePath());
        DialogFile browser = Robolectric.buildActivity(DialogFile.class, intent).setup().get();
        ListView list = browser.findViewById(R.id.fileList);
        // The parent entry ".." is listed first, then the folder's files.
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("song.wav", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        // Choosing a file finishes the browser, and the load then reaches the main screen's track.
        assertTrue(browser.isFinishing());
        waitFor(() -> track.getSoundFile() != null);
        assertOpened(1.0);
    }

    /** The media store, with one audio file. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals("_id") ? (Object) 7L : "tone.ogg";
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void theLibraryListsTheDevicesAudioAndOpensTheChosenFile() {
        // Registered under the "media" authority, so the library's query reaches this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // The library's choice of the row with id 7 must resolve to this URI to get the OGG data.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/media/7"), resource("tone.ogg"));
        main.findViewById(R.id.button_track_menu).performClick();
        // Item 1 of the track menu starts the library screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityLibrary library = Robolectric.buildActivity(ActivityLibrary.class, next).setup().get();
        ListView list = library.findViewById(R.id.libraryList);
        assertEquals("tone.ogg", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        waitFor(() -> track.getSoundFile() != null);
        assertOpened(2.0);
    }

    @Test
    public void aBrokenMp3AndAnUnknownExtensionGiveTheirMessages() throws Exception {
        File broken = dir.newFile("broken.mp3");
        java.nio.file.Files.write(broken.toPath(), new byte[5000]);
        track.loadTrack(broken.getAbsolutePath(), 0, false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Zero bytes under an .mp3 name give the read error and leave the track empty.
        assertEquals(main.getString(R.string.read_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(track.getSoundFile());

        File text = dir.newFile("notes.txt");
        track.loadTrack(text.getAbsolutePath(), 0, false);
        // The read-error alert is still the latest one until the new alert appears, so the wait
        // keys on the extension appearing in the message.
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("txt"));
        assertEquals(main.getString(R.string.bad_extension_error) + " txt",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Runs any UI work still posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
