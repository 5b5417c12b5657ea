/*
 * Stand-in for the three online services that the app uses and that can't be had here: the
 * online document viewer (drive/DriveApi), the upload service (upload/UploadLoader) and the
 * conversion service (convert/ConvertAdapter). One small HTTP server on 127.0.0.1 that does
 * their work for real: it keeps uploads, converts pictures with ImageIO (TwelveMonkeys' readers)
 * and documents with LibreOffice where it is installed, and shows PDFs with Apache PDFBox.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=server.StandInServer -Dexec.args=8080
 * Its addresses, for the app's settings: viewer_url http://127.0.0.1:8080/viewerng/,
 * upload_url http://127.0.0.1:8080/upload/, convert_url http://127.0.0.1:8080/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class StandInServer {
    /** The largest upload that the upload service takes, as the app's own limit. */
    static final int MAX_UPLOAD = 20 * 1024 * 1024;
    /** Uploads up to this size are sent as a form, up to PUT_LIMIT with one PUT, larger ones resumably. */
    static final int FORM_LIMIT = 16 * 1024, PUT_LIMIT = 256 * 1024;

    /** A file kept by the server: an upload, a converted file, or a document of the viewer. */
    static final class Stored {
        final String name, type;
        final byte[] data;

        Stored(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /** A resumable upload under way. */
    static final class Session {
        final String name, type;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Session(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /** A conversion job: its progress in percent, then its result or its HTTP error. */
    static final class Job {
        // accepted, the source to be fetched
        volatile int progress = 10;
        volatile int error;
        volatile String result;
    }

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Stored> files = new ConcurrentHashMap<>();
    private final Map<String, Stored> viewed = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** The requests that each path got, for a look at what was asked. */
    public final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/viewerng/", this::viewer);
        server.createContext("/upload/", this::upload);
        server.createContext("/convert/", this::convert);
        server.createContext("/out/", exchange -> serve(exchange, files.get(last(exchange))));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's own address, such as http://127.0.0.1:8080/. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Serving the viewer at " + server.base() + "viewerng/, uploads at " + server.base()
                + "upload/ and conversions at " + server.base());
    }

    // The online viewer

    private void viewer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/viewerng/".length());
        count(path);
        Map<String, String> query = query(exchange);
        try {
            switch (path) {
                case "viewer":
                case "standalone/refresh": {
                    String url = query.get("url");
                    Stored document = viewed.get(url);
                    if (document == null) document = toPdf(fetch(url));
                    viewed.put(url, document);
                    String id = Integer.toString(Math.abs(url.hashCode()));
                    files.put("v" + id, document);
                    int pages;
                    try (PDDocument pdf = Loader.loadPDF(document.data)) {
                        pages = pdf.getNumberOfPages();
                    }
                    String viewer = base() + "viewerng/";
                    send(exchange, 200, "application/json", ("{\"img\":\"" + viewer + "img?id=" + id + "\",\"pages\":" + pages
                            + ",\"maxPageWidth\":1600,\"pdf\":\"" + viewer + "file?id=" + id + "\"}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "img": {
                    Stored document = document(query);
                    try (PDDocument pdf = Loader.loadPDF(document.data)) {
                        int page = Integer.parseInt(query.get("page"));
                        PDRectangle box = pdf.getPage(page).getCropBox();
                        float scale = Integer.parseInt(query.get("w")) / box.getWidth();
                        BufferedImage image = new PDFRenderer(pdf).renderImage(page, scale, ImageType.RGB);
                        // no WebP writer here: the picture is a PNG whatever &webp asks
                        send(exchange, 200, "image/png", png(image));
                    }
                    return;
                }
                case "press": {
                    Stored document = document(query);
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><document>");
                    try (PDDocument pdf = Loader.loadPDF(document.data)) {
                        PDFTextStripper stripper = new PDFTextStripper();
                        for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                            PDRectangle box = pdf.getPage(i).getCropBox();
                            stripper.setStartPage(i + 1);
                            stripper.setEndPage(i + 1);
                            xml.append("<page w=\"").append(Math.round(box.getWidth())).append("\" h=\"")
                                    .append(Math.round(box.getHeight())).append("\">");
                            for (String line : stripper.getText(pdf).split("\\R")) {
                                if (!line.isEmpty()) xml.append("<text>").append(escape(line)).append("</text>");
                            }
                            xml.append("</page>");
                        }
                    }
                    send(exchange, 200, "text/xml", xml.append("</document>").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "file":
                    serve(exchange, document(query));
                    return;
                default:
                    send(exchange, 404, null, null);
            }
        } catch (HttpError e) {
            send(exchange, e.code, null, null);
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, null, null);
        }
    }

    private Stored document(Map<String, String> query) throws HttpError {
        Stored document = files.get("v" + query.get("id"));
        if (document == null) throw new HttpError(404);
        return document;
    }

    private Stored toPdf(Stored file) throws IOException, HttpError {
        if (startsWith(file.data, "%PDF-")) return file;
        byte[] pdf = libreOffice(file, "pdf");
        if (pdf == null) throw new HttpError(415);
        return new Stored(file.name + ".pdf", "application/pdf", pdf);
    }

    // The upload service

    private void upload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/upload/".length());
        count(path.startsWith("files/") ? "files" : path);
        Map<String, String> query = query(exchange);
        String upload = base() + "upload/";
        try {
            switch (path) {
                case "json": {
                    long size = Long.parseLong(query.get("size"));
                    if (size > MAX_UPLOAD) throw new HttpError(413);
                    String name = URLEncoder.encode(query.get("name"), "UTF-8"), type = URLEncoder.encode(query.get("type"), "UTF-8");
                    String params = "?name=" + name + "&type=" + type;
                    String json;
                    if (size <= FORM_LIMIT) {
                        json = "{\"form\":{\"action\":\"" + upload + "form" + params + "\",\"file\":\"file\",\"fields\":{\"kept\":\"12h\"}}}";
                    } else if (size <= PUT_LIMIT) {
                        json = "{\"put\":{\"url\":\"" + upload + "put" + params + "\",\"headers\":{\"content-encoding\":\"gzip\"}}}";
                    } else {
                        json = "{\"resumable\":{\"url\":\"" + upload + "resumable" + params + "\"}}";
                    }
                    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "form": {
                    byte[] body = body(exchange);
                    String boundary = exchange.getRequestHeaders().getFirst("content-type").replaceFirst(".*boundary=", "");
                    stored(exchange, query, part(body, boundary, "file"));
                    return;
                }
                case "put":
                    stored(exchange, query, body(exchange));
                    return;
                case "resumable": {
                    String id = "s" + ids.incrementAndGet();
                    sessions.put(id, new Session(query.get("name"), query.get("type")));
                    exchange.getResponseHeaders().add("location", upload + "session?id=" + id);
                    send(exchange, 200, null, null);
                    return;
                }
                case "session": {
                    Session session = sessions.get(query.get("id"));
                    if (session == null) throw new HttpError(404);
                    String range = exchange.getRequestHeaders().getFirst("content-range");
                    byte[] body = body(exchange);
                    synchronized (session) {
                        long total = -1;
                        if (range != null) {
                            String[] parts = range.replaceFirst("bytes ", "").split("[-/]");
                            total = Long.parseLong(parts[parts.length - 1]);
                            // a part that starts where the server is goes on; a status query sends no part
                            if (parts.length == 3 && Long.parseLong(parts[0]) != session.received.size()) throw new HttpError(400);
                        } else {
                            session.received.reset();
                            total = body.length;
                        }
                        session.received.write(body);
                        if (session.received.size() >= total) {
                            sessions.remove(query.get("id"));
                            Map<String, String> file = new HashMap<>();
                            file.put("name", session.name);
                            file.put("type", session.type);
                            stored(exchange, file, session.received.toByteArray());
                        } else {
                            if (session.received.size() > 0)
                                exchange.getResponseHeaders().add("range", "bytes=0-" + (session.received.size() - 1));
                            send(exchange, 308, null, null);
                        }
                    }
                    return;
                }
                default:
                    if (path.startsWith("files/")) {
                        serve(exchange, files.get(last(exchange)));
                        return;
                    }
                    send(exchange, 404, null, null);
            }
        } catch (HttpError e) {
            send(exchange, e.code, null, null);
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, null, null);
        }
    }

    private void stored(HttpExchange exchange, Map<String, String> file, byte[] data) throws IOException, HttpError {
        if (data.length > MAX_UPLOAD) throw new HttpError(413);
        String id = "u" + ids.incrementAndGet();
        files.put(id, new Stored(file.get("name"), file.get("type"), data));
        exchange.getResponseHeaders().add("location", base() + "upload/files/" + id);
        send(exchange, 201, null, null);
    }

    /** The content of a multipart part, as the app writes it (lines end with \n). */
    private static byte[] part(byte[] body, String boundary, String name) throws HttpError {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("name=\"" + name + "\"");
        int start = header < 0 ? -1 : text.indexOf("\n\n", header);
        int end = text.lastIndexOf("\n--" + boundary + "--");
        if (start < 0 || end < start) throw new HttpError(400);
        return text.substring(start + 2, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    // The conversion service

    private void convert(HttpExchange exchange) throws IOException {
        count("convert");
        String source = "http://" + exchange.getRequestURI().getRawPath().substring("/convert/".length());
        String target = exchange.getRequestHeaders().getFirst("accept");
        Job job = jobs.computeIfAbsent(source + " " + target, key -> {
            Job started = new Job();
            new Thread(() -> run(started, source, target)).start();
            return started;
        });
        if (job.result != null) {
            exchange.getResponseHeaders().add("content-location", base() + "out/" + job.result);
            send(exchange, 200, null, null);
        } else if (job.error != 0) {
            send(exchange, job.error, null, null);
        } else {
            exchange.getResponseHeaders().add("Progress", "%" + job.progress);
            send(exchange, 202, null, null);
        }
    }

    private void run(Job job, String source, String target) {
        try {
            Stored file = fetch(source);
            job.progress = 30;
            byte[] converted;
            String extension;
            if ("image/png".equals(target) || "image/jpeg".equals(target)) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data));
                if (image == null) throw new HttpError(415);
                job.progress = 60;
                extension = target.equals("image/png") ? "png" : "jpg";
                if (extension.equals("jpg")) {
                    BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                    rgb.getGraphics().drawImage(image, 0, 0, null);
                    image = rgb;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, extension.equals("png") ? "png" : "jpeg", out);
                converted = out.toByteArray();
            } else if ("application/pdf".equals(target) || "text/html".equals(target)) {
                extension = target.equals("application/pdf") ? "pdf" : "html";
                converted = libreOffice(file, extension);
                if (converted == null) throw new HttpError(415);
            } else {
                throw new HttpError(406);
            }
            String id = "c" + ids.incrementAndGet() + "." + extension;
            files.put(id, new Stored(id, target, converted));
            job.progress = 100;
            job.result = id;
        } catch (HttpError e) {
            job.error = e.code;
        } catch (IOException | RuntimeException e) {
            job.error = 500;
        }
    }

    /** Converts with LibreOffice where it is installed; null where it isn't or fails. */
    private static byte[] libreOffice(Stored file, String format) throws IOException {
        File dir = Files.createTempDirectory("convert").toFile();
        try {
            String name = file.name == null || file.name.isEmpty() ? "document" : new File(file.name).getName();
            File in = new File(dir, name);
            Files.write(in.toPath(), file.data);
            Process process;
            try {
                process = new ProcessBuilder("soffice", "--headless", "--convert-to", format, "--outdir", dir.getPath(), in.getPath())
                        .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
            } catch (IOException notInstalled) {
                return null;
            }
            if (process.waitFor() != 0) return null;
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            File out = new File(dir, base + "." + format);
            return out.isFile() ? Files.readAllBytes(out.toPath()) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            File[] left = dir.listFiles();
            if (left != null) for (File f : left) f.delete();
            dir.delete();
        }
    }

    // HTTP

    static final class HttpError extends Exception {
        final int code;

        HttpError(int code) {
            super(Integer.toString(code));
            this.code = code;
        }
    }

    private void count(String path) {
        requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
    }

    /** Gets a file from a link, with its name and type. */
    private static Stored fetch(String link) throws IOException, HttpError {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code >= 400) throw new HttpError(code == 404 ? 404 : 502);
            String name = connection.getHeaderField("content-disposition");
            name = name != null && name.contains("filename=") ? name.replaceFirst(".*filename=\"?([^\";]*)\"?.*", "$1")
                    : new File(URI.create(link).getPath()).getName();
            try (InputStream in = connection.getInputStream()) {
                return new Stored(name, connection.getContentType(), in.readAllBytes());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("content-encoding"))) in = new GZIPInputStream(in);
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static void serve(HttpExchange exchange, Stored file) throws IOException {
        if (file == null) {
            send(exchange, 404, null, null);
            return;
        }
        exchange.getResponseHeaders().add("content-disposition", "attachment; filename=\"" + file.name + "\"");
        send(exchange, 200, file.type, file.data);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().add("content-type", type);
        boolean empty = body == null || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String last(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static boolean startsWith(byte[] data, String prefix) {
        return new String(data, 0, Math.min(data.length, prefix.length()), StandardCharsets.ISO_8859_1).equals(prefix);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
