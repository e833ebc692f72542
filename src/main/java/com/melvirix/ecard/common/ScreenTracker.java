package com.melvirix.ecard.common;

import com.melvirix.ecard.logging.Logger;

/** Records which screen the user has reached (analytics screen names), here to the app log. */
public class ScreenTracker {

    private static final String TAG = "ScreenTracker";

    public static void track(String screenName) {
        // Written only to the info log.
        Logger.info(TAG, "screen: " + screenName);
    }
}
