package com.dratania.utils;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.zza;
import com.google.android.gms.tasks.zze;
import com.google.android.gms.tasks.zzw;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public final class Tasks {

    /**
     * Token that never reports cancellation; registering a listener keeps nothing and returns the
     * same token, so listeners given to it never run.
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
        final zza completion = new zza(cancellationToken);
        final Runner<T> runner = new Runner<>(callable, completion, cancellationToken);
        // Only a ThreadPoolExecutor can remove a queued runnable; other executors still run it,
        // and the runner's own token check then skips the callable.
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
        return (zzw<T>) completion.zza;
    }

    public static final class Runner<T> implements Runnable {

        public final Callable<T> callable;

        public final zza completion;

        public final CancellationToken cancellation;

        public Runner(Callable<T> callable, zza completion, CancellationToken cancellation) {
            this.callable = callable;
            this.completion = completion;
            this.cancellation = cancellation;
        }

        @Override
        public void run() {
            // Cancellation is checked once before the callable starts; a request that arrives
            // after this point does not stop a callable already running.
            if (cancellation.isCancellationRequested()) {
                return;
            }
            try {
                completion.trySetResult(callable.call());
            } catch (Exception e) {
                completion.trySetException(e);
            }
        }

    }

    @Nullable
    public static <T> T await(@NonNull Task<T> task) throws ExecutionException, InterruptedException {
        // Blocking here on the main thread would freeze the UI. This check runs before the null
        // check, so a main-thread call throws IllegalStateException even when the task is null.
        boolean onMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (onMainThread) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        Preconditions.checkNotNull(task, "Task must not be null");
        // A completed task is read at once, with no listeners and no waiting.
        if (task.isComplete()) {
            return (T) com.google.android.gms.tasks.Tasks.zza(task);
        } else {
            zza awaiter = new zza((zze) null);
            task.addOnSuccessListener(TaskExecutors.zza, (OnSuccessListener<? super T>) awaiter);
            task.addOnFailureListener(TaskExecutors.zza, awaiter);
            task.addOnCanceledListener(TaskExecutors.zza, awaiter);
            ((CountDownLatch) awaiter.zza).await();
            return (T) com.google.android.gms.tasks.Tasks.zza(task);
        }
    }

    @Deprecated
    @NonNull
    public static <T> Task<T> call(@NonNull Executor executor, @NonNull Callable<T> callable) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        zzw<T> task = new zzw<>();
        executor.execute(new zze(task, callable));
        return task;
    }

    /**
     * Returns a task that has already failed with the given exception.
     */
    @NonNull
    public static <T> Task<T> forException(@NonNull Exception exception) {
        zzw<T> task = new zzw<>();
        task.zzc(exception);
        return task;
    }

}
