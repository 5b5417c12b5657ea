/*
 * Performs the blocking load step for five kinds of document adapter, chosen by the constructor
 * that built the callable and recorded in classId. The conversion branch polls a remote convert
 * endpoint with HEAD requests until the converted document is ready, then returns its Uri. The
 * comic, bitmap, Skia and PDF branches open the adapter's source and fill its buffers, page count
 * and ratios in place. Every failing branch stores an error Uri on the adapter and throws
 * ExitException.EXIT. An adapter whose error is already set throws at once, so calling again does
 * not retry a failed load.
 */
package com.dratania.docsviewer.adapters;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.RecoverySystem;

import com.google.android.gms.tasks.zzb;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.adapters.comic.ComicAdapter;
import com.dratania.docsviewer.adapters.comic.ComicZip;
import com.dratania.docsviewer.adapters.image.BitmapAdapter;
import com.dratania.docsviewer.adapters.image.BitmapLib;
import com.dratania.docsviewer.adapters.image.SkiaAdapter;
import com.dratania.docsviewer.adapters.pdfium.FPDF;
import com.dratania.docsviewer.adapters.pdfium.FPDFAdapter;
import com.dratania.docsviewer.adapters.pdfium.PasswordException;
import com.dratania.docsviewer.docs.DocumentRatios;
import com.dratania.utils.ExitException;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.Utils;
import com.dratania.utils.http.HttpStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class AdapterLoadCallable implements Callable {
    /**
     * Selects the branch in call(): 0 is conversion, 1 comic, 2 bitmap, 3 Skia and 4 PDF, which is
     * handled by the default branch.
     */
    public final int classId;
    /**
     * The adapter that the chosen branch casts back to and mutates; its class matches classId
     * because each constructor sets both together.
     */
    public final Object target;

    public AdapterLoadCallable(ConvertAdapter adapter) {
        this.classId = 0;
        this.target = adapter;
    }

    public AdapterLoadCallable(ComicAdapter adapter) {
        this.classId = 1;
        this.target = adapter;
    }

    public AdapterLoadCallable(BitmapAdapter adapter) {
        this.classId = 2;
        this.target = adapter;
    }

    public AdapterLoadCallable(SkiaAdapter adapter) {
        this.classId = 3;
        this.target = adapter;
    }

    public AdapterLoadCallable(FPDFAdapter adapter) {
        this.classId = 4;
        this.target = adapter;
    }

    @Override
    public final Object call() throws IOException, InterruptedException {
        switch (this.classId) {
            case 0: {
                ConvertAdapter adapter = (ConvertAdapter) this.target;
                // A non-null inner adapter means conversion has already finished, for example in
                // an adapter restored from a Parcel, so the branch returns null without making any
                // request.
                if (adapter.adapter == null) {
                    if (adapter.error != null)
                        throw ExitException.EXIT;
                    final String url = adapter.uri.getEncodedSchemeSpecificPart().substring(2);
                    final Uri.Builder builder = Uri.parse("https://files.example/").buildUpon().appendPath("convert")
                            .appendEncodedPath(url);
                    // pending counts 202 answers across the whole load and is never reset, whereas
                    // retries is reset on every 202.
                    int pending = 0;
                    retry:
                    for (int retries = 0; ; ) {
                        // Checked before every request, so once close() cancels the token the loop
                        // stops at its next pass.
                        Utils.throwIfCancellationRequested((zzb) adapter.cancellation.zza);
                        final HttpURLConnection connection = HSTSURLConnectionFactory.openHSTSConnection(new URL(builder.build().toString()));
                        try {
                            // HEAD with both input and output turned off, because only the status
                            // code and the headers are used.
                            connection.setRequestMethod("HEAD");
                            connection.setConnectTimeout(5 * 1000);
                            connection.setReadTimeout(60 * 1000);
                            connection.setDoInput(false);
                            connection.setDoOutput(false);
                            // Requests the target MIME type that getConversion chose for this
                            // file.
                            connection.setRequestProperty("accept", adapter.type);
                            int code = connection.getResponseCode();
                            // Gives up after 60 polls while still pending.
                            if (code == HttpURLConnection.HTTP_ACCEPTED && pending++ >= 60)
                                code = 508;
                            // A 202 means the conversion is still running, so the loop reports
                            // progress, waits one second and polls again.
                            if (code == HttpURLConnection.HTTP_ACCEPTED) {
                                String progress = connection.getHeaderField("Progress");
                                // Expects a header such as "%42": digits after the percent sign
                                // are read up to the first non-digit, so "%42.5" gives 42 and "%x"
                                // gives 0, and 0 is not reported.
                                if (progress != null && progress.length() > 1 && progress.charAt(0) == '%') {
                                    int percentage = 0;
                                    for (int i = 1; i < progress.length(); ++i) {
                                        final int c = progress.charAt(i);
                                        if (c < '0' || c > '9')
                                            break;
                                        percentage = (percentage * 10) + (c - '0');
                                    }
                                    if (percentage > 0) {
                                        final RecoverySystem.ProgressListener listener = adapter.onProgressListener;
                                        // The value is capped at 99 so the listener never shows
                                        // completion while the server still answers 202; "%100"
                                        // reports 99.
                                        if (listener != null)
                                            listener.onProgress(Math.min(percentage, 99));
                                    }
                                }
                                Thread.sleep(1000);
                                // Each poll starts with a fresh retry count.
                                retries = 0;
                                continue retry;
                            }
                            // Any 2xx ends the loop. content-location is preferred; otherwise the
                            // connection's final URL is used, which can differ from the request
                            // URL after a redirect.
                            if (200 <= code && code < 300) {
                                String location = connection.getHeaderField("content-location");
                                return Uri.parse(location != null ? location : connection.getURL().toString());
                            }
                            // A non-retryable status fails at once, and a retryable one is retried
                            // at most three times, fewer if Utils.expBackoff returns false. For
                            // example, if 503 counts as retryable, four 503s in a row bring
                            // retries to 1, 2, 3 and then 4, and since 4 > 3 the fourth becomes an
                            // error.
                            if (!HttpStatus.isRetryable(code) || ++retries > 3 || !Utils.expBackoff(retries)) {
                                // Maps the final status to an error Uri; the 508 set by the poll
                                // limit falls through to the default case.
                                switch (code) {
                                    case HttpURLConnection.HTTP_NOT_FOUND:
                                        adapter.error = DocsViewer.E_FOUND;
                                        break;
                                    case 413:
                                        adapter.error = DocsViewer.E_LARGE;
                                        break;
                                    case 415:
                                    case 422:
                                    case 406:
                                        adapter.error = DocsViewer.E_TYPE;
                                        break;
                                    default:
                                        // An unrecognised failure is reported as a network problem
                                        // only when the device has no connection.
                                        if (!DocsViewer.isConnectedOrConnecting())
                                            adapter.error = DocsViewer.E_INTERNET;
                                        else
                                            adapter.error = DocsViewer.E_ERROR;
                                        break;
                                }
                                throw ExitException.EXIT;
                            }
                        } finally {
                            // Runs on every path, including continue, return and throw, so each
                            // poll releases its own connection.
                            connection.disconnect();
                        }
                    }
                }
                // Reached only when the inner adapter was already set.
                return null;
            }
            case 1: {
                ComicAdapter comicAdapter = (ComicAdapter) this.target;
                // A stored error short-circuits the branch, so repeated loads do not reopen a
                // source that has already failed.
                if (comicAdapter.error != null) {
                    throw ExitException.EXIT;
                }
                try {
                    final AssetFileDescriptor descriptor = DocsViewer.context.getContentResolver()
                            .openAssetFileDescriptor(comicAdapter.uri, "r");
                    // openAssetFileDescriptor can return null; throwing FileNotFoundException here
                    // makes that case map to E_FOUND below.
                    if (descriptor == null) {
                        throw new FileNotFoundException();
                    }
                    comicAdapter.archive = new ComicZip(descriptor);
                    int length = comicAdapter.archive.pages.length;
                    // pageCount is stored before the check, so an archive with no pages leaves 0
                    // here and fails as E_ERROR.
                    comicAdapter.pageCount = length;
                    if (length <= 0) {
                        throw new IOException();
                    }
                    // The ratios are replaced only when their length disagrees with the page
                    // count, so ratios already sized to match are kept.
                    if (length != comicAdapter.ratios.ratios.length) {
                        comicAdapter.ratios = new DocumentRatios(comicAdapter.pageCount);
                    }
                    int page = comicAdapter.page;
                    int pageCount = comicAdapter.pageCount;
                    // Clamps the saved page into 0 to pageCount-1: page 12 of a 10-page archive
                    // becomes 9, and a negative page becomes 0. The upper bound is applied first,
                    // and since pageCount is at least 1 here, the lower bound always leaves a
                    // valid index.
                    if (page >= pageCount) {
                        comicAdapter.page = pageCount - 1;
                    }
                    if (comicAdapter.page < 0) {
                        comicAdapter.page = 0;
                    }
                    comicAdapter.error = null;
                    return null;
                } catch (IOException | SecurityException e) {
                    // A FileNotFoundException, including the null-descriptor case, becomes
                    // E_FOUND; other I/O and permission failures become E_ERROR.
                    comicAdapter.error = e instanceof FileNotFoundException ? DocsViewer.E_FOUND : DocsViewer.E_ERROR;
                } catch (Exception e) {
                    // Other exceptions also become E_ERROR, so every path past the try that does
                    // not return ends in EXIT.
                    comicAdapter.error = DocsViewer.E_ERROR;
                }
                throw ExitException.EXIT;
            }
            case 2: {
                BitmapAdapter bitmapAdapter = (BitmapAdapter) this.target;
                if (bitmapAdapter.error != null) {
                    throw ExitException.EXIT;
                }
                try {
                    final AssetFileDescriptor descriptor = DocsViewer.context.getContentResolver()
                            .openAssetFileDescriptor(bitmapAdapter.uri, "r");
                    if (descriptor == null) {
                        throw new FileNotFoundException();
                    }
                    // The loaded buffer stays on the adapter; ByteBuffer.wrap shares that array
                    // without copying it, for the metadata read.
                    bitmapAdapter.buffer = BitmapLib.load(descriptor, bitmapAdapter.type);
                    bitmapAdapter.getMetadata(ByteBuffer.wrap(bitmapAdapter.buffer));
                    bitmapAdapter.error = null;
                    return null;
                } catch (IOException | SecurityException e) {
                    bitmapAdapter.error = e instanceof FileNotFoundException ? DocsViewer.E_FOUND : DocsViewer.E_ERROR;
                } catch (Exception e) {
                    bitmapAdapter.error = DocsViewer.E_ERROR;
                }
                throw ExitException.EXIT;
            }
            case 3: {
                SkiaAdapter skiaAdapter = (SkiaAdapter) this.target;
                if (skiaAdapter.error != null) {
                    throw ExitException.EXIT;
                }
                try {
                    final String scheme = skiaAdapter.uri.getScheme();
                    // Local schemes are read through the content resolver and remote ones through
                    // a URL connection. Any other scheme calls neither, and getMetadata then runs
                    // on whatever the buffer already holds.
                    if ("content".equals(scheme) || "file".equals(scheme)) {
                        skiaAdapter.withResolver();
                    }
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        skiaAdapter.withUrlConnection();
                    }
                    skiaAdapter.getMetadata(skiaAdapter.buffer);
                    skiaAdapter.error = null;
                    return null;
                } catch (IOException | SecurityException e) {
                    // Unlike the local-only branches, an I/O failure other than a missing file
                    // becomes E_INTERNET when the device is offline, because the source here can
                    // be remote.
                    if (e instanceof FileNotFoundException) {
                        skiaAdapter.error = DocsViewer.E_FOUND;
                    } else if (!DocsViewer.isConnectedOrConnecting()) {
                        skiaAdapter.error = DocsViewer.E_INTERNET;
                    } else {
                        skiaAdapter.error = DocsViewer.E_ERROR;
                    }
                } catch (Exception e) {
                    skiaAdapter.error = DocsViewer.E_ERROR;
                }
                throw ExitException.EXIT;
            }
            default: {
                // Handles classId 4, the PDF adapter.
                FPDFAdapter fpdfAdapter = (FPDFAdapter) this.target;
                if (fpdfAdapter.error != null) {
                    throw ExitException.EXIT;
                }
                try {
                    final AssetFileDescriptor descriptor = DocsViewer.context.getContentResolver()
                            .openAssetFileDescriptor(fpdfAdapter.uri, "r");
                    if (descriptor == null) {
                        throw new FileNotFoundException();
                    }
                    // Opens the document with the adapter's stored password; a PasswordException
                    // thrown here or by GetPageCount is mapped to E_PASSWORD below.
                    fpdfAdapter.document = new FPDF.Document(descriptor, fpdfAdapter.password);
                    int pageCount = FPDF.GetPageCount(fpdfAdapter.document.pointer);
                    fpdfAdapter.pageCount = pageCount;
                    // As in the comic branch, a zero or negative count is stored first and then
                    // fails as E_ERROR.
                    if (pageCount <= 0) {
                        throw new IOException();
                    }
                    if (pageCount != fpdfAdapter.ratios.ratios.length) {
                        fpdfAdapter.ratios = new DocumentRatios(fpdfAdapter.pageCount);
                    }
                    int page = fpdfAdapter.page;
                    int count = fpdfAdapter.pageCount;
                    // Same clamp as the comic branch: page 5 of a 3-page PDF becomes 2.
                    if (page >= count) {
                        fpdfAdapter.page = count - 1;
                    }
                    if (fpdfAdapter.page < 0) {
                        fpdfAdapter.page = 0;
                    }
                    fpdfAdapter.error = null;
                    return null;
                } catch (PasswordException e) {
                    fpdfAdapter.error = DocsViewer.E_PASSWORD;
                } catch (IOException | SecurityException e) {
                    fpdfAdapter.error = e instanceof FileNotFoundException ? DocsViewer.E_FOUND : DocsViewer.E_ERROR;
                } catch (Exception e) {
                    fpdfAdapter.error = DocsViewer.E_ERROR;
                }
                throw ExitException.EXIT;
            }
        }
    }
}
