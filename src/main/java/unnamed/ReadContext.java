package unnamed;

/** Where a reader stands in the JSON it reads: the kind of container, the entry index and depth. */
public abstract class ReadContext {
    public int type;
    public int index;
    public int nestingDepth;

    public abstract String getCurrentName();

    public abstract Object getCurrentValue();

    public abstract ReadContext getParent();

    /**
     * Attaches a caller's value to this level; getCurrentValue reads it back.
     */
    public abstract void setCurrentValue(Object value);
}
