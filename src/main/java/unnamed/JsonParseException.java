package unnamed;

/** A JSON input that cannot be read; carries the parser that met it, or null. */
public class JsonParseException extends Exception {
    public final JsonParser parser;

    public JsonParseException(JsonParser parser, String message, int kind) {
        // The message is exactly what getMessage returns, e.g. Duplicate field 'x'.
        super(message);
        this.parser = parser;
    }
}
