package com.dratania.utils;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * A source of tokens of which only the newest is live: each new token cancels the ones before.
 */
public final class CancellationTokensSource {
    private CancellationTokenSource source = new CancellationTokenSource();

    public synchronized void cancel() {
        source.cancel();
    }

    public synchronized CancellationToken cancelAndGetToken() {
        source.cancel();
        source = new CancellationTokenSource();
        return source.getToken();
    }

    public CancellationToken renew() {
        return cancelAndGetToken();
    }
}
