package unnamed;

/** A JSON value that writes itself through a JsonGenerator. */
public abstract class ValueNode {
    public abstract void serialize(JsonGenerator gen, SerializerProvider sp);

    /**
     * The token kind a parser would report for this value.
     */
    public abstract JsonToken asToken();
}
