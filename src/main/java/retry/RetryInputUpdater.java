package retry;

import androidx.annotation.Nullable;

/**
 * Builds the next attempt's input from the last input and result; returning null stops retrying.
 */
public interface RetryInputUpdater<TInput, TResult> {

    @Nullable
    TInput update(TInput input, TResult result);
}
