/*
 * Gives an editor its initial surrounding text, with no part of the sequence selected.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoHelper {
   public static void setSurroundingText(EditorInfo editorInfo, CharSequence charSequence) {
      editorInfo.setInitialSurroundingSubText(charSequence, 0);
   }
}
