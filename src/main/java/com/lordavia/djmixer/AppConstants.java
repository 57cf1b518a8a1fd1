package com.lordavia.djmixer;

/**
 * Names of the app's preferences file and of the keys kept in it.
 */
public class AppConstants {
    public static final String PREFS_NAME = "djmixer_prefs";
    public static final String PREF_LAUNCHED = "pref_launched";
    public static final String KEY_RATED = "KEY_RATED";
}
