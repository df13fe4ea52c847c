/*
 * Shows a folder's contents as a tappable list and walks the file system until a file is picked.
 * onCreate builds the list and opens the start folder. Each tap goes to choose, which either calls
 * show again to rebuild the list for a folder, or passes the file's absolute path to the main
 * screen and closes. The static current field points at the live instance between onCreate and
 * onDestroy.
 */
package com.dortalix.audiostudio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file browser that starts in the folder given as START_PATH. A folder opens on a tap; a file is
 * opened into the main screen's selected track.
 */
public class DialogFile extends Activity {
    /**
     * Set in onCreate. It is cleared in onDestroy only when no newer instance has replaced it.
     */
    private static DialogFile current;
    private File folder;
    /**
     * The adapter holds this same list object. show changes it in place and then notifies the
     * adapter, so the list must never be replaced.
     */
    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    public static Activity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.dialog_file);
        new AdManager(this, BillingManager.isProEnabled());
        pathView = findViewById(R.id.filePath);
        ListView list = findViewById(R.id.fileList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        list.setAdapter(adapter);
        // The tapped label goes to choose as shown, with the "/" suffix on folders and ".."
        // unchanged.
        list.setOnItemClickListener((parent, view, position, id) -> choose(entries.get(position)));
        String start = getIntent().getStringExtra("START_PATH");
        // Without a START_PATH extra, the list starts from ActivityMain.getStartPath().
        show(new File(start != null ? start : ActivityMain.getStartPath()));
    }

    @Override
    protected void onDestroy() {
        // This check stops an older instance that is destroyed late from clearing a newer one.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /** Lists the folder: ".." first when it has a parent, then its folders, then its files. */
    private void show(File dir) {
        folder = dir;
        pathView.setText(dir.getAbsolutePath());
        entries.clear();
        // A root folder has no parent, so it gets no ".." entry. That is why choose never resolves
        // ".." to a null parent.
        if (dir.getParentFile() != null) {
            entries.add("..");
        }
        // listFiles returns null for an unreadable folder or a non-folder. The list then holds
        // only "..", if present.
        File[] files = dir.listFiles();
        if (files != null) {
            // The array is sorted once, so both passes below keep name order inside their group.
            Arrays.sort(files);
            for (File f : files) if (f.isDirectory()) entries.add(f.getName() + "/");
            for (File f : files) if (!f.isDirectory()) entries.add(f.getName());
        }
        adapter.notifyDataSetChanged();
    }

    private void choose(String entry) {
        File chosen = entry.equals("..") ? folder.getParentFile() : new File(folder, entry);
        if (chosen.isDirectory()) {
            show(chosen);
        } else {
            // The main screen's instance must exist here. The path is absolute, so it does not
            // depend on the folder being browsed.
            ActivityMain.getInstance().openFile(chosen.getAbsolutePath());
            finish();
        }
    }
}
