package com.garnevel.smartwatch.notice;

import android.graphics.drawable.Drawable;

/**
 * One installed package shown in the settings' per-app lists.
 */
public class PInfo {
    /**
     * Fields start empty or zero rather than null, so unset values read as blank.
     */
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;
    /** True when the package is switched on ("true" in the package file). */
    public boolean isNotice;
}
