package com.cyvavik.driveline;

/**
 * What opened SettingsActivity, passed as the "triggeredFrom" extra. Only STARTUP logs in by
 * itself with stored credentials.
 */
public enum TriggerSource {
    UNKNOWN,
    STARTUP,
    MENU_CLICK,
    TABBED_ACTIVITY_ON_RESUME
}
