// Stand-in for Tauri's Android runtime, which no registry serves.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put calls chain without a checked exception, as Tauri's own does. */
public class JSObject extends JSONObject {
  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
      return this;
    } catch (JSONException exception) {
      throw new IllegalArgumentException(exception);
    }
  }
}
