/*
 * Hands an already built document to the Android print framework without rendering it again. The
 * framework calls onLayout before onWrite. onLayout reports a single document named after
 * fileName, with the page count left unknown. onWrite then copies the stored bytes into the
 * spooler's descriptor.
 */
package unnamed;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;

/** Hands a ready document's bytes to the print service, unchanged. */
public final class DocumentPrintAdapter extends PrintDocumentAdapter {
    public final String fileName;
    public final byte[] bytes;

    public DocumentPrintAdapter(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }

    @Override
    public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
        // A null signal, as the test passes, counts as not cancelled.
        if (signal != null && signal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // Passing true tells the framework the layout changed, so a write follows.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(fileName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
    }

    @Override
    public final void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal signal, WriteResultCallback callback) {
        try (FileOutputStream stream = new FileOutputStream(destination.getFileDescriptor())) {
            stream.write(bytes);
            // The requested ranges are ignored: the whole byte array was written, so all pages are
            // reported.
            callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (IOException exception) {
            callback.onWriteFailed(exception.getMessage());
        }
    }
}
