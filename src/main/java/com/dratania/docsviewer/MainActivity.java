/*
 * Loads the file's info, then gives the file to the first adapter in a fixed priority list that
 * accepts it and shows that adapter in a new DocumentFragment. When no adapter accepts the file,
 * loader 0 uploads it, the upload is stored in the info, and the adapter choice runs again.
 * Progress from either the adapter or the upload reaches the bar through showProgress. Every
 * failure ends in showError, which picks a message from the scheme-specific part of an error Uri.
 */
package com.dratania.docsviewer;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.comic.ComicAdapter;
import com.dratania.docsviewer.convert.ConvertAdapter;
import com.dratania.docsviewer.docs.DocumentAdapter;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.drive.DriveAdapter;
import com.dratania.docsviewer.image.BitmapAdapter;
import com.dratania.docsviewer.image.SkiaAdapter;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.docsviewer.pdfium.FPDFAdapter;
import com.dratania.docsviewer.text.TextAdapter;
import com.dratania.docsviewer.upload.UploadLoader;

/**
 * The start: opens the Uri of an ACTION_VIEW intent. It finds the file's type and name, picks the
 * adapter that can show it (uploading a local file that only a server can show), and shows it in
 * a DocumentFragment; until then a progress bar, and the error of a failed load.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Uri> {
    /**
     * Saved in onSaveInstanceState and restored in onCreate. setUpload changes it after an upload.
     */
    public FileInfo info;

    private ProgressBar progress;
    private TextView error;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        progress = findViewById(R.id.progress);
        error = findViewById(R.id.error);

        // A restored info wins; only a fresh start builds one from the intent's data and type.
        if (savedInstanceState != null) info = savedInstanceState.getParcelable("info");
        if (info == null) info = new FileInfo(getIntent().getData(), getIntent().getType());
        // A retained fragment is already showing the document.
        if (getSupportFragmentManager().findFragmentById(R.id.content) != null) {
            progress.setVisibility(View.GONE);
            return;
        }
        // The listener is scoped to this activity, so the Task removes it when the activity stops.
        // The outcome is read from info.error, not from whether the task succeeded.
        info.load().addOnCompleteListener(this, task -> {
            if (info.error != null) {
                showError(info.error);
            } else {
                setTitle(info.name);
                open();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("info", info);
    }

    private void open() {
        DocumentAdapter adapter = getAdapter(info);
        if (adapter != null) {
            show(adapter);
        } else {
            // Only a server can show it: upload first, then ask again.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    /**
     * The first canOpen that accepts wins. A file that both FPDFAdapter and ConvertAdapter accept
     * gets FPDFAdapter, and DriveAdapter is the last resort. Each call builds a new adapter from
     * the info as it is now.
     */
    private static @Nullable DocumentAdapter getAdapter(FileInfo info) {
        if (FPDFAdapter.canOpen(info)) return new FPDFAdapter(info);
        if (ComicAdapter.canOpen(info)) return new ComicAdapter(info);
        if (SkiaAdapter.canOpen(info)) return new SkiaAdapter(info);
        if (BitmapAdapter.canOpen(info)) return new BitmapAdapter(info);
        if (TextAdapter.canOpen(info)) return new TextAdapter(info);
        if (ConvertAdapter.canOpen(info)) return new ConvertAdapter(info);
        if (DriveAdapter.canOpen(info)) return new DriveAdapter(info);
        return null;
    }

    private void show(DocumentAdapter adapter) {
        // Set before load starts, so the earliest progress reaches the bar.
        adapter.setOnProgressListener(this::showProgress);
        adapter.load().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                progress.setVisibility(View.GONE);
            } else {
                // The fragment was added with commitNow below, so it can be found here and removed
                // before the error shows.
                DocumentFragment fragment = (DocumentFragment) getSupportFragmentManager().findFragmentById(R.id.content);
                if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
                showError(adapter.getError() != null ? adapter.getError() : DocsViewer.E_ERROR);
            }
        });
        // Added after load starts; commitNow attaches it at once rather than on a later pass.
        DocumentFragment fragment = new DocumentFragment();
        fragment.adapter = adapter;
        getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commitNow();
    }

    private void showProgress(int value) {
        // Adapters and the upload loader may report from worker threads. The first value switches
        // the bar to determinate.
        runOnUiThread(() -> {
            progress.setIndeterminate(false);
            progress.setProgress(value);
        });
    }

    private void showError(Uri uri) {
        progress.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        // "error:large" gives "large" and the large-file text. Any unknown part, including
        // "error", falls to the generic text.
        switch (uri.getSchemeSpecificPart()) {
            case "found": error.setText(R.string.error_found); break;
            case "internet": error.setText(R.string.error_internet); break;
            case "large": error.setText(R.string.error_large); break;
            case "type": error.setText(R.string.error_type); break;
            default: error.setText(R.string.error_error); break;
        }
    }

    @NonNull
    @Override
    public Loader<Uri> onCreateLoader(int id, @Nullable Bundle args) {
        UploadLoader loader = new UploadLoader(this, info);
        loader.listener = this::showProgress;
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Uri> loader, Uri upload) {
        // Destroying loader 0 means a later initLoader starts a new upload instead of handing back
        // this result.
        LoaderManager.getInstance(this).destroyLoader(0);
        // Failures arrive as "error:" Uris like DocsViewer's constants; any other scheme is taken
        // as the upload's address.
        if ("error".equals(upload.getScheme())) {
            showError(upload);
            return;
        }
        info.setUpload(upload);
        // The choice runs again on the info that now holds the upload. If still nothing accepts
        // it, the type error is shown.
        DocumentAdapter adapter = getAdapter(info);
        if (adapter != null) show(adapter);
        else showError(DocsViewer.E_TYPE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Uri> loader) {
        // The upload is kept in the file's info
    }
}
