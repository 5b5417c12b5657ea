/*
 * Stand-in for io.github.ncruces.utils (not served), written from the app's callers: keeps a
 * parcelled copy of a value, so the value itself may be released, and makes it again on get.
 */
package io.github.ncruces.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class CachedParcelable<T extends Parcelable> implements AutoCloseable {
    private final Parcelable.Creator<T> creator;
    private Parcel parcel;

    public CachedParcelable(Parcelable.Creator<T> creator) {
        this.creator = creator;
    }

    public synchronized T get() {
        if (parcel == null) return null;
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    public synchronized void set(T value) {
        close();
        if (value != null) {
            parcel = Parcel.obtain();
            value.writeToParcel(parcel, 0);
        }
    }

    @Override
    public synchronized void close() {
        if (parcel != null) parcel.recycle();
        parcel = null;
    }
}
