// Stand-in for Tauri's Android runtime, which no registry serves.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.Method;

public abstract class Plugin {
  private final Activity activity;
  private Invoke pendingInvoke;
  private String pendingCallback;

  public Plugin(Activity activity) {
    this.activity = activity;
  }

  public void load(WebView webView) {}

  public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
    pendingInvoke = invoke;
    pendingCallback = callbackName;
    activity.startActivityForResult(intent, 0);
  }

  /** Host side: hands an activity's result to the @ActivityCallback method named at its start. */
  public void handleActivityResult(int resultCode, Intent data) throws ReflectiveOperationException {
    final Invoke invoke = pendingInvoke;
    pendingInvoke = null;
    // getMethods sees only public methods, so here an @ActivityCallback method must be public,
    // unlike Tauri, which also finds private callbacks.
    for (Method method : getClass().getMethods()) {
      if (method.getName().equals(pendingCallback) && method.isAnnotationPresent(ActivityCallback.class)) {
        method.invoke(this, invoke, new ActivityResult(resultCode, data));
        return;
      }
    }
    throw new NoSuchMethodException(pendingCallback);
  }
}
