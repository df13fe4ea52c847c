/*
 * Lists the saved projects in the app's Projects folder and, depending on the mode extra, either
 * writes the main screen's current project there as JSON or reads one back and hands it to the
 * main screen. onCreate fills the list from the folder's file names. A tap on a name copies it
 * into the name field when saving, or opens that file when opening. save and open both locate
 * files through folder() and finish the activity only on success; on failure they leave a toast
 * with the exception text. The static current reference is set in onCreate and cleared in
 * onDestroy.
 */
package com.dortalix.audiostudio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saves the main screen's tracks as a named project (SelectMode.MODE_CREATE) or opens a saved one
 * (SelectMode.MODE_OPEN). Each project is a JSON file in the app's Projects folder.
 */
public class ActivityProject extends Activity {
    /**
     * The intent extra holding SelectMode.MODE_CREATE or MODE_OPEN; when it is absent the screen
     * opens projects.
     */
    public static final String EXTRA_MODE = "mode";
    /**
     * The live instance behind getCurrent; onDestroy clears it only if it still points at this
     * instance, so a newer instance that already replaced it is kept.
     */
    private static ActivityProject current;
    /**
     * Project names without their suffix, in sorted file-name order; the adapter shows this list
     * directly and click positions index into it.
     */
    private final List<String> names = new ArrayList<>();

    public static Activity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_project);
        new AdManager(this, BillingManager.isProEnabled());
        final boolean create = getIntent().getIntExtra(EXTRA_MODE, SelectMode.MODE_OPEN) == SelectMode.MODE_CREATE;
        // folder() creates the directory if needed, but list() can still return null, for example
        // on an I/O error, which leaves the list empty.
        String[] files = folder().list();
        if (files != null) {
            Arrays.sort(files);
            // Drops the last five characters, the length of ".json", so "Song.json" is shown as
            // "Song"; every file in the folder is taken to carry that suffix.
            for (String f : files) names.add(f.substring(0, f.length() - ".json".length()));
        }
        ListView list = findViewById(R.id.projectList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        final EditText nameEdit = findViewById(R.id.projectName);
        View save = findViewById(R.id.projectSave);
        // The name field and save button exist only in create mode; in open mode the list is the
        // only control.
        nameEdit.setVisibility(create ? View.VISIBLE : View.GONE);
        save.setVisibility(create ? View.VISIBLE : View.GONE);
        save.setOnClickListener(v -> save(nameEdit.getText().toString().trim()));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // In create mode a tap only fills the name field, so an existing project can be
            // overwritten by then pressing save.
            if (create) {
                nameEdit.setText(names.get(position));
            } else {
                open(names.get(position));
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private File folder() {
        File dir = new File(getExternalFilesDir(null), "Projects");
        // mkdirs runs on every call and simply returns false when the directory already exists.
        dir.mkdirs();
        return dir;
    }

    private void save(String name) {
        // The name becomes a file name directly under folder(), so empty names and names
        // containing a path separator are refused.
        if (name.isEmpty() || name.contains("/")) {
            Toast.makeText(this, R.string.project_name_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        Project project = ActivityMain.getInstance().getProject();
        try {
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < project.getCount(); i++) {
                ListItem item = project.getItem(i);
                // A track without a file is stored as an empty string, which open turns back into
                // null.
                tracks.put(new JSONObject().put("file", item.filePath == null ? "" : item.filePath)
                        .put("offset", item.timeOffsetMs).put("volume", item.volume)
                        .put("muted", item.muted).put("shown", item.shown));
            }
            String json = new JSONObject().put("zoom", project.getZoomLevel()).put("tracks", tracks).toString();
            // Files.write creates or truncates the file, so saving under an existing name replaces
            // that project.
            Files.write(new File(folder(), name + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after the write succeeded; on failure the user stays on this screen.
        finish();
    }

    private void open(String name) {
        // Tracks are built into a fresh Project, so a file that fails to parse halfway never
        // reaches the main screen.
        Project project = new Project();
        try {
            byte[] json = Files.readAllBytes(new File(folder(), name + ".json").toPath());
            JSONObject root = new JSONObject(new String(json, StandardCharsets.UTF_8));
            // The typed getters throw JSONException on a missing or mistyped key, so a file
            // lacking any field ends in the toast below.
            project.setZoomLevel(root.getInt("zoom"));
            JSONArray tracks = root.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                ListItem item = new ListItem();
                // Reverses save's encoding of a missing file path as an empty string.
                item.filePath = t.getString("file").isEmpty() ? null : t.getString("file");
                item.timeOffsetMs = t.getInt("offset");
                // The volume is stored as a JSON number and narrowed back to float here.
                item.volume = (float) t.getDouble("volume");
                item.muted = t.getBoolean("muted");
                item.shown = t.getBoolean("shown");
                project.addItem(item);
            }
        } catch (JSONException | IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        // Only a fully parsed project replaces the main screen's project.
        ActivityMain.getInstance().openProject(project);
        finish();
    }
}
