/*
 * Records one nesting level of JSON being read: its parent, type, depth, starting line and column,
 * plus the current field name and value. A duplicate check, if one is set, is run whenever a field
 * name is set. A repeated name raises a parse error that names the parser when the checker's
 * source is one.
 */
package unnamed;

import java.io.Closeable;

public final class ParsingContext extends ReadContext {
    public final ParsingContext parent;
    public int lineNumber;
    public int columnNumber;
    /**
     * May be null, and then no duplicate detection is done.
     */
    public final DuplicateChecker duplicateTracker;
    public ParsingContext next;
    public Object currentValue;
    public String currentName;

    /**
     * index starts at -1.
     */
    public ParsingContext(ParsingContext parent, int nestingDepth, DuplicateChecker duplicateTracker, int type, int line, int col) {
        this.parent = parent;
        this.duplicateTracker = duplicateTracker;
        this.type = type;
        lineNumber = line;
        columnNumber = col;
        index = -1;
        this.nestingDepth = nestingDepth;
    }

    @Override
    public final String getCurrentName() {
        return currentName;
    }

    @Override
    public final Object getCurrentValue() {
        return currentValue;
    }

    @Override
    public final ReadContext getParent() {
        return parent;
    }

    @Override
    public final void setCurrentValue(Object value) {
        currentValue = value;
    }

    public final void setCurrentName(String name) {
        try {
            // The name is stored before the check, so after a duplicate error currentName holds
            // the repeated name.
            currentName = name;
            DuplicateChecker checker = duplicateTracker;
            boolean hasChecker = checker != null;
            if (hasChecker && checker.isDuplicate(name)) {
                Object delegate = checker.source;
                // A source that is not Closeable throws ClassCastException, which is rethrown as
                // it is.
                Closeable loc = (Closeable) delegate;
                boolean isParser = loc instanceof JsonParser;
                JsonParser parser = null;
                if (isParser) {
                    parser = (JsonParser) delegate;
                }
                // The exception carries the parser as its source only when the checker's source is
                // a JsonParser, and null otherwise.
                JsonParser source = parser;

                throw new JsonParseException(source, StringFormat.concat("Duplicate field '", name, "'"), 1);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable goes out unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
