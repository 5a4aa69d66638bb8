/*
 * Static helpers that parse a number with a fallback and test an id against the help_emag_ids
 * array of the resources.
 */
package com.welderel.pressmatrix.android.util;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;

public class Utils {

    /**
     * @return the number in the text, or the default where it isn't one.
     */
    public static long convertToLong(String value, long defaultValue) {
        try {
            // Null, empty or non-numeric text such as "1.5" throws NumberFormatException here and
            // yields the default; "12" gives 12.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return whether the id is one of the help emags of the resources.
     */
    public static boolean isHelpEmag(long id) {
        int[] helpEmagIds = PressMatrixApplication.getApplicationInstance().getResources()
                .getIntArray(R.array.help_emag_ids);
        for (int helpEmagId : helpEmagIds) {
            if (helpEmagId == id) {
                return true;
            }
        }
        return false;
    }
}
