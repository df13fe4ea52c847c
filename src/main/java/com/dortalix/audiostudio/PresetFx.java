/*
 * Holds a named set of twenty float effect values and twenty matching master-tempo flags, both
 * indexed 0 to 19.
 */
package com.dortalix.audiostudio;

public class PresetFx {
    String mPresetName;

    /**
     * An index outside 0..19 throws ArrayIndexOutOfBoundsException in the getters and setters.
     */
    float[] mPresets = new float[20];
    boolean[] mMasterTempo = new boolean[20];

    public PresetFx() {
    }

    public float getPreset(int idx) {
        return mPresets[idx];
    }

    public String getPresetName () {return mPresetName;}

    public void setMasterTempo (int idx, boolean mt) {
        mMasterTempo[idx] = mt;
    }

    public void setPreset(int idx, float val) {
        mPresets[idx] = val;
    }

    public void setPresetName(String name) {
        mPresetName = name;
    }
}
