/*
 * Converts dp to pixels and writes analytics events to the log.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;

public class Util {
    public static int dipToPixel2(Context context, int dip) {
        // Rounds dip times density: 3 dip at density 2.75 is 8.25, giving 8.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static int dipToPixel2(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showEvent(EventMapData data) {
        // Logs at info level under tag Event as the three fields separated by spaces.
        Log.i("Event", data.page_type + " " + data.page_name + " " + data.cli_res_type);
    }
}
