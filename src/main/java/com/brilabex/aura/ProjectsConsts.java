/*
 * Every id returns null, so callers take null to mean that no project-specific value is set.
 */
package com.brilabex.aura;

/**
 * Constants that differ between the projects built from this code, by id (10: a data folder name
 * of its own). This project sets none of them.
 */
public class ProjectsConsts {
    public static String getString(int id) {
        return null;
    }
}
