/*
 * Lists the device's audio files from the media store, sorted by display name, and hands the
 * tapped one to the main screen. The query fills two lists, ids and names, in the same order, so
 * one list position indexes both. A tap builds a content URI from the id, passes it to
 * ActivityMain.openUri and finishes. The static current field points at the live instance from
 * onCreate until onDestroy.
 */
package com.dortalix.audiostudio;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's audio files, from the media store; the one tapped is opened into the main screen's
 * selected track.
 */
public class ActivityLibrary extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object.
     */
    private static ActivityLibrary current;
    private final List<Long> ids = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public static Activity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_library);
        new AdManager(this, BillingManager.isProEnabled());
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME};
        // Column 0 is the id and column 1 the display name, matching the getLong and getString
        // indexes below.
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Audio.Media.DISPLAY_NAME)) {
            // A null cursor leaves both lists empty, so the screen shows an empty list.
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(c.getString(1));
            }
        }
        ListView list = findViewById(R.id.libraryList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(position));
            // The main screen must still exist, since getInstance returns the static instance as
            // it stands.
            ActivityMain.getInstance().openUri(uri);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer instance has replaced it.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
