/*
 * Holds one Handler, given at construction and never replaced.
 */
package unnamed;

public final class StateHolder {
    public final Handler delegate;

    public StateHolder(Handler delegate) {
        this.delegate = delegate;
    }
}
