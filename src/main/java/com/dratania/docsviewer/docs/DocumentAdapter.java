package com.dratania.docsviewer.docs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.os.RecoverySystem;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.utils.Tasks;

/**
 * Base class for document adapters. Subclasses override the features
 * they support; the defaults describe an empty document.
 */
public abstract class DocumentAdapter implements Parcelable, AutoCloseable {

    /**
     * A no-op so adapters holding no resources can still be used in try-with-resources.
     */
    @Override
    public void close() {
        // Does nothing
    }

    /**
     * Renders the given page to a bitmap of the given {@code width}.
     * <p>
     * Note: By default the returned task fails with an
     * {@code IllegalStateException}.
     *
     * @param index The page to render.
     * @param width Width at which the bitmap should be rendered.
     *
     * @return Task producing the rendered bitmap.
     */
    public Task<Bitmap> getBitmap(int index, int width, CancellationToken ct) {
        // Already failed, unlike getText and load, whose defaults complete with null.
        return Tasks.forException(new IllegalStateException());
    }

    /**
     * Returns the {@code Uri} that represents any error during retrieval.
     *
     * @return The {@code Uri} that represents the error or null if no error
     * was generated.
     */
    public abstract Uri getError();

    /**
     * Returns the orientation of the page.
     *
     * @return Orientation of the page.
     */
    public int getOrientation() {
        return 0;
    }

    /**
     * Returns the current page.
     *
     * @return Current page.
     */
    public int getPage() {
        // Stays 0 because the default setPage ignores the requested page.
        return 0;
    }

    /**
     * Returns the label of the given page: its number as shown, counting from 1.
     *
     * @return The label of the given page.
     */
    public CharSequence getLabel(int index) {
        return Integer.toString(index + 1);
    }

    /**
     * Returns the total number of pages.
     *
     * @return Total number of pages.
     */
    public int getPageCount() {
        // With the default count of 0, getRatio(int) rejects every index.
        return 0;
    }

    /**
     * Returns the {@code Uri} where the PDF can be loaded from.
     *
     * @return The {@code Uri} of the PDF file, or null.
     */
    public Uri getPdf() {
        return null;
    }

    /**
     * Returns the page ratio of the document.
     *
     * @return The page ratio of the document.
     */
    public float getRatio() {
        return 1.0f;
    }

    /**
     * Returns the page ratio of the specified page index.
     *
     * @return The page ratio of a specified page.
     * @throws IndexOutOfBoundsException If the index is not a valid page.
     */
    public float getRatio(int index) {
        // Checked against getPageCount, so a subclass that only overrides the count gets matching
        // bounds. For 3 pages, indexes 0 to 2 pass and 3 throws.
        if(index < 0 || index >= getPageCount())
            throw new IndexOutOfBoundsException();
        return 1.0f;
    }

    /**
     * Gets the URI where this document should be saved.
     *
     * @return URI to where this document should be saved, or null.
     */
    public Uri getSave() {
        return null;
    }

    /**
     * Gets the intent that should be used to send the document.
     *
     * @return Intent that can be used to send the document.
     */
    public Intent getSend() {
        // Relies on the subclass's getUri and getType, both abstract.
        return DocsViewer.createSendIntent(getUri(), getType());
    }

    /**
     * Retrieves the text for the given page.
     *
     * @return The text of the given page, or null.
     */
    public Task<CharSequence> getText(int index) {
        // A completed task with a null result, so callers can chain on it as on a real lookup.
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    /**
     * Gets the MIME type of this document.
     *
     * @return MIME type of this document.
     */
    public abstract String getType();

    /**
     * Returns the {@code android.net.Uri} of the resource represented by
     * this instance.
     *
     * @return The Uri of the represented resource.
     */
    public abstract Uri getUri();

    /**
     * Determines whether text can be retrieved from this document.
     *
     * @return Whether text can be retrieved from this document.
     */
    public boolean hasText() {
        // False matches getText returning null by default.
        return false;
    }

    /**
     * Loads the document.
     *
     * @return Task that completes when the document is loaded.
     */
    public Task<Void> load() {
        // Already complete, so callers waiting on load proceed at once for documents that need no
        // loading.
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    /**
     * Sets the listener that will be called each time a new page is selected.
     *
     * @param listener The listener that will be called each time a new page is
     * selected.
     */
    public void setOnPageChangedListener(Runnable listener) {
        // Does nothing
    }

    /**
     * Sets the listener that will be called each time progress on the retrieval of
     * the document updates.
     *
     * @param listener The listener that will be called each time progress on the retrieval
     * of the document updates.
     */
    public void setOnProgressListener(RecoverySystem.ProgressListener listener) {
        // Does nothing
    }

    /**
     * Sets the target {@code page} to be rendered.
     *
     * @param page The target {@code page} to be rendered.
     */
    public void setPage(int page) {
        // Does nothing
    }
}
