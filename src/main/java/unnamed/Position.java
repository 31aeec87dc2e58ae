/*
 * An ordered place; implementations compare themselves with other positions.
 */
package unnamed;

public interface Position extends Comparable<Position> {
}
