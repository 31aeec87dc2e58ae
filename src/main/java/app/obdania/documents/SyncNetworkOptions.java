/*
 * Carries one flag, which defaults to false, as a Java boolean field does, until setEnabled sets
 * it.
 */
package app.obdania.documents;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SyncNetworkOptions {
  private boolean enabled;

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    enabled = value;
  }
}
