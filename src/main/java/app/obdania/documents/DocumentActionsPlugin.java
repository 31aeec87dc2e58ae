/*
 * Turns base64 payloads from the web layer into files and hands them to Android printing, sharing,
 * saving and viewing, and also manages a Wi-Fi multicast lock, reports install channel and update
 * info, returns the Android ID and opens activation URLs that match a fixed form. The PDF commands
 * first go through toPdfDocument, and sharePdf and openDocument then write the result to the cache
 * with cachePdf. savePdf and savePdfResult are linked through the pendingSave field. syncNetwork
 * keeps multicastLock across calls. secureValue and installUpdateFile share one single-thread
 * executor, so their tasks run one at a time in submission order.
 */
package app.obdania.documents;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;

import unnamed.Equality;
import unnamed.IdentityAndUpdateTask;
import unnamed.WebViewSetupTask;
import unnamed.DocumentPrintAdapter;
import unnamed.PreparedDocument;

@TauriPlugin
public final class DocumentActionsPlugin extends Plugin {
  public final Activity activity;
  /**
   * Holds one background thread, so secureValue and installUpdateFile work runs off the caller's
   * thread and never runs two tasks at once.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Holds the document decoded by savePdf until savePdfResult writes it. A second savePdf before
   * the result arrives replaces it, so only the latest request is kept.
   */
  public PreparedDocument pendingSave;
  /**
   * Kept across syncNetwork calls so a later call with enabled false can release the lock an
   * earlier call acquired.
   */
  public WifiManager.MulticastLock multicastLock;

  public DocumentActionsPlugin(Activity activity) {
    super(activity);
    this.activity = activity;
  }

  @Override
  public void load(WebView webView) {
    // Posted rather than run inline, so the setup runs later on the WebView's own message queue,
    // after load has returned.
    webView.post(new WebViewSetupTask(2, webView, this));
  }

  @Command
  public void printPdf(Invoke invoke) {
    try {
      // A missing dataBase64 or fileName throws from the PdfOptions getters inside toPdfDocument,
      // and the catch below turns that into a rejection.
      final PdfOptions options = invoke.parseArgs(PdfOptions.class);
      final PreparedDocument document = toPdfDocument(options);
      final PrintManager printManager =
          (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
      // Printing reads the decoded bytes directly, so no cache file is written here, unlike
      // sharePdf and openDocument.
      final PrintDocumentAdapter printAdapter = new DocumentPrintAdapter(document.fileName, document.bytes);
      final PrintAttributes attributes =
          new PrintAttributes.Builder()
              .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
              .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
              .build();
      // With no title the job is named after the sanitized file name, for example
      // "Facture-n--7.pdf".
      final String title = options.getTitle() == null ? document.fileName : options.getTitle();
      printManager.print(title, printAdapter, attributes);
      final JSObject result = new JSObject();
      result.put("fileName", document.fileName);
      // Resolves right after the print service is handed the job, so the result carries only the
      // file name, not whether anything printed.
      invoke.resolve(result);
    } catch (Exception exception) {
      // An exception without a message falls back to a fixed French text. The other commands that
      // pass the message through use the same pattern.
      invoke.reject(
          exception.getMessage() == null
              ? "Le service d’impression Android n’a pas pu être ouvert."
              : exception.getMessage());
    }
  }

  @Command
  public void sharePdf(Invoke invoke) {
    try {
      final PdfOptions options = invoke.parseArgs(PdfOptions.class);
      final PreparedDocument document = toPdfDocument(options);
      // getUriForFile throws IllegalArgumentException when no provider with this authority covers
      // the cache folder, and the catch rejects with that message.
      final File file = cachePdf(document);
      final Uri uri =
          FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".fileprovider", file);
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(options.getMimeType() == null ? "application/pdf" : options.getMimeType());
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.putExtra(
          Intent.EXTRA_TITLE,
          options.getTitle() == null ? document.fileName : options.getTitle());
      // The URI is also placed in ClipData because FLAG_GRANT_READ_URI_PERMISSION applies to the
      // intent's data and clip data, not to EXTRA_STREAM alone.
      intent.setClipData(
          ClipData.newUri(
              activity.getContentResolver(),
              options.getTitle() == null ? document.fileName : options.getTitle(),
              uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      final Intent chooser =
          Intent.createChooser(
              intent,
              options.getTitle() == null ? "Partager le PDF" : options.getTitle());
      // Resolves once the chooser is started, so the caller learns the file name but not whether
      // the user actually shared it.
      activity.startActivity(chooser);
      final JSObject result = new JSObject();
      result.put("fileName", document.fileName);
      invoke.resolve(result);
    } catch (Exception exception) {
      invoke.reject(
          exception.getMessage() == null
              ? "Le partage Android n’a pas pu être ouvert."
              : exception.getMessage());
    }
  }

  @Command
  public void savePdf(Invoke invoke) {
    try {
      final PdfOptions options = invoke.parseArgs(PdfOptions.class);
      // Decoded before the picker opens, so bad base64 or a missing field fails at once instead of
      // after the user has chosen a place.
      pendingSave = toPdfDocument(options);
      final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(options.getMimeType() == null ? "application/pdf" : options.getMimeType());
      intent.putExtra(Intent.EXTRA_TITLE, pendingSave.fileName);
      // The invoke is settled in the callback named by this string, not here.
      startActivityForResult(invoke, intent, "savePdfResult");
    } catch (Exception exception) {
      // Cleared so a later callback cannot write a document whose preparation failed.
      pendingSave = null;
      invoke.reject(
          exception.getMessage() == null
              ? "Le PDF n’a pas pu être préparé."
              : exception.getMessage());
    }
  }

  @ActivityCallback
  public void savePdfResult(Invoke invoke, ActivityResult result) {
    // Taken and cleared first, so every exit below, including cancel, leaves nothing behind for
    // the next save.
    final PreparedDocument document = pendingSave;
    pendingSave = null;
    if (result.getResultCode() == Activity.RESULT_CANCELED) {
      invoke.reject("Enregistrement annulé");
      return;
    }
    // Covers result codes other than OK and cancel, and a callback that arrives with no pending
    // document.
    if (result.getResultCode() != Activity.RESULT_OK || document == null) {
      invoke.reject("Le fichier PDF n’a pas pu être enregistré.");
      return;
    }
    try {
      final Intent data = result.getData();
      final Uri uri = data == null ? null : data.getData();
      if (uri == null) throw new IllegalStateException("Emplacement de destination introuvable.");
      // Mode "w" writes over the chosen file, and try-with-resources closes the stream even when
      // the write throws.
      try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "w")) {
        if (stream == null)
          throw new IllegalStateException("Le fichier de destination ne peut pas être ouvert.");
        stream.write(document.bytes);
        stream.flush();
      }
      final JSObject saved = new JSObject();
      saved.put("uri", uri.toString());
      saved.put("fileName", document.fileName);
      invoke.resolve(saved);
    } catch (Exception exception) {
      invoke.reject(
          exception.getMessage() == null
              ? "Écriture du PDF impossible."
              : exception.getMessage());
    }
  }

  @Command
  public void syncNetwork(Invoke invoke) {
    try {
      final SyncNetworkOptions options = invoke.parseArgs(SyncNetworkOptions.class);
      // Acquires only when enabled and no held lock exists, so repeated enabled calls reuse the
      // held lock instead of creating another.
      if (options.getEnabled()
          && (multicastLock == null || !multicastLock.isHeld())) {
        final WifiManager wifiManager =
            (WifiManager)
                activity
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("obdania-local-sync");
        // Not reference-counted, so a single release frees the lock however many times acquire
        // ran.
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
      } else if (!options.getEnabled()
          && multicastLock != null
          && multicastLock.isHeld()) {
        multicastLock.release();
        multicastLock = null;
      } else if (!options.getEnabled()) {
        multicastLock = null;
      }
      final JSObject result = new JSObject();
      result.put("ready", options.getEnabled());
      final JSONArray interfaces = new JSONArray();
      // When disabled, ready is false and interfaces stays an empty array.
      if (options.getEnabled()) {
        final Enumeration<NetworkInterface> networkInterfaces =
            NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
          final NetworkInterface networkInterface = networkInterfaces.nextElement();
          if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
          for (final InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            if (!(address.getAddress() instanceof Inet4Address)
                || ((Inet4Address) address.getAddress()).isLoopbackAddress()) continue;
            final JSObject item = new JSObject();
            item.put("name", networkInterface.getName());
            item.put("ip", ((Inet4Address) address.getAddress()).getHostAddress());
            item.put("prefixLength", address.getNetworkPrefixLength());
            interfaces.put(item);
          }
        }
      }
      result.put("interfaces", interfaces);
      invoke.resolve(result);
    } catch (Exception exception) {
      // On any failure a held lock is released, so an error part way through does not leave the
      // lock acquired.
      if (multicastLock != null && multicastLock.isHeld()) {
        multicastLock.release();
        multicastLock = null;
      } else {
        multicastLock = null;
      }
      invoke.reject(
          exception.getMessage() == null
              ? "Le Wi-Fi local n’a pas pu être préparé"
              : exception.getMessage());
    }
  }

  @Command
  public void updatePlatform(Invoke invoke) {
    try {
      final JSObject result = new JSObject();
      result.put("platform", "android");
      // Channel is "play" only when the installer is the Play package; a null installer, as with a
      // sideloaded app, gives "site".
      result.put("channel", isPlayStoreInstall() ? "play" : "site");
      invoke.resolve(result);
    } catch (Exception exception) {
      // Rejects with a fixed code string rather than a French message, like the other update
      // commands.
      invoke.reject("update_platform");
    }
  }

  @Command
  public void playUpdateInfo(Invoke invoke) throws PackageManager.NameNotFoundException {
    if (!isPlayStoreInstall()) {
      invoke.reject("update_play_only");
      return;
    }
    // Lazily creates the shared Play Core update component, then requests the update info.
    final Context context = activity;
    final AppUpdateManager manager = AppUpdateManagerFactory.create(context);
    final Task<AppUpdateInfo> task = manager.getAppUpdateInfo();
    // The invoke is settled later by one of the two listeners. available is true only for
    // UPDATE_AVAILABLE, while versionCode is reported whether or not an update is available.
    task.addOnSuccessListener(
        info ->
            invoke.resolve(
                new JSObject()
                    .put("available", info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                    .put("versionCode", info.availableVersionCode())));
    task.addOnFailureListener(exception -> invoke.reject("update_info"));
  }

  @Command
  public void installUpdateFile(Invoke invoke) {
    // Code 1 selects the update path of the task; secureValue passes 0 to the same task class on
    // the same executor.
    executor.execute(new IdentityAndUpdateTask(this, invoke, 1));
  }

  @Command
  public void launchPlayUpdate(Invoke invoke) {
    try {
      // Non-Play installs fail this check and are rejected with update_install.
      if (!isPlayStoreInstall()) throw new IllegalStateException("Check failed.");
      final Intent intent =
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("market://details?id=" + activity.getPackageName()));
      // Tied to the Play Store app, so when that app is absent startActivity throws and the
      // command rejects.
      intent.setPackage("com.android.vending");
      activity.startActivity(intent);
      final JSObject result = new JSObject();
      result.put("installerStarted", true);
      result.put("channel", "play");
      invoke.resolve(result);
    } catch (Exception exception) {
      invoke.reject("update_install");
    }
  }

  @Command
  public void installationId(Invoke invoke) {
    try {
      final String value =
          Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
      // A null or blank ID, or the single fixed value listed here, is refused and reported with
      // the same rejection message.
      if (value == null || value.isBlank() || value.equals("9774d56d682e549c")) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      final JSObject result = new JSObject();
      result.put("id", value);
      invoke.resolve(result);
    } catch (Exception exception) {
      invoke.reject("Identification Android inaccessible");
    }
  }

  @Command
  public void secureValue(Invoke invoke) {
    // Runs on the shared executor, so it never overlaps with installUpdateFile work.
    executor.execute(new IdentityAndUpdateTask(this, invoke, 0));
  }

  @Command
  public void openCustomerActivation(Invoke invoke) {
    try {
      final CustomerActivationOptions options =
          invoke.parseArgs(CustomerActivationOptions.class);
      // Anchored at both ends: https on one fixed host, a fr or ar path, and an activation value
      // of exactly 36 hex digits or hyphens.
      final Pattern allowed =
          Pattern.compile(
              "^https://vendor\\.example/(fr|ar)/inscription\\?activation=[0-9a-fA-F-]{36}$");
      final boolean directActivation = allowed.matcher(options.getUrl()).matches();
      // Checkout is accepted only as an exact match of one of the two strings; any extra query or
      // trailing slash fails.
      final boolean storeCheckout =
          options.getUrl().equals("https://vendor.example/fr/checkout")
              || options.getUrl().equals("https://vendor.example/ar/checkout");
      // Checked before the general validity test, so a Play install asking for checkout gets the
      // code play_purchase_unavailable rather than the generic error.
      if (storeCheckout && isPlayStoreInstall()) {
        throw new IllegalArgumentException("play_purchase_unavailable");
      }
      if (!(directActivation || storeCheckout)) {
        throw new IllegalArgumentException("Adresse OBDANIA invalide");
      }
      // On a Play install, a matching activation URL has "/inscription?" replaced by
      // "/activation-application?" and keeps the same activation value. All other accepted URLs
      // open unchanged.
      final String destination =
          directActivation && isPlayStoreInstall()
              ? options.getUrl().replace("/inscription?", "/activation-application?")
              : options.getUrl();
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
      final JSObject result = new JSObject();
      result.put("opened", true);
      invoke.resolve(result);
    } catch (Exception exception) {
      invoke.reject(
          exception.getMessage() == null
              ? "Le navigateur n’a pas pu être ouvert"
              : exception.getMessage());
    }
  }

  @Command
  public void openDocument(Invoke invoke) {
    try {
      final PdfOptions options = invoke.parseArgs(PdfOptions.class);
      final PreparedDocument document = toPdfDocument(options);
      // Uses the same cache path as sharePdf, so opening a document with the same sanitized name
      // overwrites the earlier file.
      final File file = cachePdf(document);
      final Uri uri =
          FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".fileprovider", file);
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      // setDataAndType is used because setData and setType each clear the other's value.
      intent.setDataAndType(uri, options.getMimeType() == null ? "application/pdf" : options.getMimeType());
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(intent);
      final JSObject result = new JSObject();
      result.put("opened", true);
      invoke.resolve(result);
    } catch (Exception exception) {
      invoke.reject(
          exception.getMessage() == null
              ? "Aucune application pour consulter ce fichier"
              : exception.getMessage());
    }
  }

  /**
   * Overwrites any earlier file with the same name; throws IllegalStateException when the directory
   * cannot be made.
   */
  public File cachePdf(PreparedDocument document)
      throws IOException, IllegalAccessException, InvocationTargetException {
    // The folder is created on first use. The method throws only when mkdirs fails and the folder
    // still does not exist.
    final File directory = new File(activity.getCacheDir(), "obdania-documents");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IllegalStateException("Le dossier temporaire PDF n’a pas pu être créé.");
    }
    // The name comes from toPdfDocument, which has already replaced path separators, so the file
    // stays inside this folder.
    final File file = new File(directory, document.fileName);
    try (FileOutputStream stream = new FileOutputStream(file)) {
      stream.write(document.bytes);
    }
    return file;
  }

  // Keeps only safe file-name characters and picks the extension from the MIME type.
  public static PreparedDocument toPdfDocument(PdfOptions options) {
    // An invalid base64 string makes Base64.decode throw IllegalArgumentException, which the
    // calling command turns into a rejection.
    final byte[] bytes = Base64.decode(options.getDataBase64(), Base64.DEFAULT);
    final String mimeType = options.getMimeType();
    // Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen, and
    // leading and trailing hyphens are then trimmed. For example, "Facture n° 7.pdf" becomes
    // "Facture-n--7.pdf".
    final String sanitized =
        Pattern.compile("[^A-Za-z0-9._-]").matcher(options.getFileName()).replaceAll("-");
    int start = 0;
    int end = sanitized.length();
    while (start < end && sanitized.charAt(start) == '-') start++;
    while (end > start && sanitized.charAt(end - 1) == '-') end--;
    String baseName = sanitized.substring(start, end);
    final int extension = baseName.lastIndexOf('.');
    // Only the part after the last dot is dropped, so "a.b.pdf" becomes "a.b".
    if (extension != -1) baseName = baseName.substring(0, extension);
    // The cap is applied to the base name before the suffix is added, so a name is at most 150
    // characters plus its extension.
    baseName = baseName.substring(0, Math.min(150, baseName.length()));
    // Applies when nothing is left, for example with "///", which trims to empty, or ".pdf", whose
    // base is empty.
    if (baseName.isBlank()) baseName = "document-obdania";
    final String suffix;
    // The suffix comes from an exact MIME match. A null or unlisted type gives "pdf", and the
    // bytes are never checked against the type.
    if ("application/json".equals(mimeType)) suffix = "obdania";
    else if ("image/png".equals(mimeType)) suffix = "png";
    else if ("image/jpeg".equals(mimeType)) suffix = "jpg";
    else suffix = "pdf";
    return new PreparedDocument(baseName + '.' + suffix, bytes);
  }

  // Sorted SHA-256 hex digests of the APK signing certificates.
  public static List<String> signatureDigests(PackageInfo info)
      throws IOException, NoSuchAlgorithmException {
    final Signature[] signers;
    // API 28 and later read the current APK content signers from signingInfo; older versions use
    // the signatures field. A null result in either case gives an empty list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      final SigningInfo signingInfo = info.signingInfo;
      signers = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
    } else {
      signers = info.signatures;
    }
    if (signers == null) return Collections.emptyList();
    final ArrayList<String> digests = new ArrayList<>(signers.length);
    for (final Signature signature : signers) {
      // Each digest gets a fresh MessageDigest, and each byte is formatted as two lowercase hex
      // digits, so a byte of -1 becomes "ff" and a digest is 64 characters.
      final byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
      final StringBuilder hex = new StringBuilder();
      for (final byte value : hash) hex.append(String.format("%02x", value));
      digests.add(hex.toString());
    }
    // With zero or one entry nothing needs sorting. Otherwise the sort makes the list independent
    // of the order the signers were returned in.
    if (digests.size() <= 1) return digests;
    final String[] sorted = digests.toArray(new String[0]);
    Arrays.sort(sorted);
    return Arrays.asList(sorted);
  }

  public boolean isPlayStoreInstall() throws PackageManager.NameNotFoundException {
    // API 30 and later use getInstallSourceInfo; earlier versions use getInstallerPackageName.
    // Both throw NameNotFoundException for an unknown package, and an app with no recorded
    // installer gives null, which compares unequal.
    final String installer =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? activity.getPackageManager()
                .getInstallSourceInfo(activity.getPackageName())
                .getInstallingPackageName()
            : activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
    return Equality.areEqual(installer, "com.android.vending");
  }
}
