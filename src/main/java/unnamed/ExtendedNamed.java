/*
 * Marker subtype of Named that adds no members of its own.
 */
package unnamed;

public interface ExtendedNamed extends Named {
}
