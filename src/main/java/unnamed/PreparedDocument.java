package unnamed;

/** A prepared document: its decoded bytes and its safe file name. */
public final class PreparedDocument {
    public final byte[] bytes;
    public final String fileName;

    /**
     * Takes the name first, and keeps the given array without a copy.
     */
    public PreparedDocument(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }
}
