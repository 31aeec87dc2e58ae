package unnamed;

public final class lk {
    /**
     * Reports a required property that was never set; the getters were compiled from lateinit
     * properties.
     */
    public static void x(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
