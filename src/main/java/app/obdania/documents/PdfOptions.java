/*
 * Holds the arguments of the PDF commands. dataBase64 and fileName are required, and their getters
 * throw through Intrinsics when unset, while mimeType and title may stay null and callers
 * substitute defaults.
 */
package app.obdania.documents;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class PdfOptions {
  public String dataBase64;
  public String fileName;
  private String mimeType;
  private String title;

  /**
   * Throws instead of returning null, so callers can pass the value straight to Base64.decode.
   */
  public String getDataBase64() {
    final String value = dataBase64;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("dataBase64");
      throw null;
    }
    return value;
  }

  public void setDataBase64(String value) {
    dataBase64 = value;
  }

  public String getFileName() {
    final String value = fileName;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("fileName");
      throw null;
    }
    return value;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getTitle() {
    return title;
  }

  public void setFileName(String value) {
    fileName = value;
  }

  public void setMimeType(String value) {
    mimeType = value;
  }

  public void setTitle(String value) {
    title = value;
  }
}
