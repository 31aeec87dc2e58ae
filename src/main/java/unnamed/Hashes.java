package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Hashes {
    /**
     * The announced certificate SHA-256 in the form of DocumentActionsPlugin.signatureDigests: lower
     * case, without ':' separators or blanks.
     */
    public static List<String> normalize(String certificateSha256) {
        // For example, "AB:CD ef" becomes "abcdef". Locale.ROOT keeps the result independent of
        // the device language. A null argument throws.
        return Collections.singletonList(certificateSha256.replaceAll("[:\\s]", "").toLowerCase(Locale.ROOT));
    }
}
