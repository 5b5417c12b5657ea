/*
 * Turns the results of background tasks into UI actions. The constructor chosen sets which action
 * runs. With a document fragment and its root view, onComplete builds the viewer for the loaded
 * document, wires the side page list, page indicator and keyboard mode, and turns on the options
 * menu. With an image holder and view, onSuccess copies a non-empty text result to the clipboard.
 * With a context and name, onSuccess takes a bitmap and asks for fill or fit before printing it
 * through PrintScaleListener. The two untyped fields hold the constructor arguments, and each
 * callback casts them back to its expected types.
 */
package com.dratania.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.dratania.docsviewer.docs.SideListClickListener;
import com.dratania.docsviewer.docs.ShowCurrentPage;
import com.dratania.docsviewer.docs.DocumentImageHolder;
import com.dratania.docsviewer.docs.DocumentListAdapter;
import com.dratania.docsviewer.docs.DocumentPagerHolder;
import com.dratania.docsviewer.docs.PrintScaleListener;
import com.dratania.docsviewer.docs.DocumentWebViewHolder;

public final class TaskCallbacks implements OnCompleteListener, OnSuccessListener {

    /**
     * Records which constructor ran: 1 for the fragment form, 2 for the image holder form, 3 for
     * the context form; onSuccess only tests for 2.
     */
    public final int kind;
    public final Object first, second;

    public TaskCallbacks(DocumentFragment f, View v) {
        this.kind = 1;
        this.first = f;
        this.second = v;
    }

    public TaskCallbacks(DocumentImageHolder h, View v) {
        this.kind = 2;
        this.first = h;
        this.second = v;
    }

    public TaskCallbacks(Context c, String name) {
        this.kind = 3;
        this.first = c;
        this.second = name;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        DocumentFragment f = (DocumentFragment) first;
        View v = (View) second;
        // The fragment may be detached by the time loading finishes; returning early avoids
        // touching an activity or layout that no longer belongs to it.
        if (!f.isAdded()) {
            return;
        }
        // A failed load leaves the screen through the activity's back handling instead of showing
        // an empty viewer.
        if (!task.isSuccessful()) {
            f.getActivity().onBackPressed();
            return;
        }
        Context context = v.getContext();
        // The page count picks the holder: 0 gives a web view, 1 gives a single non-opaque image,
        // 2 or more give a pager, so a 5-page document gets a DocumentPagerHolder plus the side
        // list below.
        int pageCount = f.adapter.getPageCount();
        if (pageCount == 0) {
            // Documents without pages are rendered in a web view
            f.holder = new DocumentWebViewHolder(context, f.adapter);
        } else if (pageCount == 1) {
            DocumentImageHolder imageHolder = new DocumentImageHolder(context, f.adapter, 0);
            imageHolder.view.setOpaque(false);
            f.holder = imageHolder;
        } else {
            f.holder = new DocumentPagerHolder(context, f.adapter);
        }
        // Layouts without a side container skip the side list entirely.
        ViewGroup group = v.findViewById(R.id.side_container);
        if (group != null) {
            if (f.adapter.getPageCount() > 1) {
                f.getLayoutInflater().inflate(R.layout.inc_sidelist, group);
                f.list = group.findViewById(R.id.list_view);
                f.list.setAdapter(new DocumentListAdapter(f.adapter));
                // Posting to the next animation frame lets the list lay out before it scrolls to
                // the current page; the listener set further down follows later page changes.
                f.list.postOnAnimation(new ShowCurrentPage(f, 0));
                f.list.setOnItemClickListener(new SideListClickListener(f));
            } else if (true) {
                // The side ad layout is never shown
                group.setVisibility(View.GONE);
            } else {
                f.getLayoutInflater().inflate(R.layout.inc_sidead, group);
            }
        }
        f.adapter.setOnPageChangedListener(new ShowCurrentPage(f, 1));
        f.showPageNum();
        ((ViewGroup) v.findViewById(R.id.pager_container)).addView(f.holder.getView(), 0);
        f.updateOrientation();
        f.updateColorFilter();
        Activity activity = f.getActivity();
        Window window = activity.getWindow();
        // The keyboard starts hidden; only the web view holder resizes the window for input, and
        // the image and pager holders leave the layout unchanged.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | (f.holder instanceof DocumentWebViewHolder
                        ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING));
        // The menu is rebuilt only after the holder exists, since its items may depend on which
        // holder was chosen.
        activity.invalidateOptionsMenu();
        f.setHasOptionsMenu(true);
    }

    @Override
    public void onSuccess(Object r) {
        switch (kind) {
            case 2: {
                DocumentImageHolder h = (DocumentImageHolder) first;
                View v = (View) second;
                CharSequence text = (CharSequence) r;
                // A null or empty result copies nothing and shows no snackbar.
                if (!Utils.isNullOrEmpty(text)) {
                    ((ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
                    Snackbar.make(h.view, R.string.copied, Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
            // Any kind other than 2 lands here, so the fields must hold a Context and a String and
            // the result must be a Bitmap.
            default: {
                Context c = (Context) first;
                String name = (String) second;
                Bitmap bitmap = (Bitmap) r;
                // One listener serves both the fill and the fit button.
                PrintScaleListener listener = new PrintScaleListener(c, name, bitmap);
                new AlertDialog.Builder(c).setTitle(R.string.scale).setPositiveButton(R.string.fill, listener)
                        .setNegativeButton(R.string.fit, listener).create().show();
                break;
            }
        }
    }

}
