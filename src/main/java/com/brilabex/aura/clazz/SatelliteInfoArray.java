/*
 * Collects SatelliteInfo entries in insertion order. list returns the same backing list, so
 * changes made through it show up in this object.
 */
package com.brilabex.aura.clazz;

import java.util.ArrayList;
import java.util.List;

/**
 * The satellites of one status report, handed to the engine as a whole.
 */
public class SatelliteInfoArray {
    private final List<SatelliteInfo> mSatellites = new ArrayList<>();

    public SatelliteInfoArray() {
    }

    public SatelliteInfoArray(SatelliteInfo satellite) {
        add(satellite);
    }

    public void add(SatelliteInfo satellite) {
        mSatellites.add(satellite);
    }

    public List<SatelliteInfo> list() {
        return mSatellites;
    }
}
