package unnamed;

import java.util.HashSet;
import java.util.Set;

/** Remembers the field names of one object so a repeated one can be refused. */
public final class DuplicateChecker {
    public final Object source;
    private final Set<String> seen = new HashSet<>();

    public DuplicateChecker(Object source) {
        this.source = source;
    }

    /** True for a name seen before; the first sight records it. */
    public boolean isDuplicate(String name) {
        // HashSet.add returns false for a name already present; null is recorded like any other
        // name.
        return !seen.add(name);
    }
}
