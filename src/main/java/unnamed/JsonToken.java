/*
 * Token kinds; the single constant stands for an integer value.
 */
package unnamed;

public enum JsonToken {
    VALUE_NUMBER_INT
}
