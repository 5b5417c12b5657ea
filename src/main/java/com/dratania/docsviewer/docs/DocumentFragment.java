/*
 * Shows a loaded document and drives it from the options menu. The fragment keeps the document
 * adapter, a holder that exists only while a loaded document has a view, a side list of page
 * views, and a fading text overlay for page numbers and messages. The holder and list start out
 * null and are reset to null in onDestroyView, so most methods check them before use. Invert and
 * rotate change a flag and a quarter-turn counter, then push them to both the holder and every
 * cached list page. The fragment is retained across configuration changes, and the adapter, flag
 * and counter also go through the saved state bundle.
 */
package com.dratania.docsviewer.docs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.info.FileInfo;
import com.dratania.docsviewer.MainActivity;
import com.dratania.utils.CancellationTokensSource;
import com.dratania.utils.TaskCallbacks;

import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Fragment that represents loaded document.
 */
public class DocumentFragment extends Fragment {

    /**
     * Side list of pages; its adapter is cast to DocumentListAdapter when filters or orientation
     * change, and the reference is dropped in onDestroyView.
     */
    public ListView list;

    /**
     * Overlay text whose alpha doubles as its state: 0 means hidden and 1 means fully shown, with
     * anything between meaning a fade is in progress.
     */
    public TextView toast;
    /**
     * Latest fade animation, kept so onPause can cancel it; each call to showToast or hideToast
     * replaces it.
     */
    public ObjectAnimator toastAnimator = null;
    /**
     * Whether the inverting color filter is applied; saved and restored with the instance state.
     */
    public boolean inverted;
    /**
     * Extra rotation in quarter turns chosen by the user, kept within 0 to 3 by the rotate
     * handler.
     */
    public int orientation;

    /**
     * Null until the document is loaded and again after the view is destroyed.
     */
    public DocumentHolder holder;
    /**
     * Rebuilt each time the options menu is created and cleared when that menu is destroyed.
     */
    public MenuActionListeners menuHandler;

    /**
     * Must be non-null by the time onCreateView runs, because load() is called on it there; after
     * a restart it comes back from the bundle in onCreate.
     */
    public DocumentAdapter adapter;

    /**
     * Document action menu listener.
     */
    public final class MenuActionListeners implements MenuItem.OnActionExpandListener,
            TextView.OnEditorActionListener, SearchView.OnQueryTextListener {
        /**
         * Stores query used by previous search.
         */
        public String oldQuery = "";

        /**
         * Go-to-page item whose action view is an EditText; the search item's action view is a
         * SearchView.
         */
        public final MenuItem pageItem;
        public final MenuItem searchItem;

        public final EditText pageView;
        /**
         * Used both to read the current keyboard subtype for the search locale and to hide the
         * keyboard when page entry closes.
         */
        public final InputMethodManager inputMethodManager;

        /**
         * Renewed on each search submit, so a new search cancels the one still pending; cancelled
         * outright in onDestroyOptionsMenu.
         */
        public final CancellationTokensSource cancellation =
                new CancellationTokensSource();

        /**
         * Creates action menu item listener.
         *
         * @param menu {@link Menu} that contains action items.
         */
        public MenuActionListeners(final @NonNull Menu menu) {
            // The menu must already hold go_page and search items with action views of these
            // types, or the casts below fail.
            pageItem = menu.findItem(R.id.go_page);
            searchItem = menu.findItem(R.id.search);

            pageView = (EditText) pageItem.getActionView();
            final SearchView searchView = (SearchView) searchItem.getActionView();

            inputMethodManager = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Both items share this listener, so expanding one collapses the other.
            pageItem.setOnActionExpandListener(this);
            searchItem.setOnActionExpandListener(this);

            pageView.setLayoutParams(new ActionBar.LayoutParams(Gravity.END));
            pageView.setWidth(getResources().getDimensionPixelSize(R.dimen.goto_width));
            searchView.setLayoutParams(new ActionBar.LayoutParams(Gravity.END));
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            searchView.setImeOptions(EditorInfo.IME_FLAG_NAVIGATE_NEXT);
            pageView.setOnEditorActionListener(this);
            searchView.setOnQueryTextListener(this);
        }

        /**
         * Picks the locale of the active keyboard so that lowercasing and matching follow the
         * language being typed; with no subtype, or empty tag and locale strings, the device
         * default is used.
         */
        public Locale getLocale() {
            final InputMethodSubtype subType = inputMethodManager.getCurrentInputMethodSubtype();
            if (subType != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final String tag = subType.getLanguageTag();
                    if (tag.length() > 0) {
                        return Locale.forLanguageTag(tag);
                    }
                }
                final String localeStr = subType.getLocale();
                if (localeStr.length() > 0) {
                    // A limit of 3 keeps extra underscores in the variant, e.g. "ab_CD" gives
                    // language ab and country CD, while "ab_CD_x_y" gives variant "x_y".
                    final String[] parts = localeStr.split("_", 3);
                    if (parts.length == 1) {
                        return new Locale(parts[0]);
                    } else if (parts.length == 2) {
                        return new Locale(parts[0], parts[1]);
                    } else if (parts.length == 3) {
                        return new Locale(parts[0], parts[1], parts[2]);
                    }
                }
            }
            return Locale.getDefault();
        }

        @Override
        public boolean onMenuItemActionExpand(final @NonNull MenuItem item) {
            if (pageItem == item) {
                // The current page is shown 1-based, so page index 4 appears as "5"; text and
                // focus are set after a 100 ms delay rather than at once.
                pageView.postDelayed(() -> {
                    pageView.setText(String.valueOf(adapter.getPage() + 1));
                    pageView.requestFocus();
                }, 100);
                searchItem.collapseActionView();
            } else {
                pageItem.collapseActionView();
            }
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(final @NonNull MenuItem item) {
            // Rebuilding the menu lets onPrepareOptionsMenu recompute item visibility after the
            // action view closes.
            requireActivity().invalidateOptionsMenu();
            if (pageItem == item) {
                pageView.setText("");
                inputMethodManager.hideSoftInputFromWindow(pageView.getWindowToken(), 0);
            } else {
                // Forgetting the last query makes the next submit after reopening search count as
                // a new query.
                oldQuery = "";
            }
            return true;
        }

        @Override
        public boolean onEditorAction(final @NonNull TextView v, final int actionId,
                                      final @Nullable KeyEvent event) {
            final DocumentHolder holder = DocumentFragment.this.holder;
            // Returning false before the document is loaded leaves the editor action to its
            // default handling.
            if (holder == null) return false;
            try {
                // Page numbers are shown 1-based
                final int page = Integer.parseInt(v.getText().toString()) - 1;
                // Negative input is clamped to the first page, e.g. "0" becomes -1 and then 0;
                // numbers past the last page are passed on unchanged. Non-numeric text is ignored,
                // but the action is still consumed.
                holder.gotoPage(page < 0 ? 0 : page, false);
                showPageNum();
            } catch (NumberFormatException e) {
                // not a page number
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(final @NonNull String query) {
            final DocumentHolder holder = DocumentFragment.this.holder;
            if (holder != null) {
                // The query is lowercased with the keyboard's locale so that a repeated submit
                // compares equal to oldQuery. A new query searches from the first page, unless the
                // old query starts with it and so already matches here, and a repeat searches from
                // the page after the current one.
                final String newQuery = query.toLowerCase(getLocale());
                if (!newQuery.equals(oldQuery)) {
                    holder.findText(newQuery, oldQuery, getLocale(), cancellation.renew())
                            .addOnSuccessListener(page -> {
                                // Results are dropped when the fragment is no longer attached; in
                                // this branch a negative result, meaning nothing found, shows no
                                // message.
                                if (DocumentFragment.this.isAdded() && page >= 0) {
                                    holder.gotoPage(page, true);
                                }
                            });
                } else {
                    holder.findText(newQuery, getLocale(), cancellation.renew())
                            .addOnSuccessListener(page -> {
                                // Unlike the new-query branch, a miss here shows the not-found
                                // text and a hit also shows the page number.
                                if (DocumentFragment.this.isAdded()) {
                                    if (page >= 0) {
                                        holder.gotoPage(page, false);
                                        showPageNum();
                                    } else {
                                        toast.setText(R.string.not_found);
                                        showToast();
                                    }
                                }
                            });
                }
                // Updated at submit time, before the search task finishes, so the next submit
                // compares against this query.
                oldQuery = newQuery;
                return true;
            }
            // Returning false without a holder leaves the submit to the SearchView's default
            // handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final @NonNull String newText) {
            // Typing does not search; only submitting does.
            return false;
        }
    }

    public DocumentFragment() {
        super();
    }

    /**
     * Fades the overlay in from its current alpha over 200 ms and then chains the delayed
     * fade-out. If it is already fully shown, it goes straight to hideToast, which restarts the 2
     * s hold. For example, at alpha 0.4 during a fade-out it rises from 0.4 to 1, waits 2000 ms
     * and then fades over 500 ms. Auto-cancel stops any earlier alpha animator on the overlay when
     * the new one starts.
     */
    public final void showToast() {
        final float alpha = toast.getAlpha();
        if (alpha < 1.0f) {
            toastAnimator = ObjectAnimator.ofFloat(toast, "alpha", alpha, 1.0f);
            toastAnimator.setDuration(200);
            toastAnimator.setAutoCancel(true);
            toastAnimator.setInterpolator(new LinearInterpolator());
            toastAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final @NonNull Animator animation) {
                    hideToast();
                }
            });
            toastAnimator.start();
        } else {
            hideToast();
        }
    }

    /**
     * Holds the overlay for 2000 ms and then fades it from its current alpha to 0 over 500 ms;
     * nothing happens when it is already hidden.
     */
    public final void hideToast() {
        final float alpha = toast.getAlpha();
        if (alpha > 0.0f) {
            toastAnimator = ObjectAnimator.ofFloat(toast, "alpha", alpha, 0.0f);
            toastAnimator.setStartDelay(2000);
            toastAnimator.setDuration(500);
            toastAnimator.setAutoCancel(true);
            toastAnimator.setInterpolator(new LinearInterpolator());
            toastAnimator.start();
        }
    }

    /**
     * Does nothing before the view and document exist, or for a single-page document; otherwise
     * formats the 1-based current page and the page count, e.g. index 2 of 10 gives arguments 3
     * and 10.
     */
    public final void showPageNum() {
        if (toast != null && holder != null) {
            final int pageCount = adapter.getPageCount();
            if (pageCount > 1) {
                toast.setText(getResources().getString(R.string.page_num,
                        adapter.getPage() + 1, pageCount));
                showToast();
            }
        }
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps adapter, flag and counter in fields across configuration
        // changes; the bundle is only read when the fragment is recreated from saved state.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            adapter = savedInstanceState.getParcelable("adapter");
            inverted = savedInstanceState.getBoolean("inverted");
            orientation = savedInstanceState.getInt("orientation");
        }
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater layoutInflater,
                             final ViewGroup viewGroup,
                             final Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.frg_docsviewer, viewGroup, false);
        toast = view.findViewById(R.id.toast);
        // Starting fully transparent makes the first showToast fade in.
        toast.setAlpha(0.0f);
        // Once loaded, the holder, the side list and the menu are made for the document.
        adapter.load().addOnCompleteListener(requireActivity(), new TaskCallbacks(this, view));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final @NonNull Menu menu, final @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.docsviewer, menu);
        // A new handler is made for each inflated menu, and it holds that menu's items and action
        // views.
        menuHandler = new MenuActionListeners(menu);
    }

    @Override
    public void onPrepareOptionsMenu(final @NonNull Menu menu) {
        final DocumentHolder holder = this.holder;
        // Capability items stay hidden until the holder exists.
        menu.findItem(R.id.rotate).setVisible(holder != null && holder.canOrientate());
        menu.findItem(R.id.invert).setVisible(holder != null && holder.canFilterColors());
        menu.findItem(R.id.print).setVisible(holder != null && holder.canPrint());
        final FileInfo info = ((MainActivity) requireActivity()).info;
        final boolean isHttp;
        if (info != null) {
            final String scheme = info.data.getScheme();
            // Download is offered only when the current file's URI uses http or https.
            isHttp = "http".equals(scheme) || "https".equals(scheme);
        } else {
            isHttp = false;
        }
        menu.findItem(R.id.download).setVisible(isHttp);
        // Deleting uses DocumentsContract.deleteDocument, which needs API 19, and also needs the
        // file info to be marked deletable.
        menu.findItem(R.id.delete).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && info != null && info.deletable);
        menu.findItem(R.id.save).setVisible(adapter.getSave() != null);
        menu.findItem(R.id.send).setVisible(adapter.getSend() != null);
        menu.findItem(R.id.go_page).setVisible(adapter.getPageCount() > 1);
        menu.findItem(R.id.remove_ads).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(final @NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.invert:
                inverted = !inverted;
                updateColorFilter();
                return true;

            case R.id.rotate:
                // Steps the counter down one quarter turn with wraparound: 0 becomes 3, then 2, 1
                // and 0 again.
                orientation = (orientation - 1) & 3;
                updateOrientation();
                return true;

            case R.id.send: {
                startActivity(adapter.getSend());
                return true;
            }
            case R.id.save: {
                final MainActivity activity = (MainActivity) requireActivity();
                if (activity.info != null) {
                    // The message is shown before enqueueing, and IllegalArgumentException or
                    // SecurityException from the request or enqueue is swallowed.
                    Snackbar.make(requireView(), R.string.saving, BaseTransientBottomBar.LENGTH_SHORT).show();
                    try {
                        // The source is the adapter's save URI, and the file name becomes the
                        // download title.
                        DownloadManager.Request request = new DownloadManager.Request(adapter.getSave()).
                                setTitle(activity.info.name);
                        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        // The download id is stored on the file info and kept in its cache.
                        activity.info.setSave(downloadManager.enqueue(request));
                    } catch (IllegalArgumentException | SecurityException e) {
                        // saving is not available
                    }
                }
                return true;
            }
            case R.id.delete: {
                final MainActivity activity = (MainActivity) requireActivity();
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                // The file info is read when Yes is pressed, not when the dialog is built; after a
                // successful delete the activity goes back, and on listed failures the user stays
                // on the document.
                AlertDialog dialog = builder.
                        setTitle(R.string.delete_title).
                        setNegativeButton(android.R.string.no, null).
                        setPositiveButton(android.R.string.yes,
                                (dialogInterface, which) -> {
                                    final FileInfo info = activity.info;
                                    try {
                                        DocumentsContract.deleteDocument(activity.getContentResolver(), info.data);
                                        activity.onBackPressed();
                                    } catch (FileNotFoundException | SecurityException | IllegalArgumentException ignore) {}
                                }).
                        create();
                dialog.show();
                return true;
            }
            case R.id.download:
                final MainActivity activity = (MainActivity) requireActivity();
                final FileInfo info = activity.info;
                if (info != null) {
                    Snackbar.make(requireView(), R.string.downloading, BaseTransientBottomBar.LENGTH_SHORT).show();
                    try {
                        // Enqueues the document's own URI, with a notification that stays visible
                        // after the download completes.
                        final DownloadManager.Request request = new DownloadManager.Request(info.data).
                                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);
                    } catch (IllegalArgumentException | SecurityException e) {
                        // downloading is not available
                    }
                }
                return true;

            case R.id.print:
                // The holder is not null-checked here; this relies on print being visible only
                // when a holder exists and can print.
                holder.print();
                return true;

            case R.id.remove_ads:
                // Chooses one of two Base64 strings depending on whether the device is in
                // television UI mode, decodes it into a URI and opens it with ACTION_VIEW in a new
                // task.
                Context context = getContext();
                String s;
                final UiModeManager uimm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                if (Configuration.UI_MODE_TYPE_TELEVISION == uimm.getCurrentModeType()) {
                    s = new String(Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", Base64.DEFAULT));
                } else {
                    s = new String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT));
                }
                final Uri uri = Uri.parse(s);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDetach() {
        // Resets the overlay so that a later view does not start with a half-faded message.
        toast.setAlpha(0.0f);
        super.onDetach();
    }

    @Override
    public void onPause() {
        final DocumentHolder holder = this.holder;
        if (holder != null) {
            // Pauses the document and stops any fade, which leaves the overlay at whatever alpha
            // it had reached.
            holder.pause();
        }
        if (toastAnimator != null) {
            toastAnimator.cancel();
            toastAnimator = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the page number again each time the fragment returns to the foreground.
        showPageNum();
        final DocumentHolder holder = this.holder;
        if (holder != null) {
            holder.resume();
        }
    }

    @Override
    public void onDestroyView() {
        if (holder != null) {
            // The holder and list belong to the current view; because the instance is retained,
            // the fragment can outlive them and later gets a new view.
            holder.destroy();
        }
        holder = null;
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The adapter is closed only on final destruction, not when the view goes away, so a
        // retained adapter survives rotation.
        adapter.close();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final @NonNull Bundle outState) {
        // Uses the same keys that onCreate reads back.
        outState.putParcelable("adapter", adapter);
        outState.putBoolean("inverted", inverted);
        outState.putInt("orientation", orientation);
    }

    @Override
    public void onDestroyOptionsMenu() {
        if (menuHandler != null) {
            // Cancels any search still running for the menu being destroyed.
            menuHandler.cancellation.cancel();
            menuHandler = null;
        }
    }

    /**
     * The inverting matrix acts in YUV space: preConcat applies RGB to YUV first and postConcat
     * applies YUV to RGB last. In between, Y becomes 240 minus 0.875 Y, and U and V are scaled by
     * 0.875 while alpha is kept. So white (Y 255) maps to about 16.9 and black to 240, which flips
     * brightness while keeping hue with slightly weaker saturation.
     */
    public final void updateColorFilter() {
        final ColorMatrixColorFilter filter;
        if (inverted) {
            final ColorMatrix colorMatrix = new ColorMatrix(new float[] {
                    -0.875f, 0.0f, 0.0f, 0.0f, 240.0f,
                    0.0f, 0.875f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.875f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f, 0.0f
            });
            final ColorMatrix comp = new ColorMatrix();
            comp.setRGB2YUV();
            colorMatrix.preConcat(comp);
            comp.setYUV2RGB();
            colorMatrix.postConcat(comp);
            filter = new ColorMatrixColorFilter(colorMatrix);
        } else {
            filter = null;
        }
        final DocumentHolder holder = this.holder;
        if (holder != null) {
            holder.setColorFilter(filter);
        }
        final ListView list = this.list;
        if (list != null) {
            final DocumentListAdapter listAdapter = (DocumentListAdapter) list.getAdapter();
            // Compares by identity, and each invert builds a new filter object, so turning
            // inversion on always repaints the cached pages while null to null does nothing.
            if (listAdapter.colorFilter != filter) {
                listAdapter.colorFilter = filter;
                for (int i = 0; i < listAdapter.pages.size(); i++) {
                    // Only pages already held by the list adapter are updated here.
                    listAdapter.pages.valueAt(i).view.setColorFilter(filter);
                }
            }
        }
    }

    /**
     * The holder gets the user's counter alone, while list pages use the sum of the document's own
     * orientation and that counter, e.g. 1 plus 3 gives 4, which is not reduced here; pages are
     * laid out again only when that sum changes.
     */
    public final void updateOrientation() {
        final DocumentHolder holder = this.holder;
        if (holder != null) {
            holder.setOrientation(orientation);
        }
        final ListView list = this.list;
        if (list != null) {
            final DocumentListAdapter listAdapter = (DocumentListAdapter) list.getAdapter();
            final int newOrientation = listAdapter.adapter.getOrientation() + orientation;
            if (listAdapter.orientation != newOrientation) {
                listAdapter.orientation = newOrientation;
                for (int i = 0; i < listAdapter.pages.size(); i++) {
                    listAdapter.pages.valueAt(i).updateLayout();
                }
            }
        }
    }
}
