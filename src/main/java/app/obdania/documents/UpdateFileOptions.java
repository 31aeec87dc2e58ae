/*
 * Carries the arguments of an update install as a Tauri invoke argument type: the APK path, its
 * version name and code, and the announced certificate SHA-256. Each string getter throws if its
 * field was never set rather than handing back null, while versionCode, a primitive, reads 0 when
 * absent.
 */
package app.obdania.documents;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class UpdateFileOptions {
  public String path;
  public String version;
  public String certificateSha256;
  public long versionCode;

  /**
   * path, version and certificateSha256 are required; a null value throws instead of returning
   * null.
   */
  public String getPath() {
    final String value = path;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("path");
      throw null;
    }
    return value;
  }

  public String getVersion() {
    final String value = version;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("version");
      throw null;
    }
    return value;
  }

  public String getCertificateSha256() {
    final String value = certificateSha256;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("certificateSha256");
      throw null;
    }
    return value;
  }

  public long getVersionCode() {
    return versionCode;
  }
}
