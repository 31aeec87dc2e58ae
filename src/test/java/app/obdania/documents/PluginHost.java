/*
 * Sets up one activity and plugin for the whole run. The optional installer and Android id
 * properties are applied before the first command. For each line, a public method is looked up by
 * name and refused unless it carries @Command. The host then waits for an answer by pumping the
 * executor and main looper, as the unit tests do. After each answer, started intents are printed
 * and drained, so none shows up under the next command.
 */
package app.obdania.documents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the host's part, as Tauri and the device would, under Robolectric: loads the plug-in and
 * runs each line of a calls file ("command {json arguments}") on it, printing the answers.
 *
 * <pre>mvn -q test -Dtest=PluginHost -Dcalls=calls.txt [-Dinstaller=com.android.vending]
 *     [-DandroidId=ID] [-Dpick=/path/out.pdf]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
  @Test
  public void run() throws Exception {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Security.addProvider(new AndroidKeyStoreProvider());
    final String installer = System.getProperty("installer");
    // With the property unset the installer is null, which the plugin treats as a site install.
    shadowOf(activity.getPackageManager())
        .setInstallSourceInfo(activity.getPackageName(), installer, installer);
    if (System.getProperty("androidId") != null) {
      Settings.Secure.putString(
          activity.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId"));
    }
    final String pick = System.getProperty("pick");

    final DocumentActionsPlugin plugin = new DocumentActionsPlugin(activity);
    final WebView webView = new WebView(activity);
    activity.setContentView(webView);
    plugin.load(webView);
    // Runs the WebView setup that load posts before any command is read.
    shadowOf(Looper.getMainLooper()).idle();

    for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      // Splits only at the first run of whitespace, so the JSON arguments may contain spaces.
      final String[] call = line.trim().split("\\s+", 2);
      final Method method = DocumentActionsPlugin.class.getMethod(call[0], Invoke.class);
      // Only @Command methods may be run from the calls file; other public methods throw
      // NoSuchMethodException.
      if (!method.isAnnotationPresent(Command.class)) throw new NoSuchMethodException(call[0]);
      // A line with no arguments gets an empty JSON object.
      final Invoke invoke = new Invoke(call.length > 1 ? call[1] : "{}");
      method.invoke(plugin, invoke);
      for (int i = 0; i < 500 && invoke.getResult() == null && invoke.getError() == null; i++) {
        plugin.executor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // A non-negative request code marks a start that expects a result, such as the save
        // picker, which is answered at once.
        if (next != null && next.requestCode >= 0) {
          // The picker answers with the -Dpick file, or is cancelled without one.
          plugin.handleActivityResult(
              pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
              pick == null ? null : new Intent().setData(Uri.fromFile(new File(pick))));
        } else if (invoke.getResult() == null && invoke.getError() == null) {
          Thread.sleep(10);
        }
      }
      // Prints the error when there is one, otherwise the result, which is null if the wait ran
      // out.
      System.out.println(call[0] + " " + (invoke.getError() == null
          ? "resolved " + invoke.getResult() : "rejected " + invoke.getError()));
      // Drains every intent started while this command ran.
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
        System.out.println("  started " + started.getAction() + " " + started.getData() + " "
            + started.getType());
      }
    }
  }
}
