package unnamed;

/** A JSON value that writes itself through a JsonGenerator. */
public abstract class Serializable2 {
    public abstract void serialize(JsonGenerator gen, SerializerProvider sp);

    public abstract JsonToken asToken();
}
