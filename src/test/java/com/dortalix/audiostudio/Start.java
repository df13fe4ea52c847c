/*
 * Renders the main screen for inspection. It builds ActivityMain through create, start and resume
 * at 800x600 dp, can open an audio file named by the audio property into the first track, and
 * writes the drawn window to target/start.png. Native graphics mode makes drawing produce real
 * pixels.
 */
package com.dortalix.audiostudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android would (the README's start command): ActivityMain through its
 * lifecycle, an audio file from -Daudio=PATH opened into track 1, and the window drawn to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class Start {
    @Test
    public void start() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String audio = System.getProperty("audio");
        // An unset or empty property skips loading. The wait also ends if the activity is
        // finishing or any alert dialog is showing, so a file that fails to open still gets drawn
        // instead of timing out.
        if (audio != null && !audio.isEmpty()) {
            AudioTrackView track = main.trackGroup.getAudioTrackMap().get(0);
            track.loadTrack(new File(audio).getAbsolutePath(), 0, false);
            TestAudio.waitFor(() -> track.getSoundFile() != null || main.isFinishing()
                    || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        View root = main.getWindow().getDecorView();
        // One draw, then one idle pass through waitFor, lets work posted while drawing run before
        // the final capture.
        TestAudio.draw(main);
        TestAudio.waitFor(() -> true);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory. PNG is lossless, so
        // the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew the main screen to target/start.png");
    }
}
