package unnamed;

import android.webkit.WebView;

import app.obdania.documents.DocumentActionsPlugin;

/**
 * Posted by DocumentActionsPlugin.load on the WebView's thread. Mode 2 keeps the WebView's text
 * zoom at 100 %.
 */
public final class WebViewSetupTask implements Runnable {
    public final int mode;
    public final WebView webView;
    public final DocumentActionsPlugin plugin;

    public WebViewSetupTask(int mode, WebView webView, DocumentActionsPlugin plugin) {
        this.mode = mode;
        this.webView = webView;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Other modes do nothing. A zoom of 100 stops page text from following the system font
        // size.
        if (mode == 2) {
            webView.getSettings().setTextZoom(100);
        }
    }
}
