/*
 * Reads display geometry and window brightness for an Android screen. Display size comes from the
 * real-size API on API 17 and later, and from reflective raw-size calls before that. If reflection
 * fails it comes from getSize. Brightness is read and written through the activity window's layout
 * attributes.
 */
package com.renratro.diag.engine.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.renratro.diag.statistic.DiagLogger;

import java.lang.reflect.Method;
import java.util.Objects;

public class DisplayUtil {

    public static Size getDisplaySize(Display display) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            // The result is given in landscape orientation: when rotation is 0 or 180 degrees the
            // axes are swapped, so a 1080x1920 reading becomes Size(1920, 1080).
            return isDisplayLandscape(display) ? Size.fromPoint(realSize) : new Size(realSize.y, realSize.x);
        } else {
            Method mGetRawH;
            Method mGetRawW;
            Point realSize;
            int rawWidth;
            int rawHeight;

            try {
                mGetRawH = Display.class.getMethod("getRawHeight");
                mGetRawW = Display.class.getMethod("getRawWidth");

                rawWidth = (Integer) mGetRawW.invoke(display);
                rawHeight = (Integer) mGetRawH.invoke(display);

                // Height goes in the width slot and width in the height slot, as in the portrait
                // case above.
                return new Size(rawHeight, rawWidth);

            } catch (Exception e) {
                // Any reflection failure is logged, and the size falls back to getSize, taken
                // without swapping.
                DiagLogger.throwable(e);
                realSize = new Point();
                display.getSize(realSize);
                return Size.fromPoint(realSize);
            }
        }

    }

    public static boolean isDisplayLandscape(Display display) {
        int rotation = display.getRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }
    
    public static int getNumberOfDisplay(Context context) {
        DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Throws NullPointerException if no display service is returned.
        return Objects.requireNonNull(mDisplayManager).getDisplays().length;
    }

    /**
     * The window's brightness, 0 to 1, or a negative value while the window follows the system
     * brightness.
     */
    public static float getCurrentBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * Sets the window's brightness; a negative value hands it back to the system. Does nothing
     * without an activity.
     */
    public static void setBrightness(Activity activity, float brightness) {
        if (activity == null) {
            return;
        }
        // The attributes must be written back with setAttributes for the change to take effect.
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        activity.getWindow().setAttributes(attributes);
    }
}
