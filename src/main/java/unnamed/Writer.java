/*
 * Marker type with no members, passed to Visitor callbacks.
 */
package unnamed;

public interface Writer {
}
