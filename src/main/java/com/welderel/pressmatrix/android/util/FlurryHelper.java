/*
 * Passes events and their parameters straight to FlurryAgent. It also builds the common parameter
 * map of the profile id, as text, and the login type that LoginHelper reports.
 */
package com.welderel.pressmatrix.android.util;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.PressMatrixApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the app's events on to Flurry.
 */
public class FlurryHelper {

    public static void logEvent(String eventName, Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }

    /**
     * @return the parameters that every event carries: the profile and the
     *         login type of the user.
     */
    public static Map<String, String> collectParams() {
        Map<String, String> params = new HashMap<String, String>();
        // The config integer is turned into text because the map holds only strings, so 3 becomes
        // "3".
        params.put("profile_id", String.valueOf(PressMatrixApplication.getIntegerValue("profile_id")));
        params.put("login_type", LoginHelper.getInstance().getLoginType());
        return params;
    }
}
