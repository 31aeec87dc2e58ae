/*
 * Turns a checked APK file into an installer launch. It builds a content URI for the file through
 * the app's FileProvider and starts an ACTION_VIEW intent typed as an Android package, granting
 * read access. It then resolves the invoke with installerStarted and the site channel. Any
 * exception on that path rejects with update_install, for example a file outside the provider's
 * roots or no activity to handle the intent.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.obdania.documents.DocumentActionsPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.File;

/**
 * Runs on the UI thread once IdentityAndUpdateTask has checked the update (mode 0): hands the APK
 * to the package installer and answers the invoke.
 */
public final class InstallTask implements Runnable {
    public final int mode;
    public final DocumentActionsPlugin plugin;
    public final Invoke invoke;
    public final File file;

    public InstallTask(DocumentActionsPlugin plugin, Invoke invoke, File file, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.invoke = invoke;
        this.file = file;
    }

    @Override
    public final void run() {
        try {
            Activity activity = plugin.activity;
            // The authority is the package name plus .fileprovider; getUriForFile throws if no
            // such provider covers the file.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            JSObject result = new JSObject();
            result.put("installerStarted", true);
            result.put("channel", "site");
            invoke.resolve(result);
        } catch (Exception e) {
            invoke.reject("update_install");
        }
    }
}
