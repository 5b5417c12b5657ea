package com.dratania.docsviewer.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.dratania.docsviewer.DocsViewer;
import com.dratania.docsviewer.Screens;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {
    static final String PDF = "%PDF-1.4\n", PNG = "\u0089PNG\r\n\u001A\n", JPEG = "\u00FF\u00D8\u00FF\u00E0\0\u0010JFIF",
            ZIP = "PK\u0003\u0004\u0014\0\0\0\u0008\0", OLE2 = "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private FileInfo load(String name, String type, String content) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return load(new FileInfo(Uri.fromFile(file), type));
    }

    private static FileInfo load(FileInfo info) {
        Screens.until(info.load()::isComplete);
        return info;
    }

    @Test
    public void signatureWinsOverMissingOrMisleadingExtension() throws Exception {
        assertEquals("application/pdf", load("report", null, PDF).type);
        assertEquals("image/png", load("picture.jpg", null, PNG).type);
        assertEquals("image/jpeg", load("photo.bin", null, JPEG).type);
        assertEquals("image/gif", load("anim", null, "GIF89a\u0001\0").type);
        assertEquals("image/tiff", load("scan", null, "II*\0\u0008\0\0\0").type);
        // a camera RAW is TIFF inside: its extension tells which
        assertEquals("image/x-nikon-nef", load("dsc.nef", null, "MM\0*\0\0\0\u0008").type);
    }

    @Test
    public void containersNeedTheirTypeOrExtension() throws Exception {
        assertEquals("application/vnd.comicbook+zip", load("comic", "application/vnd.comicbook+zip", ZIP).type);
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                load("letter.docx", null, ZIP).type);
        assertEquals("application/vnd.ms-excel", load("sheet", "application/vnd.ms-excel", OLE2).type);
        // a zip or an OLE2 file that nothing names stays unknown
        assertEquals(DocsViewer.E_TYPE, load("archive", null, ZIP).error);
        assertEquals(DocsViewer.E_TYPE, load("old.pdf", null, OLE2).error);
    }

    @Test
    public void textAndUnknownFiles() throws Exception {
        assertEquals("text/plain", load("notes.txt", null, "just some words").type);
        assertEquals("text/x-csv", load("table", "text/x-csv; charset=utf-8", "a,b\n1,2\n").type);
        FileInfo unknown = load("blob", null, "\u0001\u0002\u0003\u0004");
        assertEquals(DocsViewer.E_TYPE, unknown.error);
        FileInfo missing = load(new FileInfo(Uri.fromFile(new File(dir.getRoot(), "gone.pdf")), null));
        assertEquals(DocsViewer.E_FOUND, missing.error);
    }

    @Test
    public void nameIsCleanedAndGetsTheTypesExtension() throws Exception {
        FileInfo info = load("a:b*c?", null, PDF);
        assertNull(info.error);
        assertEquals("abc.pdf", info.name);
        assertEquals("picture.png", load("picture.", null, PNG).name);
        assertEquals("photo.bin", load("photo.bin", null, JPEG).name);
    }

    @Test
    public void linkTakesTypeNameAndSizeFromTheHeaders() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get", exchange -> {
            byte[] body = PNG.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("content-type", "image/png; charset=binary");
            exchange.getResponseHeaders().add("content-disposition", "attachment; filename=\"holiday.png\"");
            exchange.getResponseHeaders().add("content-range", "bytes 0-" + (body.length - 1) + "/5000");
            exchange.sendResponseHeaders(206, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            FileInfo info = load(new FileInfo(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=7"), null));
            assertNull(info.error);
            assertEquals("image/png", info.type);
            assertEquals("holiday.png", info.name);
            assertEquals(5000, info.size);
        } finally {
            server.stop(0);
        }
    }
}
