package coroutine.context;

/**
 * Interface representing a continuation that accepts the result of a computation.
 */
public interface Continuation {
    /**
     * Context of the coroutine that corresponds to this continuation.
     */
    CoroutineContext getContext();

    /**
     * Resumes the corresponding coroutine with the given result.
     */
    void resumeWith(Object result);
}
