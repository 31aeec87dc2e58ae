package unnamed;

public final class Equality {
    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object first, Object second) {
        // second's equals is never consulted.
        return first == null ? second == null : first.equals(second);
    }
}
