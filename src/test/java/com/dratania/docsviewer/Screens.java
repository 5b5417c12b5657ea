package com.dratania.docsviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dratania.DocsViewer.R;
import com.dratania.docsviewer.docs.DocumentFragment;
import com.google.android.gms.tasks.Task;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: documents made on the spot, the app started on a Uri as a person opens
 * it, and waits that let the main looper run while background work finishes.
 */
public final class Screens {
    /**
     * A PDF of A4 pages, each with its line of text.
     */
    public static File pdf(File dir, String... lines) throws IOException {
        File file = new File(dir, "doc.pdf");
        try (PDDocument document = new PDDocument()) {
            for (String line : lines) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 48);
                    content.newLineAtOffset(60, 600);
                    content.showText(line);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Points the app's settings at the stand-in services of a server such as
     * http://127.0.0.1:8080/.
     */
    public static void services(String base) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("viewer_url", base + "viewerng/")
                .putString("upload_url", base + "upload/")
                .putString("convert_url", base)
                .commit();
    }

    /**
     * The stand-in services, started on a free port, with the settings pointed at them.
     */
    public static StandInServer services() throws IOException {
        StandInServer server = new StandInServer(0);
        server.start();
        services(server.base());
        return server;
    }

    public static ActivityController<MainActivity> open(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The document's fragment once its holder is made, or null when the screen shows an error.
     */
    public static DocumentFragment loaded(MainActivity activity) {
        until(() -> {
            DocumentFragment f = fragment(activity);
            return f != null && f.holder != null || activity.findViewById(R.id.error).isShown();
        });
        DocumentFragment f = fragment(activity);
        return f != null && f.holder != null ? f : null;
    }

    public static DocumentFragment fragment(MainActivity activity) {
        return (DocumentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static <T> T await(Task<T> task) {
        until(task::isComplete);
        if (!task.isSuccessful()) throw new AssertionError("task failed", task.getException());
        return task.getResult();
    }

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Screens() {
    }
}
