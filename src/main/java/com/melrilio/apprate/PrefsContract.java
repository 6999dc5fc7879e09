/*
 * Holds the fixed key names for storing and reading rating-prompt state: the preferences file
 * name, the launch count, the first-launch date, the opt-out flag and the crash flags.
 */
package com.melrilio.apprate;

public class PrefsContract {
    public static final String SHARED_PREFS_NAME = "apprate_prefs";
    public static final String PREF_LAUNCH_COUNT = "launch_count";
    public static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    public static final String PREF_DATE_FIRST_LAUNCH = "date_firstlaunch";
    public static final String PREF_APP_HAS_CRASHED = "pref_app_has_crashed";
    public static final String PREF_DONT_SHOW_IF_CRASHED = "pref_dont_show_if_crashed";
}
