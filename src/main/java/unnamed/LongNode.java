/*
 * Immutable JSON tree node for a 64-bit integer that writes itself as one number and compares by
 * value.
 */
package unnamed;

public final class LongNode extends ValueNode {
    public final long value;

    public LongNode(long value) {
        this.value = value;
    }

    @Override
    public final void serialize(JsonGenerator gen, SerializerProvider sp) {
        gen.writeNumber(value);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == this) {
            result = true;
        } else {
            if (o == null) {
                return false;
            }

            if (o instanceof LongNode) {
                LongNode n = (LongNode) o;
                return n.value == value;
            }

            result = false;
        }
        return result;
    }

    @Override
    public final JsonToken asToken() {
        return JsonToken.VALUE_NUMBER_INT;
    }

    @Override
    public final int hashCode() {
        long v = value;
        return (int) v ^ (int) (v >> 32);
    }
}
