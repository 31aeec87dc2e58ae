/*
 * Joins any number of strings with nothing placed between them.
 */
package unnamed;

public final class StringFormat {
    public static String concat(String... parts) {
        return String.join("", parts);
    }
}
