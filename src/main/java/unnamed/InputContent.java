/*
 * Wraps the platform InputContentInfo so callers use it through InputContentSource, passing each
 * accessor straight to the wrapped object.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContent implements InputContentSource {
   public final InputContentInfo info;

   /**
    * The argument must be an InputContentInfo; any other type throws ClassCastException here.
    */
   public InputContent(Object inputContentInfo) {
      this.info = (InputContentInfo)inputContentInfo;
   }

   public InputContent(Uri contentUri, ClipDescription description, Uri linkUri) {
      this.info = new InputContentInfo(contentUri, description, linkUri);
   }

   @Override
   public final Object unwrap() {
      return this.info;
   }

   @Override
   public final Uri getContentUri() {
      return this.info.getContentUri();
   }

   @Override
   public final void requestPermission() {
      this.info.requestPermission();
   }

   @Override
   public final Uri getLinkUri() {
      return this.info.getLinkUri();
   }

   @Override
   public final ClipDescription getDescription() {
      return this.info.getDescription();
   }
}
