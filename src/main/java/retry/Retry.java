/*
 * Calls a function repeatedly, letting an updater derive each next input from the last input and
 * result, and returns the last result. An exception from the function ends the loop at once, with
 * no retry.
 */
package retry;

public final class Retry {

    private Retry() {
    }

    public static <TInput, TResult, TException extends Throwable> TResult retry(
            int maxRetry,
            TInput input,
            ThrowingFunction<TInput, TResult, TException> targetFunc,
            RetryInputUpdater<TInput, TResult> inputUpdater
    ) throws TException {

        if (maxRetry < 1) {
            return targetFunc.apply(input);
        }

        TResult result;
        TInput input_ = input;

        // Runs at most maxRetry times: with 3, the count drops to 2, then 1, then 0 and the loop
        // stops. A null from the updater stops the loop sooner.
        do {

            result = targetFunc.apply(input_);
            input_ = inputUpdater.update(input_, result);

        } while (input_ != null && --maxRetry >= 1);

        return result;
    }
}
