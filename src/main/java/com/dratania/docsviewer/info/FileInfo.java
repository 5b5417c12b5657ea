package com.dratania.docsviewer.info;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dratania.docsviewer.DocsViewer;
import com.dratania.utils.Executors;
import com.dratania.utils.ExitException;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.MimeTypeMap;
import com.dratania.utils.Tasks;
import com.dratania.utils.Utils;
import com.dratania.utils.http.HttpHeaderParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileInfo implements Parcelable {
    private static final MimeTypeMap mimeTypeMap = new MimeTypeMap();
    static {
        mimeTypeMap.add("application/pdf", "pdf", "%PDF-");
        mimeTypeMap.add("application/pdf", "ai", "%PDF-");
        mimeTypeMap.add("application/rtf", "rtf", "{\\rtf");
        mimeTypeMap.add("application/postscript", "ps", "%!PS");
        mimeTypeMap.add("application/postscript", "eps", "%!PS");
        mimeTypeMap.add("application/postscript", "epsf", "%!PS");
        mimeTypeMap.add("application/postscript", "epsi", "%!PS");
        mimeTypeMap.add("application/postscript", "eps", "\u00C5\u00D0\u00D3\u00C6");
        mimeTypeMap.add("application/vnd.lotus-wordpro", "lwp", "WordPro");
        mimeTypeMap.add("application/vnd.wordperfect", "wpd", "\u00FFWPC");
        mimeTypeMap.add("application/x-hwp", "hwp", "HWP Document");
        mimeTypeMap.add("application/x-abiword", "abw", "<?xml ");
        mimeTypeMap.add("application/x-abiword", "awt", "<?xml ");
        mimeTypeMap.add("application/x-latex", "tex", "\\documentclass{");
        mimeTypeMap.add("application/x-latex", "tex", "\\documentclass{");
        mimeTypeMap.add("application/x-latex", "latex", "\\documentclass{");
        mimeTypeMap.add("application/x-latex", "latex", "\\documentclass{");
        mimeTypeMap.add("application/x-ms-reader", "lit", "ITOLITLS");
        mimeTypeMap.add("application/x-fictionbook+xml", "fb2", "<?xml ");
        mimeTypeMap.add("application/x-fictionbook+xml", "fb2", "<?xml ");
        mimeTypeMap.add("application/msword", "doc", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.ms-word", "doc", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.ms-excel", "xls", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.ms-powerpoint", "ppt", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.ms-powerpoint", "pps", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.ms-works", "wps", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.stardivision.calc", "sdc", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.stardivision.draw", "sda", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.stardivision.impress", "sdd", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.stardivision.writer", "sdw", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/vnd.visio", "vsd", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/x-hwp", "hwp", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/wps-office.dps", "dps", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/wps-office.et", "et", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/wps-office.wps", "wps", "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.end("\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1");
        mimeTypeMap.add("application/epub+zip", "epub", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.ms-xpsdocument", "xps", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.oasis.opendocument.graphics", "odg", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.oasis.opendocument.presentation", "odp", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.oasis.opendocument.spreadsheet", "ods", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.oasis.opendocument.text", "odt", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.sun.xml.calc", "sxc", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.sun.xml.draw", "sxd", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.sun.xml.impress", "sxi", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.sun.xml.writer", "sxw", "PK\u0003\u0004");
        mimeTypeMap.add("application/vnd.comicbook+zip", "cbz", "PK\u0003\u0004");
        mimeTypeMap.add("application/x-iwork-keynote-sffkey", "key", "PK\u0003\u0004");
        mimeTypeMap.add("application/x-iwork-numbers-sffnumbers", "numbers", "PK\u0003\u0004");
        mimeTypeMap.add("application/x-iwork-pages-sffpages", "pages", "PK\u0003\u0004");
        mimeTypeMap.end("PK\u0003\u0004");
        mimeTypeMap.add("image/jp2", "jp2", "\0\0\0\u000CjP  \r\n\u0087\n");
        mimeTypeMap.add("image/jpx", "jpx", "\0\0\0\u000CjP  \r\n\u0087\n");
        mimeTypeMap.add("image/jpx", "jpf", "\0\0\0\u000CjP  \r\n\u0087\n");
        mimeTypeMap.add("image/heic", "heic", "\u0100\u0100\u0100\u0100ftypheic");
        mimeTypeMap.end("\u0100\u0100\u0100\u0100ftyp");
        mimeTypeMap.add("image/tiff", "tiff", "II*\0");
        mimeTypeMap.add("image/tiff", "tiff", "MM\0*");
        mimeTypeMap.add("image/tiff", "tif", "II*\0");
        mimeTypeMap.add("image/tiff", "tif", "MM\0*");
        mimeTypeMap.add("image/x-adobe-dng", "dng", "II*\0");
        mimeTypeMap.add("image/x-adobe-dng", "dng", "MM\0*");
        mimeTypeMap.add("image/x-canon-cr2", "cr2", "II*\0");
        mimeTypeMap.add("image/x-canon-cr2", "cr2", "MM\0*");
        mimeTypeMap.add("image/x-canon-crw", "crw", "II\u001A\0\0\0HEAPCCDR");
        mimeTypeMap.add("image/x-canon-crw", "crw", "II\u001A\0\0\0HEAP");
        mimeTypeMap.add("image/x-epson-erf", "erf", "II*\0");
        mimeTypeMap.add("image/x-epson-erf", "erf", "MM\0*");
        mimeTypeMap.add("image/x-hasselblad-3fr", "3fr", "II*\0");
        mimeTypeMap.add("image/x-hasselblad-3fr", "3fr", "MM\0*");
        mimeTypeMap.add("image/x-kodak-dcr", "dcr", "II*\0");
        mimeTypeMap.add("image/x-kodak-dcr", "dcr", "MM\0*");
        mimeTypeMap.add("image/x-leaf-mos", "mos", "II*\0");
        mimeTypeMap.add("image/x-leaf-mos", "mos", "MM\0*");
        mimeTypeMap.add("image/x-minolta-mrw", "mrw", "\0MRM");
        mimeTypeMap.add("image/x-minolta-mrw", "mdc", "\0MRM");
        mimeTypeMap.add("image/x-nikon-nef", "nef", "II*\0");
        mimeTypeMap.add("image/x-nikon-nef", "nef", "MM\0*");
        mimeTypeMap.add("image/x-nikon-nrw", "nrw", "II*\0");
        mimeTypeMap.add("image/x-nikon-nrw", "nrw", "MM\0*");
        mimeTypeMap.add("image/x-pentax-pef", "pef", "II*\0");
        mimeTypeMap.add("image/x-pentax-pef", "pef", "MM\0*");
        mimeTypeMap.add("image/x-samsung-srw", "srw", "II*\0");
        mimeTypeMap.add("image/x-samsung-srw", "srw", "MM\0*");
        mimeTypeMap.add("image/x-sony-arw", "arw", "II*\0");
        mimeTypeMap.add("image/x-sony-arw", "arw", "MM\0*");
        mimeTypeMap.add("image/x-leica-rwl", "rwl", "IIU\0");
        mimeTypeMap.add("image/x-leica-rwl", "rwl", "II*\0");
        mimeTypeMap.add("image/x-panasonic-rw2", "rw2", "IIU\0");
        mimeTypeMap.add("image/x-panasonic-rw2", "raw", "IIU\0");
        mimeTypeMap.add("image/x-olympus-orf", "orf", "IIRO");
        mimeTypeMap.add("image/x-olympus-orf", "orf", "MMOR");
        mimeTypeMap.add("image/x-olympus-orf", "orf", "IIRS");
        mimeTypeMap.add("image/x-olympus-orf", "orf", "II*\0");
        mimeTypeMap.add("image/x-fuji-raf", "raf", "FUJIFILMCCD-RAW ");
        mimeTypeMap.add("image/x-sigma-x3f", "x3f", "FOVb");
        mimeTypeMap.add("image/bmp", "bmp", "BM");
        mimeTypeMap.add("image/bmp", "dib", "BM");
        mimeTypeMap.add("image/gif", "gif", "GIF87a");
        mimeTypeMap.add("image/gif", "gif", "GIF89a");
        mimeTypeMap.add("image/ico", "ico", "\0\0\u0001\0");
        mimeTypeMap.add("image/ico", "cur", "\0\0\u0002\0");
        mimeTypeMap.add("image/jpeg", "jpeg", "\u00FF\u00D8\u00FF");
        mimeTypeMap.add("image/jpeg", "jpg", "\u00FF\u00D8\u00FF");
        mimeTypeMap.add("image/jpeg", "jpe", "\u00FF\u00D8\u00FF");
        mimeTypeMap.add("image/png", "png", "\u0089PNG\r\n\u001A\n");
        mimeTypeMap.add("image/webp", "webp", "RIFF\u0100\u0100\u0100\u0100WEBP");
        mimeTypeMap.add("image/vnd.wap.wbmp", "wbmp", "\0\0");
        mimeTypeMap.add("image/x-icon", "ico", "\0\0\u0001\0");
        mimeTypeMap.add("image/x-icon", "cur", "\0\0\u0002\0");
        mimeTypeMap.add("image/x-ms-bmp", "bmp", "BM");
        mimeTypeMap.add("image/x-ms-bmp", "dib", "BM");
        mimeTypeMap.add("image/svg+xml", "svg", "<?xml ");
        mimeTypeMap.add("image/svg+xml", "svg", "<?xml ");
        mimeTypeMap.add("image/vnd.djvu", "djvu", "AT&TFORM");
        mimeTypeMap.add("image/vnd.djvu", "djv", "AT&TFORM");
        mimeTypeMap.add("image/vnd.dxf", "dxf", "AutoCAD Binary DXF");
        mimeTypeMap.add("image/vnd.dxf", "dxf", "0");
        mimeTypeMap.add("image/vnd.dxf", "dxf", " ");
        mimeTypeMap.add("image/vnd.dwg", "dwg", "AC10");
        mimeTypeMap.add("image/vnd.dwg", "dwg", "AC2.");
        mimeTypeMap.add("image/emf", "emf", "\u0001\0\0\0");
        mimeTypeMap.add("image/wmf", "wmf", "\u00D7\u00CD\u00C6\u009A");
        mimeTypeMap.add("image/x-emf", "emf", "\u0001\0\0\0");
        mimeTypeMap.add("image/x-wmf", "wmf", "\u00D7\u00CD\u00C6\u009A");
        mimeTypeMap.add("image/x-coreldraw", "cdr", "RIFF\u0100\u0100\u0100\u0100CDR");
        mimeTypeMap.add("image/x-skencil", "sk", "##Sketch");
        mimeTypeMap.add("image/x-skencil", "sk1", "##Sketch");
        mimeTypeMap.add("image/vnd.adobe.photoshop", "psd", "8BPS");
        mimeTypeMap.add("image/vnd.ms-dds", "dds", "DDS ");
        mimeTypeMap.add("image/vnd.radiance", "hdr", "#?RADIANCE\n");
        mimeTypeMap.add("image/x-photoshop", "psd", "8BPS");
        mimeTypeMap.add("image/x-pic", "pic", "\u0053\u0080\u00F6\u0034");
        mimeTypeMap.add("image/x-portable-bitmap", "pbm", "P1");
        mimeTypeMap.add("image/x-portable-bitmap", "pbm", "P4");
        mimeTypeMap.add("image/x-portable-graymap", "pgm", "P2");
        mimeTypeMap.add("image/x-portable-graymap", "pgm", "P5");
        mimeTypeMap.add("image/x-portable-pixmap", "ppm", "P3");
        mimeTypeMap.add("image/x-portable-pixmap", "ppm", "P6");
        mimeTypeMap.add("image/x-portable-anymap", "pnm", "P");
        mimeTypeMap.add("image/x-targa", "tga", "");
        mimeTypeMap.add("image/x-targa", "icb", "");
        mimeTypeMap.add("image/x-dds", "dds", "DDS ");
        mimeTypeMap.add("image/x-tga", "tga", "");
        mimeTypeMap.add("image/x-xcf", "xcf", "gimp xcf ");
        mimeTypeMap.add("text/plain", "txt", "");
        mimeTypeMap.add("text/html", "html", "");
        mimeTypeMap.add("text/html", "htm", "");
        mimeTypeMap.end("<?xml ");
        mimeTypeMap.end("RIFF");
    }

    private static DiskLruCache cache;

    public final Uri data;
    public String type;
    public String name;
    public long size;

    private long uploadDate;
    private long saveId;
    private byte[] md5;
    private byte[] metadata = new byte[16];

    private Task<Void> load;

    public Uri error;
    private Uri upload, save;
    /**
     * Whether the provider lets the document be deleted; not parcelled.
     */
    public boolean deletable;

    public FileInfo(@NonNull Uri data, @NonNull String type) {
        this.data = data;
        this.type = type;
        this.size = -1;
        this.name = data.getLastPathSegment();
        if (this.name == null) this.name = "document";
        if (this.type == null) this.type = "application/unknown";
    }

    private FileInfo(@NonNull Parcel in) {
        data = Uri.CREATOR.createFromParcel(in);
        type = in.readString();
        name = in.readString();
        size = in.readLong();
        saveId = in.readLong();
        uploadDate = in.readLong();
        md5 = in.createByteArray();
        metadata = in.createByteArray();
        error = Utils.readTypedObject(in, Uri.CREATOR);
        save = Utils.readTypedObject(in, Uri.CREATOR);
        upload = Utils.readTypedObject(in, Uri.CREATOR);
        if (in.readByte() != 0) load = Tasks.forResult(null);
    }

    public @NonNull Task<Void> load() {
        if (load == null) load = Tasks.call(Executors.SERIAL, () -> {
            try {
                String scheme = data.getScheme();
                if ("content".equals(scheme) || "file".equals(scheme)) {
                    withResolver();
                }
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    withUrlConnection();
                }
                error = null;
                name = filename(name);
                type = mimetype(name, type, metadata);
                if ("application/unknown".equals(type)) {
                    error = DocsViewer.E_TYPE;
                }
                else {
                    fixExtension();
                    loadCache();
                    return null;
                }
            }
            catch (IOException | SecurityException e) {
                error = e instanceof FileNotFoundException ? DocsViewer.E_FOUND : DocsViewer.E_ERROR;
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, "FileInfo", "Metadata extraction failed");
                Crashlytics.logException(e);
                error = DocsViewer.E_ERROR;
            }
            throw ExitException.EXIT;
        });
        return load;
    }

    public @Nullable Uri getUpload() {
        if (uploadDate + 43200000 <= System.currentTimeMillis()) {
            uploadDate = 0;
            upload = null;
        }
        return upload;
    }

    public void setUpload(@Nullable Uri value) {
        if (value != null) {
            uploadDate = System.currentTimeMillis();
            upload = value;
        }
        else {
            uploadDate = 0;
            upload = null;
        }
        writeCache();
    }

    public @Nullable Uri getSave(@NonNull String... types) {
        if (save == null && saveId != 0) {
            Context context = DocsViewer.getContext();
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(saveId)
                    .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            try (Cursor cursor = dm.query(query)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String mediaType = Utils.optString(cursor, DownloadManager.COLUMN_MEDIA_TYPE);
                    String localUri = Utils.optString(cursor, DownloadManager.COLUMN_LOCAL_URI);
                    if (localUri != null && Arrays.asList(types).indexOf(mediaType) >= 0) {
                        Uri uri = Uri.parse(localUri);
                        try (AssetFileDescriptor afd =
                                context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                            if (afd != null) save = uri;
                        }
                    }
                }
            }
            catch (IOException | SecurityException ignore) {
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, "FileInfo", "Metadata extraction failed");
                Crashlytics.logException(e);
            }
        }
        return save;
    }

    public void setSave(long value) {
        saveId = value;
        writeCache();
    }

    private @Nullable byte[] getMd5() throws NoSuchAlgorithmException {
        if (md5 != null) {
            return md5;
        }
        String scheme = data.getScheme();
        if ("content".equals(scheme) || "file".equals(scheme)) {
            ContentResolver cr = DocsViewer.getContext().getContentResolver();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try {
                try (InputStream in = cr.openInputStream(data)) {
                    if (in == null) throw new FileNotFoundException();
                    byte[] buffer = new byte[8192];
                    int size;
                    while (0 <= (size = in.read(buffer))) {
                        digest.update(buffer, 0, size);
                    }
                }
            }
            catch (IOException | SecurityException ignore) {
                return null;
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, "FileInfo", "Digest failed");
                Crashlytics.logException(e);
                return null;
            }
            md5 = digest.digest();
        }
        return md5;
    }

    private void withResolver() throws IOException {
        ContentResolver cr = DocsViewer.getContext().getContentResolver();
        if ("content".equals(data.getScheme())) {
            String resolverType = cr.getType(data);
            if (resolverType != null) type = resolverType;
            try (Cursor cursor = cr.query(data, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = Utils.optString(cursor, OpenableColumns.DISPLAY_NAME, name);
                    size = Utils.optLong(cursor, OpenableColumns.SIZE, size);
                    deletable = DocumentsContract.isDocumentUri(DocsViewer.getContext(), data)
                            && (Utils.optInt(cursor, DocumentsContract.Document.COLUMN_FLAGS, 0)
                                    & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
                }
            }
        }
        try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(data, "r")) {
            if (afd == null) throw new FileNotFoundException();
            if (size < 0) size = afd.getLength();
            Utils.read(afd.createInputStream(), metadata);
        }
    }

    private void withUrlConnection() throws IOException {
        HttpURLConnection http = HSTSURLConnectionFactory.openHSTSConnection(new URL(data.toString()));

        try {
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            http.setRequestProperty("range", "bytes=0-255");

            int code = http.getResponseCode();
            if (code == 200 || code == 206) {
                String contentType = HttpHeaderParser.parseContentType(http);
                String fileName = HttpHeaderParser.parseContentDisposition(http);
                if (contentType != null) type = contentType;
                if (fileName != null) name = fileName;
            }
            if (code == 200) {
                long length = HttpHeaderParser.parseContentLength(http);
                if (length >= 0) size = length;
            }
            if (code == 206) {
                long[] range = HttpHeaderParser.parseContentRange(http);
                if (range[2] >= 0) size = range[2];
            }

            try (InputStream in = http.getInputStream()) {
                Utils.read(in, metadata);
            }
        }
        finally {
            http.disconnect();
        }
    }

    /*
     Remove unsupported file name characters.
     */
    private static @NonNull String filename(@Nullable String str) {
        if (str == null) {
            return "document";
        }
        StringBuilder res = new StringBuilder(str.length());
        int len = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '/':
                case '\\':
                    continue;
                case '.':
                    len++;
                    break;
            }
            if (ch >= 32) switch (ch) {
                case '"':
                    res.append('\'');
                    continue;
                case '*':
                case ':':
                case '<':
                case '>':
                case '?':
                case '|':
                case 127:
                    continue;
                default:
                    res.append(ch);
             }
        }
        if (res.length() == 0 || res.length() == len) {
            return "document";
        }
        return res.toString();
    }

    private static @NonNull String mimetype(@NonNull String name, @NonNull String type, @NonNull byte[] metadata) {
        String mimeType = mimeTypeMap.getMimeType(metadata, getExtension(name), type);
        if (mimeType.equals("application/unknown")) {
            Matcher m = Pattern.compile("(text/(?:\\*|[-+._\\w]++)).*+", Pattern.CASE_INSENSITIVE)
                    .matcher(type);
            if (m.matches()) return m.group(1).toLowerCase(Locale.ROOT);
        }
        return mimeType;
    }

    private static @NonNull String getExtension(@NonNull String str) {
        int pos = str.lastIndexOf('.');
        if (pos <= 0) return "";
        else return str.substring(pos + 1);
    }

    private void fixExtension() {
        int pos = name.lastIndexOf('.');
        if (pos <= 0 || pos == name.length() - 1) {
            if (pos > 0) name = name.substring(0, pos);
            String extension = mimeTypeMap.getExtension(type);
            if (!extension.isEmpty()) name += "." + extension;
        }
    }

    private synchronized static @NonNull DiskLruCache getCache() throws IOException {
        if (cache == null) {
            Context context = DocsViewer.getContext();
            cache = DiskLruCache.open(new File(context.getCacheDir(), "info"), 1, 3, 65536);
        }
        return cache;
    }

    private void loadCache() throws NoSuchAlgorithmException {
        byte[] md5 = getMd5();
        if (md5 == null) return;
        try (DiskLruCache.Snapshot snapshot = getCache().get(Utils.toHex(md5))) {
            if (snapshot != null) {
                String value = snapshot.getString(0);
                upload = value.isEmpty() ? null : Uri.parse(value);
                uploadDate = Long.parseLong(snapshot.getString(1));
                saveId = Long.parseLong(snapshot.getString(2));
            }
        }
        catch (IOException | NumberFormatException e) {
            Crashlytics.logException(e);
        }
    }

    private void writeCache() {
        Tasks.call(Executors.SERIAL, () -> {
            byte[] md5 = getMd5();
            if (md5 == null) return null;
            try {
                DiskLruCache.Editor editor = getCache().edit(Utils.toHex(md5));
                if (editor != null) {
                    try {
                        editor.set(0, upload == null ? "" : upload.toString());
                        editor.set(1, Long.toString(uploadDate));
                        editor.set(2, Long.toString(saveId));
                        editor.commit();
                    }
                    finally {
                        editor.abortUnlessCommitted();
                    }
                }
            }
            catch (IOException | IllegalStateException e) {
                Crashlytics.logException(e);
            }
            return null;
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        data.writeToParcel(out, flags);
        out.writeString(type);
        out.writeString(name);
        out.writeLong(size);
        out.writeLong(saveId);
        out.writeLong(uploadDate);
        out.writeByteArray(md5);
        out.writeByteArray(metadata);
        Utils.writeTypedObject(error, out, flags);
        Utils.writeTypedObject(save, out, flags);
        Utils.writeTypedObject(upload, out, flags);
        out.writeByte((byte) (load == null ? 0 : 1));
    }

    public static final @NonNull Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(@NonNull Parcel in) {
            return new FileInfo(in);
        }

        @NonNull
        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
