package retry;

/**
 * A one-argument function whose apply may throw the checked type TException.
 */
public interface ThrowingFunction<TInput, TResult, TException extends Throwable> {

    TResult apply(TInput input) throws TException;
}
