/*
 * Holds a required key, whose getter throws through Intrinsics when unset, and an optional value
 * that can remain null.
 */
package app.obdania.documents;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class SecureValueOptions {
  public String key;
  private String value;

  public String getKey() {
    final String current = key;
    if (current == null) {
      Intrinsics.throwUninitializedPropertyAccessException("key");
      throw null;
    }
    return current;
  }

  public void setKey(String newKey) {
    key = newKey;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String newValue) {
    value = newValue;
  }
}
