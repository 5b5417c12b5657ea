/*
 * Checks that the delete action follows the flag a documents provider gives. Documents answers
 * query, type, open and the delete call from files in a temporary folder, driven by a static root
 * and deletable flag. openFromProvider sets those, registers it under AUTHORITY, writes doc.pdf
 * with two pages and opens the app on its document Uri. When deletable, the menu shows delete, and
 * confirming removes the file and finishes the activity; otherwise the item is hidden.
 */
package com.dratania.docsviewer.docs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.appcompat.app.AlertDialog;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.MainActivity;
import com.dratania.docsviewer.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    /**
     * The authority inside every document Uri here; it must match the one the provider is
     * registered under.
     */
    static final String AUTHORITY = "com.dratania.test.documents";

    /**
     * A documents provider of one folder, whose documents may be deleted where their flag says:
     * the calls that the app makes of one.
     */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; both fields are set in
         * openFromProvider before it is created.
         */
        static File root;
        static boolean deletable;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The document id is the file's name under root, such as doc.pdf. One row is returned
            // whatever projection is asked for.
            File file = new File(root, DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_FLAGS});
            // The flags column carries FLAG_SUPPORTS_DELETE only when deletable is set, else 0.
            cursor.addRow(new Object[]{file.getName(), file.length(), deletable ? Document.FLAG_SUPPORTS_DELETE : 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every document is reported as a PDF, whatever its Uri.
            return "application/pdf";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches a provider as this call, with the document
            // Uri in EXTRA_URI. When not deletable, the call is ignored and the file stays.
            if ("android:deleteDocument".equals(method) && deletable) {
                Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
                new File(root, DocumentsContract.getDocumentId(uri)).delete();
            }
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The app's use of the provider here never writes through these methods, so each
            // throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private MainActivity openFromProvider(boolean deletable) throws Exception {
        // Set first, because the provider reads them on every call.
        Documents.root = dir.getRoot();
        Documents.deletable = deletable;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(Documents.class).create(info);
        // Registering the provider under PROVIDER_INTERFACE lets DocumentsContract recognise Uris
        // of this authority as document Uris.
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = info;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);

        // Writes doc.pdf into root, the id used in the Uri on the next line.
        Screens.pdf(dir.getRoot(), "one", "two");
        MainActivity activity = Screens.open(DocumentsContract.buildDocumentUri(AUTHORITY, "doc.pdf"), null).get();
        Screens.loaded(activity);
        return activity;
    }

    @Test
    public void deleteIsOfferedWhereAllowedAndLeavesTheScreen() throws Exception {
        MainActivity activity = openFromProvider(true);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.delete);
        // The confirmation is an appcompat AlertDialog; its positive button carries out the
        // delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishing is the sign the delete is done, so the file is checked only after
        // it.
        Screens.until(activity::isFinishing);
        assertFalse(new File(dir.getRoot(), "doc.pdf").exists());
    }

    @Test
    public void deleteIsHiddenWhereTheProviderForbidsIt() throws Exception {
        Activity activity = openFromProvider(false);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.delete).isVisible());
    }
}
