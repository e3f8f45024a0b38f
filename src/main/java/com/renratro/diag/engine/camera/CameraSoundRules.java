/*
 * Decides camera sounds by evaluating the configured rule-and-flag pairs against the current
 * device's Build spec, passing enableCustomSound to Rule.behaviorFromListOfRules. Shutter and
 * recording sounds use the same evaluation, so they are always allowed or suppressed together.
 */
package com.renratro.diag.engine.camera;

import androidx.core.util.Pair;

import com.renratro.diag.engine.util.Rule;

import java.util.List;

public class CameraSoundRules extends CameraSound {
  private final List<Pair<Rule, Boolean>> soundRules;
  private final boolean enableCustomSound;

  public CameraSoundRules(boolean enableShutterSound, List<Pair<Rule, Boolean>> soundRules, boolean enableCustomSound) {
    super(enableShutterSound);
    this.enableCustomSound = enableCustomSound;
    this.soundRules = soundRules;
  }

  @Override
  public boolean shouldPlayShutterSound()
  {
    return Rule.behaviorFromListOfRules(soundRules, Rule.DeviceSpec.fromBuild(), enableCustomSound);
  }

  @Override
  public boolean shouldPlayRecordingSound()
  {
    return Rule.behaviorFromListOfRules(soundRules, Rule.DeviceSpec.fromBuild(), enableCustomSound);
  }
}
