/*
 * Drives DocumentActionsPlugin under Robolectric the way the host would. Each test builds an
 * Invoke from JSON text and calls a command. It then pumps the plugin's executor and the main
 * looper until the invoke is resolved or rejected. Every test gets a fresh activity and plugin,
 * plus a shadow package manager that fakes the install source and package signatures. A key store
 * provider is registered in place of any existing AndroidKeyStore. Intents the plugin starts are
 * read back from the shadow activity and checked for action, type, data and granted permissions.
 */
package app.obdania.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.tauri.plugin.Invoke;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DocumentActionsPluginTest {
  /**
   * Must equal the activity's package name under Robolectric, since install source and package
   * info are set for it and the FileProvider authority and store URI tested below are built from
   * it.
   */
  private static final String PACKAGE = "app.obdania.documents";
  /**
   * The content only has to round-trip: tests compare what the plugin wrote against these exact
   * bytes.
   */
  private static final byte[] BYTES = "%PDF-1.4 test".getBytes();
  /**
   * A JSON member without braces, so tests can splice it into argument objects next to other
   * fields.
   */
  private static final String DOCUMENT =
      "\"dataBase64\":\"" + java.util.Base64.getEncoder().encodeToString(BYTES) + "\"";
  /**
   * A link the plugin accepts; on a Play install the activation test expects /inscription? to be
   * rewritten to /activation-application? before opening.
   */
  private static final String ACTIVATION =
      "https://vendor.example/fr/inscription?activation=123e4567-e89b-12d3-a456-426614174000";

  private Activity activity;
  private DocumentActionsPlugin plugin;
  private ShadowPackageManager packages;

  /** The print spooler's side of PrintManager: keeps the adapter it is handed. */
  @Implements(PrintManager.class)
  public static class PrintSpooler {
    /**
     * Static because Robolectric, not the test, creates the shadow; each print call overwrites it.
     */
    static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      PrintSpooler.adapter = adapter;
      return null;
    }
  }

  /**
   * Matches a command's shape so method references like plugin::printPdf can be passed to call.
   */
  private interface Command {
    void run(Invoke invoke) throws Exception;
  }

  @Before
  public void setUp() throws Exception {
    // FileProvider keeps each authority's roots for the process; Robolectric moves the cache
    // folder with every test.
    final Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // One plugin per test, so fields such as multicastLock start empty.
    plugin = new DocumentActionsPlugin(activity);
    packages = shadowOf(activity.getPackageManager());
    // A null installer means not installed from Play, so commands see the site channel until
    // playInstall runs.
    packages.setInstallSourceInfo(PACKAGE, null, null);
    // Removed first because addProvider does nothing when a provider with the same name is already
    // installed.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  /** Calls a command as the host does and waits for its answer (executor, main looper). */
  private Invoke call(Command command, String arguments) throws Exception {
    final Invoke invoke = new Invoke(arguments);
    // The command may answer at once, or hand work to the executor or the main thread.
    command.run(invoke);
    // At most 500 rounds with a 10 ms sleep each; if the limit is reached the invoke comes back
    // unanswered and the caller's asserts see null.
    for (int i = 0; i < 500 && invoke.getResult() == null && invoke.getError() == null; i++) {
      // Waiting on an empty task gives earlier executor work time to finish; idling the main
      // looper then runs what that work posted, such as an InstallTask.
      plugin.executor.submit(() -> {}).get();
      shadowOf(Looper.getMainLooper()).idle();
      if (invoke.getResult() == null && invoke.getError() == null) Thread.sleep(10);
    }
    return invoke;
  }

  private void playInstall() {
    // Setting the installer and initiating package to the Play Store package is what makes the
    // plugin report the play channel.
    packages.setInstallSourceInfo(PACKAGE, "com.android.vending", "com.android.vending");
  }

  private Intent started() {
    // Pops the next started intent, or null when none is left, so each intent is seen once.
    return shadowOf(activity).getNextStartedActivity();
  }

  private byte[] read(Uri uri) throws Exception {
    try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
      return stream.readAllBytes();
    }
  }

  @Test
  @Config(shadows = PrintSpooler.class)
  public void printPdfHandsTheBytesToThePrintService() throws Exception {
    // Surrounding spaces are trimmed, and each character outside the kept set becomes one hyphen:
    // " é" gives "--" and "é/" gives "--". The extension is lower-cased, giving
    // Rapport--t--2026.pdf.
    final Invoke invoke = call(plugin::printPdf, "{" + DOCUMENT + ",\"fileName\":\"  Rapport été/2026.PDF \"}");
    assertEquals("Rapport--t--2026.pdf", invoke.getResult().getString("fileName"));

    final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
    // Null attributes, signal and extras exercise the adapter's null-signal path; if layout did
    // not finish, info[0] stays null and the next assert fails.
    PrintSpooler.adapter.onLayout(null, null, null, new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
        info[0] = documentInfo;
      }
    }, null);
    assertEquals("Rapport--t--2026.pdf", info[0].getName());
    assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info[0].getContentType());

    final File output = File.createTempFile("print", ".pdf");
    final PageRange[][] written = new PageRange[1][];
    // A write-only descriptor on a temp file lets the output be read back and compared.
    try (ParcelFileDescriptor destination =
        ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
      PrintSpooler.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, null,
          new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
              written[0] = pages;
            }
          });
    }
    assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);
    assertArrayEquals(BYTES, Files.readAllBytes(output.toPath()));
  }

  @Test
  public void sharePdfOffersTheFileThroughFileProvider() throws Exception {
    final Invoke invoke = call(plugin::sharePdf, "{" + DOCUMENT + ",\"fileName\":\"facture\"}");
    // A name without an extension gets .pdf appended.
    assertEquals("facture.pdf", invoke.getResult().getString("fileName"));
    // The send intent travels inside a chooser as EXTRA_INTENT.
    final Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertTrue(uri.toString().startsWith("content://app.obdania.documents.fileprovider/"));
    // Reading through the content resolver shows the file behind the URI holds the document bytes.
    assertArrayEquals(BYTES, read(uri));
    // Without this flag the receiving app could not open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void savePdfWritesWhereThePickerPointsAndReportsCancel() throws Exception {
    // Nothing answers until the picker does, so call spends its full 500 rounds and returns the
    // invoke still pending.
    final Invoke invoke = call(plugin::savePdf, "{" + DOCUMENT + ",\"fileName\":\"bilan\"}");
    final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("bilan.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    final File target = File.createTempFile("saved", ".pdf");
    // Delivers the picker's answer as the activity would; the plugin writes the bytes to the
    // chosen URI and only then resolves.
    plugin.handleActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertEquals(Uri.fromFile(target).toString(), invoke.getResult().getString("uri"));
    assertEquals("bilan.pdf", invoke.getResult().getString("fileName"));
    assertArrayEquals(BYTES, Files.readAllBytes(target.toPath()));

    final Invoke cancelled = call(plugin::savePdf, "{" + DOCUMENT + ",\"fileName\":\"bilan\"}");
    // A cancelled picker with no data intent rejects the pending save with the cancel message.
    plugin.handleActivityResult(Activity.RESULT_CANCELED, null);
    assertEquals("Enregistrement annulé", cancelled.getError());
  }

  @Test
  public void openDocumentViewsTheFileProviderUri() throws Exception {
    final Invoke invoke =
        call(plugin::openDocument, "{" + DOCUMENT + ",\"fileName\":\"photo\",\"mimeType\":\"image/png\"}");
    assertTrue(invoke.getResult().getBoolean("opened"));
    final Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://app.obdania.documents.fileprovider", view.getData().toString().substring(0, 44));
    // The given MIME type is passed through as the intent's type.
    assertEquals("image/png", view.getType());
  }

  @Test
  public void syncNetworkHoldsAndReleasesTheMulticastLock() throws Exception {
    final Invoke enabled = call(plugin::syncNetwork, "{\"enabled\":true}");
    // Kept so the second call can be checked to release this same lock.
    final WifiManager.MulticastLock lock = plugin.multicastLock;
    assertTrue(lock.isHeld());
    assertTrue(enabled.getResult().getBoolean("ready"));
    final JSONArray interfaces = enabled.getResult().getJSONArray("interfaces");
    // Only checks that no 127.x address is reported; an empty list passes too.
    for (int i = 0; i < interfaces.length(); i++) {
      assertFalse(interfaces.getJSONObject(i).getString("ip").startsWith("127."));
    }

    final Invoke disabled = call(plugin::syncNetwork, "{\"enabled\":false}");
    assertFalse(lock.isHeld());
    assertFalse(disabled.getResult().getBoolean("ready"));
    // Disabling reports not ready and lists no interfaces.
    assertEquals(0, disabled.getResult().getJSONArray("interfaces").length());
  }

  @Test
  public void updatePlatformTellsSiteFromPlay() throws Exception {
    // With no installer set in setUp, the site channel is reported.
    assertEquals("site", call(plugin::updatePlatform, "{}").getResult().getString("channel"));
    playInstall();
    final Invoke play = call(plugin::updatePlatform, "{}");
    assertEquals("android", play.getResult().getString("platform"));
    assertEquals("play", play.getResult().getString("channel"));
  }

  @Test
  public void playUpdateInfoIsForPlayInstallsAndReachesPlay() throws Exception {
    // Non-Play installs are refused with update_play_only.
    assertEquals("update_play_only", call(plugin::playUpdateInfo, "{}").getError());
    playInstall();
    // A Play install passes that check and fails later, rejecting with update_info.
    assertEquals("update_info", call(plugin::playUpdateInfo, "{}").getError());
  }

  @Test
  public void launchPlayUpdateOpensTheStoreListingOnPlayInstallsOnly() throws Exception {
    // Non-Play installs are refused with update_install.
    assertEquals("update_install", call(plugin::launchPlayUpdate, "{}").getError());
    playInstall();
    final Invoke invoke = call(plugin::launchPlayUpdate, "{}");
    assertEquals("play", invoke.getResult().getString("channel"));
    final Intent store = started();
    // The listing is opened with a market: URI for this package, pinned to the Play Store app.
    assertEquals("market://details?id=" + PACKAGE, store.getDataString());
    assertEquals("com.android.vending", store.getPackage());
  }

  /**
   * Robolectric's SigningInfo shadow lets the signer list be set directly.
   */
  private static SigningInfo signedBy(Signature... signatures) {
    final SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(signatures);
    return info;
  }

  /**
   * Upper-case hex pairs, each followed by a colon even after the last one (bytes 4B F5 give
   * "4B:F5:"). The announced digest therefore differs in spelling from the lower-case,
   * separator-free form signatureDigests returns.
   */
  private static String sha256(Signature signature) throws Exception {
    final StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
      hex.append(String.format("%02X:", value));
    }
    return hex.toString();
  }

  /** Registers a downloaded APK and installs it through installUpdateFile. */
  private Invoke installUpdate(String folder, long versionCode, Signature signer, Signature announced)
      throws Exception {
    // The installed app is signed with {1,2,3} at version code 10, so an update needs a higher
    // code and, by default, that same signer.
    final Signature installedSigner = new Signature(new byte[] {1, 2, 3});
    final PackageInfo installed = packages.getInternalMutablePackageInfo(PACKAGE);
    installed.setLongVersionCode(10);
    installed.signingInfo = signedBy(installedSigner);
    // The test expects the obdania-updates folder to be accepted and any other folder refused.
    final File apk = new File(activity.getCacheDir(), folder + "/Obdania-1.2.0-Android-arm64.apk");
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), BYTES);
    final PackageInfo archive = new PackageInfo();
    archive.packageName = PACKAGE;
    archive.versionName = "1.2.0";
    archive.setLongVersionCode(versionCode);
    // A null signer means the archive is signed like the installed app.
    archive.signingInfo = signedBy(signer == null ? installedSigner : signer);
    // The shadow returns this info only for a lookup with the identical path string, here the
    // canonical one.
    packages.setPackageArchiveInfo(apk.getCanonicalPath(), archive);
    // The arguments match UpdateFileOptions; the announced digest defaults to the installed
    // signer's.
    return call(plugin::installUpdateFile, "{\"path\":\"" + apk.getPath() + "\",\"version\":\"1.2.0\","
        + "\"versionCode\":" + versionCode + ",\"certificateSha256\":\""
        + sha256(announced == null ? installedSigner : announced) + "\"}");
  }

  @Test
  public void installUpdateFileStartsTheInstallerOnlyForAValidApk() throws Exception {
    // Code 11 over the installed 10, the same signer and the allowed folder: the accepted case.
    final Invoke invoke = installUpdate("obdania-updates", 11, null, null);
    assertTrue(invoke.getResult().getBoolean("installerStarted"));
    assertEquals("site", invoke.getResult().getString("channel"));
    final Intent installer = started();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The installer's URI reads back the APK's bytes.
    assertArrayEquals(BYTES, read(installer.getData()));

    // Each refusal below breaks one condition; here the APK lies outside the allowed folder.
    assertEquals("update_signature", installUpdate("elsewhere", 11, null, null).getError());
    // A version code equal to the installed 10 is refused.
    assertEquals("update_signature", installUpdate("obdania-updates", 10, null, null).getError());
    final Signature other = new Signature(new byte[] {9, 9});
    // The new signer is announced correctly but differs from the installed one, so the update is
    // still refused.
    assertEquals("update_signature", installUpdate("obdania-updates", 11, other, other).getError());
    playInstall();
    // A Play install refuses site updates altogether.
    assertEquals("update_signature", installUpdate("obdania-updates", 11, null, null).getError());
    // None of the refused attempts started an activity; the successful install's intent was
    // already popped.
    assertNull(started());
  }

  @Test
  public void installationIdRefusesMissingAndKnownBadIds() throws Exception {
    // With no ANDROID_ID set, the command rejects.
    assertEquals("Identification Android inaccessible", call(plugin::installationId, "{}").getError());
    // This fixed id is refused just like a missing one.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    assertEquals("Identification Android inaccessible", call(plugin::installationId, "{}").getError());
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    // Any other id comes back unchanged.
    assertEquals("a1b2c3d4e5f60718", call(plugin::installationId, "{}").getResult().getString("id"));
  }

  @Test
  public void secureValueSealsAndReadsTheIdentity() throws Exception {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // Reading before anything is stored resolves with an empty object and must not create the key
    // alias.
    assertEquals("{}", call(plugin::secureValue, "{\"key\":\"identity\"}").getResult().toString());
    assertFalse(keyStore.containsAlias("obdania-offline-identity-v1"));

    call(plugin::secureValue, "{\"key\":\"identity\",\"value\":\"Hello\"}");
    final File sealed = new File(activity.getNoBackupFilesDir(), "obdania-identity.sealed");
    // The expected length is five bytes for Hello plus 28 of fixed overhead, so the file grows
    // with the value's length.
    assertEquals(12 + 5 + 16, sealed.length());
    final Invoke read = call(plugin::secureValue, "{\"key\":\"identity\"}");
    assertEquals("Hello", read.getResult().getString("value"));
    // A key other than identity rejects with this message.
    assertEquals("Identité protégée indisponible. Contactez l’assistance.",
        call(plugin::secureValue, "{\"key\":\"other\"}").getError());
  }

  @Test
  public void openCustomerActivationOpensAllowedLinksOnly() throws Exception {
    assertTrue(call(plugin::openCustomerActivation, "{\"url\":\"" + ACTIVATION + "\"}")
        .getResult().getBoolean("opened"));
    assertEquals(ACTIVATION, started().getDataString());
    // A link on another host is refused.
    assertEquals("Adresse OBDANIA invalide",
        call(plugin::openCustomerActivation, "{\"url\":\"https://evil.example/fr/checkout\"}").getError());
    // A missing url argument rejects with a message naming url.
    assertTrue(call(plugin::openCustomerActivation, "{}").getError().contains("url"));

    playInstall();
    // On a Play install the same link is rewritten before it is opened.
    call(plugin::openCustomerActivation, "{\"url\":\"" + ACTIVATION + "\"}");
    assertEquals(ACTIVATION.replace("/inscription?", "/activation-application?"), started().getDataString());
    // On Play, a checkout link is refused with play_purchase_unavailable.
    assertEquals("play_purchase_unavailable", call(plugin::openCustomerActivation,
        "{\"url\":\"https://vendor.example/ar/checkout\"}").getError());
  }

  @Test
  public void loadResetsTheWebViewTextZoom() {
    final WebView webView = new WebView(activity);
    activity.setContentView(webView);
    // Starting away from 100 proves that load changes it.
    webView.getSettings().setTextZoom(150);
    plugin.load(webView);
    // load posts the change to the WebView's thread; idling the main looper runs it.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(100, webView.getSettings().getTextZoom());
  }

  /**
   * Returns only the file name toPdfDocument derives from a name and a MIME type.
   */
  private static String fileName(String name, String mimeType) {
    final PdfOptions options = new PdfOptions();
    options.setDataBase64("");
    options.setFileName(name);
    options.setMimeType(mimeType);
    return DocumentActionsPlugin.toPdfDocument(options).fileName;
  }

  @Test
  public void toPdfDocumentCleansNamesAndPicksTheExtension() {
    // The outer hyphens and the .txt extension go, the space and # become hyphens, and
    // application/json maps to .obdania.
    assertEquals("mon-fichier-1.obdania", fileName("--mon fichier#1.txt--", "application/json"));
    assertEquals("scan.png", fileName("scan", "image/png"));
    // .jpeg with image/jpeg becomes .jpg.
    assertEquals("scan.jpg", fileName("scan.jpeg", "image/jpeg"));
    // A MIME type without its own extension falls back to .pdf.
    assertEquals("scan.pdf", fileName("scan", "text/plain"));
    // The base name is cut to 150 characters before the extension is added.
    assertEquals("a".repeat(150) + ".pdf", fileName("a".repeat(200), null));
    // A name made only of separators leaves nothing, so the fallback document-obdania is used.
    assertEquals("document-obdania.pdf", fileName("///", null));
  }

  @Test
  public void signatureDigestsAreSorted() throws Exception {
    final PackageInfo info = new PackageInfo();
    // SHA-256 of {2} starts with dbc1b4c9, of {1} with 4bf5122f: given in reverse order.
    info.signingInfo = signedBy(new Signature(new byte[] {2}), new Signature(new byte[] {1}));
    final List<String> digests = DocumentActionsPlugin.signatureDigests(info);
    assertEquals(2, digests.size());
    // Sorted ascending, so the digest of {1} comes first although it was given second.
    assertTrue(digests.get(0).startsWith("4bf5122f") && digests.get(1).startsWith("dbc1b4c9"));
    // A PackageInfo without signingInfo yields an empty list rather than an error.
    assertEquals(Collections.emptyList(), DocumentActionsPlugin.signatureDigests(new PackageInfo()));
  }
}
