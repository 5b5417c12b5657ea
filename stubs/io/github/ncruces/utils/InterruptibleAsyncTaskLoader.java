/*
 * Stand-in for io.github.ncruces.utils (not served), written from the app's callers: an
 * AsyncTaskLoader whose cancel interrupts the thread that loads.
 */
package io.github.ncruces.utils;

import android.content.Context;
import android.os.OperationCanceledException;

import androidx.loader.content.AsyncTaskLoader;

public abstract class InterruptibleAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    private Thread thread;

    public InterruptibleAsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D doLoadInBackground() throws InterruptedException;

    @Override
    public final D loadInBackground() {
        synchronized (this) {
            thread = Thread.currentThread();
        }
        try {
            return doLoadInBackground();
        } catch (InterruptedException e) {
            throw new OperationCanceledException();
        } finally {
            synchronized (this) {
                thread = null;
                Thread.interrupted();
            }
        }
    }

    @Override
    public synchronized void cancelLoadInBackground() {
        if (thread != null) thread.interrupt();
    }

    public synchronized boolean isLoadInBackgroundRunning() {
        return thread != null;
    }
}
