/*
 * Keeps an ordered, growable list of effect presets and finds them by position or by name. Name
 * lookups compare each stored preset's getPresetName, and getFxNames returns those names in
 * insertion order.
 */
package com.dortalix.audiostudio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class ListPresetFx {
    ArrayList<PresetFx> mPresetList;

    public ListPresetFx() {
        mPresetList = new ArrayList<>();
    }

    public void addPreset(PresetFx preset) {
        mPresetList.add(preset);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..count-1; the empty string comes
     * back only when a null preset was stored at that index.
     */
    public String getFxName(int idx) {
        PresetFx preset = mPresetList.get(idx);
        if(preset != null) {
            return preset.getPresetName();
        } else {
            return "";
        }
    }

    public String[] getFxNames() {
        String arrPresets[] = new String[mPresetList.size()];
        int idx = 0;
        for (PresetFx preset : mPresetList) {
            arrPresets[idx] = preset.getPresetName();
            idx++;
        }
        return arrPresets;
    }

    /**
     * Returns the first preset in insertion order whose name matches character for character, or
     * null when the list is empty or nothing matches.
     */
    public PresetFx getPreset(String name) {
        if(mPresetList.size() == 0)
            return null;
        for (PresetFx preset : mPresetList) {
            if (preset.getPresetName().contentEquals(name)) {
                return preset;
            }
        }
        return null;
    }

    public int getPresetCount() {
        return mPresetList.size();
    }

    /**
     * Removes every preset with the given name, not just the first; Objects.equals also lets a
     * null name match presets with no name.
     */
    public void removePreset (String name) {
        Iterator<PresetFx> iter = mPresetList.iterator();
        while (iter.hasNext()) {
            if (Objects.equals(iter.next().getPresetName(), name)) {
                iter.remove();
            }
        }
    }

    public void removePreset (PresetFx preset) {
        mPresetList.remove(preset);
    }
}
