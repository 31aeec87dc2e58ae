package unnamed;

import android.content.ClipDescription;
import android.net.Uri;

/** Rich content handed over by an input method, whatever class carries it. */
public interface InputContentSource {
    /**
     * Returns the object this view delegates to, for calls that need it directly.
     */
    Object unwrap();

    Uri getContentUri();

    void requestPermission();

    Uri getLinkUri();

    ClipDescription getDescription();
}
