package com.renratro.diag.deviceinfo;

import android.content.Context;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Function;
import com.renratro.diag.engine.util.Result;

/**
 * A lazy asynchronous getter of one device value: nothing is read until the action returned by
 * subscribe or subscribeResult runs with a context.
 */
public interface InfoGetter<T> {

    /**
     * Reads the value with the context and hands it, or the failure, to the callback once.
     */
    void get(Context context, Action1<Result<T>> callback);

    default <R> InfoGetter<R> map(Function<T, R> f) {
        // An exception thrown by f becomes a failure result instead of escaping into the source
        // getter's callback.
        return (context, callback) -> get(context, result -> {
            Result<R> mapped;
            try {
                mapped = result.map(f);
            } catch (RuntimeException e) {
                mapped = Result.failure(e);
            }
            callback.execute(mapped);
        });
    }

    default Action1<Context> subscribeResult(Action1<Result<T>> onResult) {
        return context -> {
            // An array, so the callback lambda can set it; it separates a throw before delivery
            // from a throw out of onResult.
            boolean[] delivered = {false};
            try {
                get(context, result -> {
                    delivered[0] = true;
                    onResult.execute(result);
                });
            } catch (RuntimeException e) {
                // A getter that throws fails; what the subscriber's own callback throws goes on.
                if (delivered[0]) {
                    // Rethrown so that onResult is not called a second time with a failure.
                    throw e;
                }
                onResult.execute(Result.failure(e));
            }
        };
    }

    default Action1<Context> subscribe(Action1<T> onValue, Action1<RuntimeException> onError) {
        return subscribeResult(result -> result.onSuccess(onValue).onFailure(onError));
    }
}
