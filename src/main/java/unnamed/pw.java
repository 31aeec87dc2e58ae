package unnamed;

/** A prepared document: its decoded bytes and its safe file name. */
public final class pw {
    public final byte[] a;
    public final String b;

    public pw(String fileName, byte[] bytes) {
        this.b = fileName;
        this.a = bytes;
    }
}
