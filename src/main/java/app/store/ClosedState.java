package app.store;

/**
 * Message of a data store closed by an error (ListenerLambda kind 0).
 */
public final class ClosedState {
    public final Throwable cause;

    public ClosedState(Throwable cause) {
        this.cause = cause;
    }
}
