/*
 * Callback given a writer and an event, one call per event.
 */
package unnamed;

public interface Visitor {
    void onEvent(Writer writer, Event event);
}
