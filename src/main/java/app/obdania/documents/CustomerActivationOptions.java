package app.obdania.documents;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class CustomerActivationOptions {
  public String url;

  public String getUrl() {
    // A missing url never returns null: Intrinsics reports the field name and the throw aborts the call.
    final String value = url;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("url");
      throw null;
    }
    return value;
  }

  public void setUrl(String value) {
    url = value;
  }
}
