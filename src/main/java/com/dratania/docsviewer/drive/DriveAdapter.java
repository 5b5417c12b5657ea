/*
 * Presents a remote document, reached by an http(s) URL or an upload URI, as a DocumentAdapter
 * backed by DriveApi. load() asks the viewer endpoint for JSON, and onSuccess keeps an id, a pdf
 * link and a page count, following any "rd" or "meta" requests. Once both id and a positive page
 * count are known, loaded() clamps the page, resizes the ratios and completes the load task.
 * Otherwise retry() schedules backed-off refresh requests. Bitmaps and text are then fetched with
 * that id, and the parceled state lets a restored adapter skip the network until the id expires.
 */
package com.dratania.docsviewer.drive;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RecoverySystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.docsviewer.docs.DocumentRatios;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.utils.Executors;
import com.dratania.utils.ExitException;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;
import com.dratania.utils.http.HttpException;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DriveAdapter extends DocumentAdapter {

	public static final Parcelable.Creator<DriveAdapter> CREATOR = new Parcelable.Creator<DriveAdapter>() {
		@Override
		public DriveAdapter createFromParcel(Parcel in) {
			return new DriveAdapter(in);
		}

		@Override
		public DriveAdapter[] newArray(int size) {
			return new DriveAdapter[size];
		}
	};

	/**
	 * One shared token, so close() cancels every pending DriveApi request at once.
	 */
	private final CancellationTokenSource cancellation = new CancellationTokenSource();
	/**
	 * Posts the delayed refresh requests; close() removes them all.
	 */
	private final Handler handler = new Handler();

	private final Uri uri;
	private final String type;

	private int page;
	private int pageCount;

	/**
	 * Consecutive failed attempts; reset to 0 after a successful load.
	 */
	private int retries;

	private Uri pdf;
	private Uri error;

	/**
	 * Created lazily by load() and cleared by close(), so a later load() starts a new task.
	 */
	private TaskCompletionSource<Void> load;

	private RecoverySystem.ProgressListener onProgressListener;
	private Runnable onPageChangedListener;

	/**
	 * Page aspect ratios; loaded() rebuilds them whenever pageCount no longer matches their
	 * length.
	 */
	private DocumentRatios ratios = DocumentRatios.EMPTY;
	/**
	 * Upper bound for requested bitmap widths; a "maxPageWidth" field in the response replaces it.
	 */
	private int maxPageWidth = 3200;

	/**
	 * Epoch milliseconds until which id is reused; 0 forces a new request.
	 */
	private long expires;
	private String id;
	/**
	 * Cached text task holding one string per page.
	 */
	private Task<String[]> text;

	public DriveAdapter(Uri uri, String type) {
		this.uri = uri;
		this.type = type;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; ratios are not parceled and are
	 * recreated from pageCount.
	 */
	private DriveAdapter(@NonNull Parcel in) {
		uri = Uri.CREATOR.createFromParcel(in);
		type = in.readString();

		page = in.readInt();
		pageCount = in.readInt();

		pdf = Utils.readTypedObject(in, Uri.CREATOR);
		error = Utils.readTypedObject(in, Uri.CREATOR);

		expires = in.readLong();
		id = in.readString();

		ratios = new DocumentRatios(pageCount);
	}

	public DriveAdapter(FileInfo info) {
		this.uri = getDriveUri(info);
		this.type = info.type;
	}

	@Override
	public @NonNull Uri getUri() {
		return uri;
	}

	@Override
	public @NonNull String getType() {
		return type;
	}

	@Override
	public int getPage() {
		return page;
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public @Nullable Uri getError() {
		return error;
	}

	@Override
	public @Nullable Uri getPdf() {
		return pdf;
	}

	@Override
	public void setOnPageChangedListener(@Nullable Runnable listener) {
		onPageChangedListener = listener;
	}

	@Override
	public void setOnProgressListener(@Nullable RecoverySystem.ProgressListener listener) {
		onProgressListener = listener;
	}

	/**
	 * Can open given file info
	 *
	 * @param info file info
	 * @return can open
	 */
	public static boolean canOpen(@NonNull FileInfo info) {
		return getDriveUri(info) != null;
	}

	/**
	 * Prefers the file's own data URI when its scheme is http or https, else falls back to
	 * getUpload(); a null result makes canOpen false.
	 */
	private static @Nullable Uri getDriveUri(FileInfo info) {
		Uri data = info.data;
		String scheme = data.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			return data;
		}
		return info.getUpload();
	}

	@Override
	public @NonNull Task<Void> load() {
		if (load == null) {
			load = new TaskCompletionSource<>();

			// A parceled id that has not expired is reused without any request.
			if (expires < System.currentTimeMillis()) {
				expires = 0;
				id = null;
				request("viewer?output=json&url=" + Uri.encode(uri.toString()), true);
			} else {
				loaded();
			}
		}
		return load.getTask();
	}

	private void retry() {
		// Post-increment means calls with retries 0, 1 and 2 schedule a refresh; the fourth
		// consecutive call sets a generic error and finishes.
		if (retries++ < 3) {
			refresh();
		} else {
			error = DocsViewer.E_ERROR;
			loaded();
		}
	}

	private void refresh() {
		String path = "standalone/refresh?url=" + Uri.encode(uri.toString());

		// Delay grows with retries through Utils.expBackoffDelay.
		handler.postDelayed(() -> request(path, false), Utils.expBackoffDelay(retries));
	}

	private void request(String path, boolean redirects) {
		DriveApi.getJson(path, redirects, cancellation.getToken())
			.addOnSuccessListener(this::onSuccess)
			.addOnFailureListener(this::onFailure);
	}

	private void onSuccess(@NonNull JSONObject json) {
		try {
			// Both img and biUrl can carry the id; biUrl is read second, so it wins when both are
			// present.
			if (json.has("img")) {
				id = Uri.parse(json.getString("img")).getQueryParameter("id");
			}

			if (json.has("biUrl")) {
				id = Uri.parse(json.getString("biUrl")).getQueryParameter("id");
			}

			if (json.has("pdf")) {
				String pdfStr = json.getString("pdf");
				if (pdfStr.startsWith("http")) {
					pdf = Uri.parse(pdfStr);
				}
			}

			// gpUrl overrides pdf, with "&print=true" stripped from it.
			if (json.has("gpUrl")) {
				String gpUrl = json.getString("gpUrl");
				if (gpUrl.startsWith("http")) {
					pdf = Uri.parse(gpUrl.replace("&print=true", ""));
				}
			}

			if (json.has("pages")) {
				int pages = json.getInt("pages");
				// Only the first count is kept, so later responses from follow-up requests cannot
				// change it.
				if (pageCount == 0) {
					pageCount = pages;
				}
			}

			if (json.has("numPages")) {
				int numPage = json.getInt("numPages");
				if (pageCount == 0) {
					pageCount = numPage;
				}
			}

			if (json.has("maxPageWidth")) {
				maxPageWidth = json.getInt("maxPageWidth");
			}

			// Follow-up responses come back through onSuccess, so one load can run this method
			// several times.
			if (json.has("rd")) {
				request(json.getString("rd"), true);
				reportProgress(25);
			}

			if (json.has("meta")) {
				request(json.getString("meta"), true);
			}

			// The id is treated as valid for ten minutes (600000 ms).
			if (id != null && pageCount > 0) {
				reportProgress(99);
				expires = System.currentTimeMillis() + 10 * 60 * 1000;
				error = null;
				retries = 0;
				loaded();
			} else {
				retry();
			}
		} catch (JSONException e) {
			Crashlytics.logException(e);
			// Rethrows the JSONException unchecked from inside the success listener.
			throw sneakyThrow(e);
		}
	}

	private void onFailure(@NonNull Exception exception) {
		// A missing file or 404 gives E_FOUND, 413 gives E_LARGE, 415 gives E_TYPE, and other HTTP
		// codes give E_ERROR. No connectivity overrides all of them, and only a still-null error
		// is retried.
		if (exception instanceof FileNotFoundException) {
			error = DocsViewer.E_FOUND;
		}

		if (exception instanceof HttpException) {
			switch (((HttpException) exception).code) {
			case 404: error = DocsViewer.E_FOUND; break;
			case 413: error = DocsViewer.E_LARGE; break;
			case 415: error = DocsViewer.E_TYPE; break;
			default: error = DocsViewer.E_ERROR; break;
			}
		}

		if (!DocsViewer.isConnectedOrConnecting()) {
			error = DocsViewer.E_INTERNET;
		}

		if (error == null) {
			retry();
		} else {
			loaded();
		}
	}

	private void loaded() {
		if (pageCount != ratios.ratios.length) {
			ratios = new DocumentRatios(pageCount);
		}

		// With pageCount 0 this sets page to -1, which the next check lifts to 0.
		if (page >= pageCount) {
			page = pageCount - 1;
		}
		if (page < 0) {
			page = 0;
		}

		// After close() load is null and the result is dropped; trySet tolerates the repeated
		// calls that chained responses cause.
		if (load != null) {
			if (error == null) {
				load.trySetResult(null);
			} else {
				// Every error fails the task the same way; callers read the cause through
				// getError().
				load.trySetException(ExitException.EXIT);
			}
		}
	}

	@Override
	public void close() {
		// Also expires the id, so a later load() requests everything again.
		cancellation.cancel();
		handler.removeCallbacksAndMessages(null);

		onPageChangedListener = null;
		onProgressListener = null;

		load = null;
		text = null;

		id = null;
		expires = 0;
	}

	@Override
	public void setPage(int page) {
		// Clamped like loaded(); the listener runs only when the page actually changes.
		if (page >= pageCount) {
			page = pageCount - 1;
		}
		if (page < 0) {
			page = 0;
		}

		if (this.page != page) {
			this.page = page;

			if (onPageChangedListener != null) {
				onPageChangedListener.run();
			}
		}
	}

	@Override
	public @Nullable Uri getSave() {
		return pdf;
	}

	@Override
	public boolean hasText() {
		// A pending or failed text task makes this false; it is true only before any request or
		// after success.
		return id != null && (text == null || text.isSuccessful());
	}

	@Override
	public @NonNull Task<CharSequence> getText(int page) {
		if (text == null) {
			if (id != null) {
				// One request fetches every page's text, and later calls just index the same
				// array.
				text = DriveApi.getText(id, ratios, cancellation.getToken());
			} else {
				// Without an id nothing is cached, so a later call can still fetch once an id
				// arrives.
				return Tasks.forResult("");
			}
		}
		return text.onSuccessTask(Executors.DIRECT, texts -> {
			Utils.assertNonNull(texts);
			return Tasks.forResult(texts[page]);
		});
	}

	@Override
	public float getRatio() {
		return ratios.getRatio();
	}

	@Override
	public float getRatio(int page) {
		return ratios.getRatio(page);
	}

	@Override
	public @NonNull Task<Bitmap> getBitmap(int page, int width, @NonNull CancellationToken cancel) {
		// A failed bitmap schedules a refresh, which may bring a new id.
		return DriveApi.getBitmap(id, page, roundWidth(width), ratios, cancel)
			.addOnFailureListener(err -> refresh());
	}

	// Steps down alternately by 3/4 and 1/2 from the max width while the next step still covers the requested width
	private int roundWidth(int width) {
		// With maxPageWidth 3200 and width 1000, candidates go 3200, 2400, 1600, 1200, then stop
		// because 800 is under 1000, returning 1200.
		int w0 = maxPageWidth;
		int w1 = (w0 * 3 + 2) / 4;
		while (w1 >= width && w0 > 1) {
			int w2 = w0 / 2;
			w0 = w1;
			w1 = w2;
		}
		return w0;
	}

	private void reportProgress(int progress) {
		if (onProgressListener != null) {
			onProgressListener.onProgress(progress);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception propagates unchanged; the return type
		// lets callers write throw.
		throw (T) thrown;
	}

	// Parcelable

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the private Parcel constructor exactly.
		uri.writeToParcel(dest, flags);
		dest.writeString(type);

		dest.writeInt(page);
		dest.writeInt(pageCount);

		Utils.writeTypedObject(pdf, dest, flags);
		Utils.writeTypedObject(error, dest, flags);

		dest.writeLong(expires);
		dest.writeString(id);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
