// Stand-in for Tauri's Android runtime, which no registry serves.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** One command call: its JSON arguments in, and the answer kept for the host that made the call. */
public class Invoke {
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final String arguments;
  private volatile JSObject result;
  private volatile String error;

  public Invoke(String arguments) {
    this.arguments = arguments;
  }

  public <T> T parseArgs(Class<T> type) throws IOException {
    return MAPPER.readValue(arguments, type);
  }

  public void resolve(JSObject result) {
    // Only stored; Tauri's own sends the answer back to the webview.
    this.result = result;
  }

  public void reject(String message) {
    this.error = message;
  }

  /** The resolved value, or null while the call is unanswered or after a reject. */
  public JSObject getResult() {
    return result;
  }

  /** The reject message, or null while the call is unanswered or after a resolve. */
  public String getError() {
    return error;
  }
}
