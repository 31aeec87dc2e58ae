/*
 * Runs one of two plugin requests off the UI thread, chosen by mode, and always settles the invoke
 * or hands it on. Mode 0 stores or reads a single identity string, sealed with AES-GCM under a key
 * kept in the Android keystore and written atomically to the no-backup files folder. Any other
 * mode checks a downloaded APK before installing it. The APK must sit in the updates cache folder,
 * carry the requested name and version, be newer than the installed app, and have signatures
 * matching both the announced certificate and the installed app. Only then does it pass the invoke
 * to an InstallTask on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AtomicFile;

import app.obdania.documents.DocumentActionsPlugin;
import app.obdania.documents.SecureValueOptions;
import app.obdania.documents.UpdateFileOptions;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Charsets;

public final class IdentityAndUpdateTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the identity store, every other value is the update check.
     */
    public final int mode;
    public final DocumentActionsPlugin plugin;
    public final Invoke invoke;

    public IdentityAndUpdateTask(DocumentActionsPlugin plugin, Invoke invoke, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        Invoke invoke = this.invoke;
        DocumentActionsPlugin plugin = this.plugin;
        // Each failure in a branch becomes one fixed rejection message, so callers never see the
        // underlying exception.
        switch (this.mode) {
            case 0:
                try {
                    SecureValueOptions options = (SecureValueOptions) invoke.parseArgs(SecureValueOptions.class);
                    // Only the "identity" key is supported; any other key falls to the catch and
                    // is rejected.
                    if (!Equality.areEqual(options.getKey(), "identity")) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }

                    AtomicFile baseFile = new AtomicFile(new File(plugin.activity.getNoBackupFilesDir(), "obdania-identity.sealed"));
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load((KeyStore.LoadStoreParameter) null);
                    if (!keyStore.containsAlias("obdania-offline-identity-v1")) {
                        // A sealed file whose key is gone can no longer be decrypted
                        if (baseFile.getBaseFile().exists()) {
                            throw new IllegalStateException("Identité protégée indisponible. Contactez l’assistance.");
                        }

                        // A read with no key and no sealed file resolves empty instead of creating
                        // a key nobody needs.
                        if (options.getValue() == null) {
                            invoke.resolve(new JSObject());
                            return;
                        }

                        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                        // The key is created on first write only and stays bound to the keystore,
                        // usable for encrypt and decrypt in GCM mode without padding.
                        keyGenerator.init(new KeyGenParameterSpec.Builder("obdania-offline-identity-v1", 3)
                                .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
                        keyGenerator.generateKey();
                    }

                    Key keyStoreKey = keyStore.getKey("obdania-offline-identity-v1", (char[]) null);
                    // Null check on the stored key: a missing key throws here and is rejected by
                    // the catch.
                    keyStoreKey.getClass();
                    SecretKey secretKey = (SecretKey) keyStoreKey;
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    JSObject result = new JSObject();
                    if (options.getValue() != null) {
                        // Initialised for encryption without an IV, so the provider picks a fresh
                        // IV for every write, read back just below.
                        cipher.init(1, (Key) secretKey);
                        byte[] iv = cipher.getIV();
                        iv.getClass();
                        String value = options.getValue();
                        byte[] valueBytes = value.getBytes(Charsets.UTF_8);
                        byte[] encrypted = cipher.doFinal(valueBytes);
                        // Stored layout: IV followed by the ciphertext
                        int ivLength = iv.length;
                        int encryptedLength = encrypted.length;
                        // Example: value "abc" is 3 UTF-8 bytes, GCM adds a 16-byte tag for 19
                        // bytes of ciphertext, and with the 12-byte IV the file holds 31 bytes.
                        byte[] newFileContent = Arrays.copyOf(iv, ivLength + encryptedLength);
                        System.arraycopy(encrypted, 0, newFileContent, ivLength, encryptedLength);
                        FileOutputStream fileStream = baseFile.startWrite();
                        try {
                            fileStream.write(newFileContent);
                            // finishWrite commits the new content in one step; failWrite on error
                            // discards it, so a half-written file never replaces the old one.
                            baseFile.finishWrite(fileStream);
                        } catch (Exception ex) {
                            baseFile.failWrite(fileStream);
                            // Rethrown so the outer catch still rejects the invoke after the
                            // partial write is discarded.
                            throw ex;
                        }
                    } else if (baseFile.getBaseFile().exists() || (new File(baseFile.getBaseFile().getPath() + ".bak")).exists()) {
                        byte[] fileBytes = baseFile.readFully();
                        // The file must hold at least the 12-byte IV plus the 16-byte tag; an
                        // empty value seals to exactly those 28 bytes.
                        if (fileBytes.length < 28) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }

                        // The first 12 bytes are the IV and the tag is 128 bits, matching the
                        // layout written above; a wrong key or altered file makes doFinal throw,
                        // which leads to rejection.
                        cipher.init(2, (Key) secretKey, new GCMParameterSpec(128, ByteArrays.copyOfRange(fileBytes, 0, 12)));
                        byte[] decrypted = cipher.doFinal(ByteArrays.copyOfRange(fileBytes, 12, fileBytes.length));
                        Charset charset = Charsets.UTF_8;
                        result.put("value", new String(decrypted, charset));
                    }

                    // On a write, and on a read with no sealed file, the result carries no "value"
                    // field.
                    invoke.resolve(result);
                } catch (Exception e) {
                    invoke.reject("Identité protégée indisponible. Contactez l’assistance.");
                }
                return;
            default:
                {
                    // True means the app came from a Play Store install; such installs are refused
                    // below with the same rejection as a bad APK.
                    boolean cannotUpdate;
                    try {
                        cannotUpdate = plugin.isPlayStoreInstall();
                    } catch (Exception ex) {
                        invoke.reject("update_signature");
                        return;
                    }
                    Activity activity = plugin.activity;
                    try {
                        if (cannotUpdate) {
                            throw new IllegalStateException("Check failed.");
                        }
                        UpdateFileOptions options = (UpdateFileOptions) invoke.parseArgs(UpdateFileOptions.class);
                        // Canonical forms resolve ".." and symbolic links before the comparison,
                        // so a path that only appears to be inside the updates folder fails the
                        // parent check.
                        File updatesDir = new File(activity.getCacheDir(), "obdania-updates").getCanonicalFile();
                        File updateFile = new File(options.getPath()).getCanonicalFile();
                        // Only the expected APK lying directly in the updates folder is accepted
                        if (!Equality.areEqual(updateFile.getParentFile(), updatesDir) || !Equality.areEqual(updateFile.getName(),
                                "Obdania-" + options.getVersion() + "-Android-arm64.apk") || !updateFile.isFile()) {
                            throw new IllegalStateException("Check failed.");
                        }

                        int sdk = Build.VERSION.SDK_INT;
                        int flags;
                        // From SDK 28 a different flag value is used, matching the switch to
                        // getLongVersionCode below.
                        if (sdk >= 28) {
                            flags = 134217728;
                        } else {
                            flags = 64;
                        }
                        PackageInfo archiveInfo = activity.getPackageManager()
                                .getPackageArchiveInfo(updateFile.getPath(), flags);
                        // Null means the file could not be read as an APK.
                        if (archiveInfo == null) {
                            throw new IllegalStateException();
                        }

                        PackageInfo installedInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags);
                        long archiveVersionCode;
                        if (sdk >= 28) {
                            archiveVersionCode = archiveInfo.getLongVersionCode();
                        } else {
                            archiveVersionCode = archiveInfo.versionCode;
                        }
                        long currentVersionCode = sdk >= 28 ? installedInfo.getLongVersionCode() : installedInfo.versionCode;
                        if (!Equality.areEqual(archiveInfo.packageName, activity.getPackageName())
                                || !Equality.areEqual(archiveInfo.versionName, options.getVersion())
                                || archiveVersionCode != options.getVersionCode() || archiveVersionCode <= currentVersionCode) {
                            throw new IllegalStateException("Check failed.");
                        }

                        // The APK must be signed with the announced certificate and with the installed app's one
                        if (DocumentActionsPlugin.signatureDigests(archiveInfo).equals(Hashes.normalize(options.getCertificateSha256()))) {
                            if (DocumentActionsPlugin.signatureDigests(installedInfo).equals(DocumentActionsPlugin.signatureDigests(archiveInfo))) {
                                // The invoke is handed to InstallTask, so this method does not
                                // resolve it on success.
                                activity.runOnUiThread(new InstallTask(plugin, invoke, updateFile, 0));
                                return;
                            }
                        }

                        // Reached when either signature comparison fails.
                        throw new IllegalStateException("Check failed.");
                    } catch (Exception ex) {
                        invoke.reject("update_signature");
                    }
                    return;
                }
        }
    }
}
