package com.renratro.android.lib.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Screen
{

    /**
     * Hides the keyboard for an activity. Call this when user hits the back button, or at other
     * times that are appropriate.
     *
     * @param activity the activity that wants the keyboard hidden.
     */
    public static void hideKeyboard(Activity activity)
    {
        // Uses the application context's service, then hides the keyboard for the decor view's
        // window token.
        InputMethodManager inputManager = SystemServices.getSystemService(activity, Context.INPUT_METHOD_SERVICE);
        View v = activity.getWindow().getDecorView().getRootView();
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
