package com.renratro.host;

import android.os.Bundle;
import android.view.KeyEvent;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.renratro.hekarn.modules.HardwareButtonModule;

/**
 * The host app's activity, as React Native's own: an AppCompatActivity that passes permission results on; it forwards
 * key events to the hardware-button job, as the README says a host app does.
 */
public class HostActivity extends AppCompatActivity implements PermissionAwareActivity {
  private PermissionListener permissionListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate: AppCompatActivity needs an AppCompat theme in place when it
    // is created.
    setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Every key event reaches the hardware-button module first, whether or not the activity goes
    // on to handle it.
    HardwareButtonModule.of(null).dispatchKeyEvent(event);
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    // Only one listener is kept; a second request replaces the first listener.
    permissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The listener is dropped only once it reports the result as handled; otherwise it stays for a
    // later result.
    if (permissionListener != null
        && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      permissionListener = null;
    }
  }
}
