package com.dratania.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executors that tasks run on: SERIAL runs one task at a time in order, PARALLEL one per core,
 * NETWORK as many as wait on the network, and DIRECT on the calling thread.
 */
public final class Executors {
    public static final ThreadPoolExecutor SERIAL = new ThreadPoolExecutor(1, 1,
            0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public static final ThreadPoolExecutor PARALLEL = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(),
            0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public static final ThreadPoolExecutor NETWORK = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60, TimeUnit.SECONDS, new SynchronousQueue<>());

    public static final Executor DIRECT = Runnable::run;

    private Executors() {
    }
}
