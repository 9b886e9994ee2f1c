package app.prefs;

/**
 * Settings page opened from the status screen; its ordinal is sent as SETTINGS_SHOW_PAGE, which
 * PrefsActivity reads as 1 Input, 2 NTRIP, 3 Transform, 4 Display and anything else as the main page.
 */
public enum PrefsTarget {
    Main, Input, Ntrip, Transform, Display
}
