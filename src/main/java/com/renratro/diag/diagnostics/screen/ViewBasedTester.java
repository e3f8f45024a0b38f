/*
 * Gives a test a view to show and a way to stop it.
 */
package com.renratro.diag.diagnostics.screen;

import android.content.Context;
import android.view.View;

public interface ViewBasedTester {

    View getView(Context context);

    void stop();
}
