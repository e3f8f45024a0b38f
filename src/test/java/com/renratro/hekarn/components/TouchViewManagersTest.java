/*
 * Drives the touch-test view managers through a ReactHost and checks the single event each view
 * sends back. create builds a view with props, lets layout run for 50 ms and returns the inner
 * test view from lnrLytTestView. touch dispatches synthetic events built by Phone.touchEvent, and
 * event asserts that exactly one event came from tag 1, then returns its name and status. Timeouts
 * are checked by advancing the main looper past the timeout prop.
 */
package com.renratro.hekarn.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.hekarn.HekaRnPackage;
import com.renratro.hekarn.R;
import com.renratro.host.Phone;
import com.renratro.host.ReactHost;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchViewManagersTest {
  private final ReactHost host = new ReactHost().add(new HekaRnPackage());
  /**
   * The view from the latest create call, kept so tests can look up views outside the inner test
   * view.
   */
  private View view;

  /** Creates the view, lays it out and gives back the test view its layout holds. */
  private View create(String manager, ReadableMap props) {
    view = host.createView(manager, 1, props);
    // Layout only happens once the looper runs, and the inner view's width, used for touch
    // positions, is zero until then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return ((ViewGroup) view.findViewById(R.id.lnrLytTestView)).getChildAt(0);
  }

  /** The one event the view sent: its name and status. */
  private String event() {
    // Exactly one event, from tag 1; a second event or another tag fails the assertion.
    assertEquals(1, host.events.size());
    ReactHost.Event event = host.events.get(0);
    assertEquals(Integer.valueOf(1), event.viewTag);
    // An event without a payload is just its name, as with screenDisplayDone.
    return event.name + (event.payload == null ? "" : " " + ((ReadableMap) event.payload).getString("status"));
  }

  /** Sends one touch event of this action with a pointer at each (x, y) pair. */
  private static void touch(View view, int action, float... xy) {
    view.dispatchTouchEvent(Phone.touchEvent(action, xy));
  }

  @Test
  public void phantomTouchViewShowsItsMessageAndPassesWhenNothingTouchesItBeforeTheTimeout() {
    // With a timeout of 1 and 2 seconds of fake time, the timer ends the test with no touch, which
    // counts as a pass.
    create("PhantomTouchView", JavaOnlyMap.of("message", "Hands off", "timeout", 1));
    assertEquals("Hands off", ((TextView) view.findViewById(R.id.tvInstruction)).getText().toString());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    assertEquals("phantomTouchDone PASS", event());
  }

  @Test
  public void phantomTouchViewReportsUnderTheTagOfTheViewThatFinished() {
    create("PhantomTouchView", JavaOnlyMap.of("timeout", 1));
    // The second view has tag 2 and a timeout of 60, so it cannot fire within 2 seconds and the
    // only event must come from tag 1.
    host.createView("PhantomTouchView", 2, JavaOnlyMap.of("timeout", 60));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    assertEquals("phantomTouchDone PASS", event());
  }

  @Test
  public void singleTouchScreenViewPassesOnceEveryCellOfItsGridIsTouched() {
    // A grid format with x 2 and y 1: two cells side by side in one row.
    View testView = create("SingleTouchScreenView",
        JavaOnlyMap.of("pattern", JavaOnlyMap.of("format", JavaOnlyMap.of("x", 2, "y", 1)), "timeout", 5));

    // 10 px inside the right edge, so the move and up land in the second cell after the down in
    // the first.
    float right = testView.getWidth() - 10;
    touch(testView, MotionEvent.ACTION_DOWN, 10, 10);
    touch(testView, MotionEvent.ACTION_MOVE, right, 10);
    touch(testView, MotionEvent.ACTION_UP, right, 10);

    assertEquals("singleTouchScreenDone PASS", event());
  }

  @Test
  public void multiTouchScreenViewPassesWhenItsCellsAreHeldTogether() {
    View testView = create("MultiTouchScreenView",
        JavaOnlyMap.of("pattern", JavaOnlyMap.of("format", JavaOnlyArray.of("11")), "timeout", 5));

    touch(testView, MotionEvent.ACTION_DOWN, 10, 10);
    // The pointer index is shifted into the action bits, making this a second pointer going down;
    // the event carries both pointers, the first still at (10, 10) and the second near the right
    // edge.
    touch(testView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        10, 10, testView.getWidth() - 10, 10);

    assertEquals("multiTouchScreenDone PASS", event());
  }

  @Test
  public void multiTouchScreenViewFailsWhenTheTimeoutPassesWithACellLeft() {
    View testView = create("MultiTouchScreenView",
        JavaOnlyMap.of("pattern", JavaOnlyMap.of("format", JavaOnlyArray.of("11")), "timeout", 1));

    touch(testView, MotionEvent.ACTION_DOWN, 10, 10);
    // Only one pointer is ever down, and the 1-unit timeout passes within 2 seconds, so the result
    // is FAIL.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    assertEquals("multiTouchScreenDone FAIL", event());
  }

  @Test
  public void screenDisplayViewShowsEachScreenAndIsDoneAfterTheLastTap() {
    // One screen of settings; tapping it finishes the last screen and the view sends
    // screenDisplayDone.
    View testView = create("ScreenDisplayView", JavaOnlyMap.of("message", "Tap",
        "settings", JavaOnlyArray.of(JavaOnlyMap.of("bgColor", "#FF0000", "textColor", "#FFFFFF", "brightness", 0.5))));
    assertEquals("Tap", ((TextView) testView.findViewById(R.id.textView)).getText().toString());

    testView.performClick();

    assertEquals("screenDisplayDone", event());
  }
}
