// Stands in for Play services' Task (com.google.android.gms:play-services-tasks), which Maven Central does not
// serve. Only finished tasks are made here.
package com.google.android.gms.tasks;

/** A finished task: its result, or the exception it failed with. */
public class Task<T> {
    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** The result; the failure is thrown when it is of the given type, else wrapped. */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (failure != null) {
            if (type.isInstance(failure)) {
                throw type.cast(failure);
            }
            throw new IllegalStateException(failure);
        }
        return result;
    }
}
