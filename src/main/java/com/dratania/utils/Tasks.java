/*
 * Helpers around Play services tasks. call runs a Callable on an executor under a cancellation
 * token. await blocks a worker thread until a task settles. The factory methods build tasks that
 * are already finished. call wraps the callable in a Runner that completes a TaskCompletionSource
 * bound to the same token. await releases a latch on success, failure or cancellation, then
 * getResult turns the final state into a value or an exception.
 */
package com.dratania.utils;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public final class Tasks {

    /**
     * A token that never reports cancellation and ignores listeners by returning itself, for
     * callers that need a token but no cancellation.
     */
    public static final CancellationToken NON_CANCELLABLE = new CancellationToken() {
        @Override
        public boolean isCancellationRequested() {
            return false;
        }

        @Override
        public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener onTokenCanceledListener) {
            return this;
        }
    };

    @NonNull
    public static <T> Task<T> call(@NonNull Executor executor, @NonNull CancellationToken cancellationToken, @NonNull final Callable<T> callable) {
        Preconditions.checkNotNull(executor);
        Preconditions.checkNotNull(cancellationToken);
        // Binding the source to the token lets a cancellation request cancel the returned task
        // even if the runner never starts.
        final TaskCompletionSource<T> completion = new TaskCompletionSource<>(cancellationToken);
        final Runner<T> runner = new Runner<>(callable, completion, cancellationToken);
        // For a thread pool, a job still in the queue is removed on cancellation so it stops
        // waiting for a worker; other executors rely only on the check at the start of run.
        if (executor instanceof ThreadPoolExecutor) {
            // Drop the queued runner from the pool once cancellation is requested
            cancellationToken.onCanceledRequested(new OnTokenCanceledListener() {
                @Override
                public void onCanceled() {
                    ((ThreadPoolExecutor) executor).remove(runner);
                }
            });
        }
        executor.execute(runner);
        return completion.getTask();
    }

    public static final class Runner<T> implements Runnable {

        public final Callable<T> callable;

        public final TaskCompletionSource<T> completion;

        public final CancellationToken cancellation;

        public Runner(Callable<T> callable, TaskCompletionSource<T> completion, CancellationToken cancellation) {
            this.callable = callable;
            this.completion = completion;
            this.cancellation = cancellation;
        }

        @Override
        public void run() {
            // A runner that starts after cancellation skips the call; the token has already
            // cancelled the task.
            if (cancellation.isCancellationRequested()) {
                return;
            }
            try {
                // trySetResult and trySetException return false instead of throwing when the token
                // has already cancelled the source.
                completion.trySetResult(callable.call());
            } catch (Exception e) {
                completion.trySetException(e);
            }
        }

    }

    @Nullable
    public static <T> T await(@NonNull Task<T> task) throws ExecutionException, InterruptedException {
        // Blocking on the main looper would freeze the UI, so the method refuses to run there.
        boolean onMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (onMainThread) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        Preconditions.checkNotNull(task, "Task must not be null");
        if (task.isComplete()) {
            return getResult(task);
        } else {
            CountDownLatch awaiter = new CountDownLatch(1);
            // The latch starts at 1, so whichever of the three outcomes fires first releases the
            // wait, and later countdowns do nothing.
            task.addOnSuccessListener(Executors.DIRECT, result -> awaiter.countDown());
            task.addOnFailureListener(Executors.DIRECT, e -> awaiter.countDown());
            task.addOnCanceledListener(Executors.DIRECT, awaiter::countDown);
            awaiter.await();
            return getResult(task);
        }
    }

    /**
     * A successful task returns its result; a cancelled one throws CancellationException; a failed
     * one throws ExecutionException with the task's exception as its cause.
     */
    private static <T> T getResult(@NonNull Task<T> task) throws ExecutionException {
        if (task.isSuccessful()) return task.getResult();
        if (task.isCanceled()) throw new CancellationException("Task is already canceled");
        throw new ExecutionException(task.getException());
    }

    @Deprecated
    @NonNull
    public static <T> Task<T> call(@NonNull Executor executor, @NonNull Callable<T> callable) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        // The executor is checked here with a clearer message before the call is handed to the
        // library's own Tasks.call.
        return com.google.android.gms.tasks.Tasks.call(executor, callable);
    }

    @NonNull
    public static <T> Task<T> forException(@NonNull Exception exception) {
        // The task fails at once, so any listener added later is called right away with this
        // exception.
        TaskCompletionSource<T> task = new TaskCompletionSource<>();
        task.setException(exception);
        return task.getTask();
    }

    /**
     * Returns a task that has already succeeded with the given result.
     */
    @NonNull
    public static <T> Task<T> forResult(T result) {
        return com.google.android.gms.tasks.Tasks.forResult(result);
    }

}
