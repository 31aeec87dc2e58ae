/*
 * Keeps the smallest target position in min while the delegate handles an event, then leaves min
 * at that event's own position.
 */
package unnamed;

public final class MinTracker {
    public Position min;
    public Visitor delegate;

    /**
     * min must be set before the first call; a null min throws at the getClass check.
     */
    public final void track(Writer writer, Event event) {
        Position position = event.getTargetPosition();
        Position minimum = min;
        minimum.getClass();

        Position newMin = position.compareTo(minimum) < 0 ? position : minimum;
        min = newMin;

        delegate.onEvent(writer, event);

        // The minimum is held only during delegation; afterwards min holds the latest event's
        // position, even when it is larger.
        min = position;
    }
}
