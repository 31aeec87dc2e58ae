package unnamed;

/** Builds JSON text; toString gives what has been written. */
public class JsonGenerator {
    private final StringBuilder text = new StringBuilder();

    /**
     * Appends only the digits; nothing is written between values.
     */
    public void writeNumber(long value) {
        text.append(value);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
