/*
 * Maps a color index to a gradient drawable resource: 0 through 8 select red_gradient,
 * green_gradient, blue_gradient, yellow_gradient, grey_gradient, orange_gradient, purple_gradient,
 * aqua_gradient and brown_gradient in that order, and any other value returns 0. The method is
 * static, so no Activity instance is needed to call it.
 */
package com.cyvavik.driveline;

import android.app.Activity;

import com.com.charterapps.driveline.R;

public class GradientDrawables extends Activity {
    public static int getGradientResource (int color) {
        switch (color) {
            case 0:
                return R.drawable.red_gradient;
            case 1:
                return R.drawable.green_gradient;
            case 2:
                return R.drawable.blue_gradient;
            case 3:
                return R.drawable.yellow_gradient;
            case 4:
                return R.drawable.grey_gradient;
            case 5:
                return R.drawable.orange_gradient;
            case 6:
                return R.drawable.purple_gradient;
            case 7:
                return R.drawable.aqua_gradient;
            case 8:
                return R.drawable.brown_gradient;
        }
        return 0;
    }
}
