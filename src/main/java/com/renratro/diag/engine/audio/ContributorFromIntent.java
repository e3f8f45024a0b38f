/*
 * A state source kept current from broadcasts of the action it names.
 */
package com.renratro.diag.engine.audio;

import android.content.Intent;

interface ContributorFromIntent<State> {
    public String intentAction();

    public void update(Intent intent);

    public State getState();
}
