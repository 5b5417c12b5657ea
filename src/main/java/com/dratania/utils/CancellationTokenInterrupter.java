package com.dratania.utils;

import com.google.android.gms.tasks.OnTokenCanceledListener;

/**
 * Interrupts the thread that made it when the token it listens to is cancelled, so that blocking
 * I/O stops, until it is closed.
 */
public final class CancellationTokenInterrupter implements OnTokenCanceledListener, AutoCloseable {
    private Thread thread = Thread.currentThread();

    @Override
    public synchronized void onCanceled() {
        if (thread != null) thread.interrupt();
    }

    @Override
    public synchronized void close() {
        thread = null;
        // An interrupt that came too late for the work is not left for the thread's next task.
        Thread.interrupted();
    }
}
