/*
 * Immutable description of one display-test screen, in two variants. ImageSettings carries a
 * drawable with a width and height, and ColorSettings carries a background colour. Both share the
 * brightness and text fields of the base class. Code outside the package builds them only through
 * the two static factories, because every constructor here is package-private.
 */
package com.renratro.diag.engine.model;

import android.graphics.drawable.Drawable;

/**
 * One step of the display test: the screen brightness, a message and either an image or a
 * background colour.
 */
public abstract class ScreenDiagSettingItem {
    public final float brightnessLevel;
    public final String textMessage;
    public final int textGravity;
    public final int textColor;

    /**
     * Package-private on an abstract class, so only classes in this package, such as the two
     * nested variants, can extend it.
     */
    ScreenDiagSettingItem(float brightnessLevel, String textMessage, int textGravity, int textColor) {
        this.brightnessLevel = brightnessLevel;
        this.textMessage = textMessage;
        this.textGravity = textGravity;
        this.textColor = textColor;
    }

    public static ScreenDiagSettingItem getImageSettings(Drawable drawable, int width, int height, int textColor,
                                                         String text, int gravity, float brightness) {
        // The factory takes brightness last while the base constructor takes it first.
        // ImageSettings reorders the arguments for super, so callers must follow the factory's
        // order.
        return new ImageSettings(drawable, width, height, textColor, text, gravity, brightness);
    }

    public static ScreenDiagSettingItem getColorSettings(int bgColor, int textColor, String text, int gravity,
                                                         float brightness) {
        // Same reordering as the image factory: the colours come first and brightness last.
        return new ColorSettings(bgColor, textColor, text, gravity, brightness);
    }

    public static class ImageSettings extends ScreenDiagSettingItem {
        public final Drawable drawable;
        public final int width;
        public final int height;

        ImageSettings(Drawable drawable, int width, int height, int textColor, String text, int gravity,
                      float brightness) {
            super(brightness, text, gravity, textColor);
            this.drawable = drawable;
            this.width = width;
            this.height = height;
        }
    }

    public static class ColorSettings extends ScreenDiagSettingItem {
        public final int bgColor;

        /**
         * bgColor is kept as given, with no check; it is the only field that sets this variant
         * apart from the base.
         */
        ColorSettings(int bgColor, int textColor, String text, int gravity, float brightness) {
            super(brightness, text, gravity, textColor);
            this.bgColor = bgColor;
        }
    }
}
