/*
 * Steps through a queue of screen settings, advancing one step per tap on the test view. Each step
 * sets brightness, text, and either a background color or a sized image. getTestView inflates the
 * view once and shows the first setting immediately; start then installs the tap handler. When the
 * queue runs out, the brightness read at construction is restored and the completion handler runs.
 */
package com.renratro.diag.diagnostics.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.diag.engine.R;
import com.renratro.diag.engine.model.ScreenDiagSettingItem;
import com.renratro.diag.engine.util.DisplayUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DisplayTester {
  /**
   * Held weakly so this tester does not keep the activity reachable.
   */
  private final WeakReference<Activity> activityWeakReference;
  private final float mUserSetValue;

  private final Queue<ScreenDiagSettingItem> screenSettings = new LinkedList<>();
  private View testView;
  private TextView textView;
  private ImageView imageView;
  private Runnable completionHandler;

  public DisplayTester(Activity activityContext, List<ScreenDiagSettingItem> settings) {
    this.activityWeakReference = new WeakReference<>(activityContext);
    screenSettings.addAll(settings);
    // Captured before any setting changes brightness, so this is the value restored at the end.
    mUserSetValue = DisplayUtil.getCurrentBrightness(activityContext);
  }

  public View getTestView() {
    Activity activity = activityWeakReference.get();
    if (activity == null) {
      throw new IllegalStateException(
          "Activity context is null, but is needed to create TestView LayoutInflater !");
    }
    if (testView == null) {
      LayoutInflater layoutInflater =
          (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      testView = layoutInflater.inflate(R.layout.touchviewlayout, null);
      textView = testView.findViewById(R.id.textView);
      imageView = testView.findViewById(R.id.ivTouchViewLayout);
      handleInteraction(testView, screenSettings);
    }
    return testView;
  }

  /**
   * getTestView must have run first, since testView is null until then.
   */
  public void start(Runnable completionHandler) {
    this.completionHandler = completionHandler;
    // With three settings, the first shows on inflation, two taps show the second and third, and a
    // third tap restores brightness and completes.
    testView.setOnClickListener(view -> handleInteraction(view, screenSettings));
  }

  public void stop() {}

  private void handleInteraction(View view, Queue<ScreenDiagSettingItem> screenSettings) {
    Activity activity = activityWeakReference.get();
    // An empty settings list reaches this branch during inflation, before start sets a handler, so
    // completion then waits for the first tap.
    if (screenSettings.isEmpty()) {
      DisplayUtil.setBrightness(activity, mUserSetValue);
      notifyCompletion();
    } else {
      ScreenDiagSettingItem settingItem = screenSettings.poll();
      DisplayUtil.setBrightness(activity, settingItem.brightnessLevel);
      textView.setText(settingItem.textMessage);
      textView.setGravity(settingItem.textGravity);
      if (settingItem instanceof ScreenDiagSettingItem.ImageSettings) {
        ScreenDiagSettingItem.ImageSettings imageSettings =
            (ScreenDiagSettingItem.ImageSettings) settingItem;
        imageView.setVisibility(View.VISIBLE);
        view.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = imageSettings.height;
        params.width = imageSettings.width;
        imageView.setLayoutParams(params);
        imageView.setImageDrawable(imageSettings.drawable);
      } else {
        // Any item that is not ImageSettings must be ColorSettings, or this cast throws
        // ClassCastException.
        ScreenDiagSettingItem.ColorSettings colorSettings =
            (ScreenDiagSettingItem.ColorSettings) settingItem;
        imageView.setVisibility(View.GONE);
        view.setBackgroundColor(colorSettings.bgColor);
      }
      textView.setTextColor(settingItem.textColor);
    }
  }

  private void notifyCompletion() {
    if (completionHandler != null) {
      completionHandler.run();
    }
    // Clearing the handler means later taps on the finished queue restore brightness again but
    // never rerun completion.
    completionHandler = null;
  }
}
