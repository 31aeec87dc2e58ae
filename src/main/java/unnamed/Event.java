/*
 * A notification that exposes the position it targets.
 */
package unnamed;

public interface Event {
    Position getTargetPosition();
}
