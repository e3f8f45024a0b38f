/*
 * Builds a tester with a colour screen and an image screen, starts it with a completion callback,
 * and clicks through. Each click advances one screen. The click on the last screen restores the
 * window brightness and completes.
 */
package com.renratro.diag.diagnostics.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.diag.engine.R;
import com.renratro.diag.engine.model.ScreenDiagSettingItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTesterTest {

    @Test
    public void eachTapShowsTheNextScreenThenRestoresBrightnessAndCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Read before starting, so the final assertion can compare the restored brightness with
        // it.
        float initialBrightness = activity.getWindow().getAttributes().screenBrightness;
        ColorDrawable image = new ColorDrawable(Color.RED);
        DisplayTester tester = new DisplayTester(activity, Arrays.asList(
                ScreenDiagSettingItem.getColorSettings(Color.BLUE, Color.WHITE, "blue", Gravity.CENTER, 0.2f),
                ScreenDiagSettingItem.getImageSettings(image, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Color.BLACK, "image", Gravity.BOTTOM, 1f)));
        View view = tester.getTestView();
        // An array, so the lambda can set it even though captured locals must be effectively
        // final.
        boolean[] done = {false};
        tester.start(() -> done[0] = true);
        TextView text = view.findViewById(R.id.textView);
        ImageView imageView = view.findViewById(R.id.ivTouchViewLayout);

        assertEquals("blue", text.getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(View.GONE, imageView.getVisibility());
        // The colour screen's last argument shows up as the window brightness.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0f);

        view.performClick();
        assertEquals("image", text.getText().toString());
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        assertSame(image, imageView.getDrawable());
        // The image view, hidden on the colour screen, is now shown with the same drawable
        // instance.
        assertEquals(View.VISIBLE, imageView.getVisibility());
        assertFalse(done[0]);

        view.performClick();
        // The second click, made on the last screen, runs the completion callback.
        assertTrue(done[0]);
        assertEquals(initialBrightness, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
