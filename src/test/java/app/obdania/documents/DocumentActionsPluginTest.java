package app.obdania.documents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.tauri.plugin.Invoke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentActionsPluginTest {
  private Activity activity;
  private DocumentActionsPlugin plugin;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = new DocumentActionsPlugin(activity);
  }

  private Invoke call(String arguments) {
    return new Invoke(arguments);
  }

  @Test
  public void printPdfResolvesTheCleanedFileName() throws Exception {
    final Invoke invoke = call("{\"dataBase64\":\"JVBERi0xLjQ=\",\"fileName\":\"  Rapport été/2026.PDF \"}");
    plugin.printPdf(invoke);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(null, invoke.getError());
    assertEquals("Rapport--t--2026.pdf", invoke.getResult().getString("fileName"));
  }
}
