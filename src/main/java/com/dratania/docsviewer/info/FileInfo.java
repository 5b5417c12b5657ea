package com.dratania.docsviewer.info;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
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
        mimeTypeMap.add("application/pdf", "pdf", "");
        mimeTypeMap.add("application/pdf", "", "");
        mimeTypeMap.add("application/rtf", "", "");
        mimeTypeMap.add("application/postscript", "", "");
        mimeTypeMap.add("application/postscript", "", "");
        mimeTypeMap.add("application/postscript", "", "");
        mimeTypeMap.add("application/postscript", "", "");
        mimeTypeMap.add("application/postscript", "", "");
        mimeTypeMap.add("application/vnd.lotus-wordpro", "", "");
        mimeTypeMap.add("application/vnd.wordperfect", "", "");
        mimeTypeMap.add("application/x-hwp", "", "HWP Document");
        mimeTypeMap.add("application/x-abiword", "", "<?xml ");
        mimeTypeMap.add("application/x-abiword", "", "<?xml ");
        mimeTypeMap.add("application/x-latex", "", "\\documentclass{");
        mimeTypeMap.add("application/x-latex", "", "\\documentclass{");
        mimeTypeMap.add("application/x-latex", "latex", "\\documentclass{");
        mimeTypeMap.add("application/x-latex", "latex", "\\documentclass{");
        mimeTypeMap.add("application/x-ms-reader", "", "ITOLITLS");
        mimeTypeMap.add("application/x-fictionbook+xml", "", "<?xml ");
        mimeTypeMap.add("application/x-fictionbook+xml", "", "<?xml ");
        mimeTypeMap.add("application/msword", "doc", "");
        mimeTypeMap.add("application/vnd.ms-word", "doc", "");
        mimeTypeMap.add("application/vnd.ms-excel", "", "");
        mimeTypeMap.add("application/vnd.ms-powerpoint", "", "");
        mimeTypeMap.add("application/vnd.ms-powerpoint", "", "");
        mimeTypeMap.add("application/vnd.ms-works", "", "");
        mimeTypeMap.add("application/vnd.stardivision.calc", "", "");
        mimeTypeMap.add("application/vnd.stardivision.draw", "", "");
        mimeTypeMap.add("application/vnd.stardivision.impress", "", "");
        mimeTypeMap.add("application/vnd.stardivision.writer", "", "");
        mimeTypeMap.add("application/vnd.visio", "", "");
        mimeTypeMap.add("application/x-hwp", "", "");
        mimeTypeMap.add("application/wps-office.dps", "", "");
        mimeTypeMap.add("application/wps-office.et", "", "");
        mimeTypeMap.add("application/wps-office.wps", "", "");
        mimeTypeMap.end("");
        mimeTypeMap.add("application/epub+zip", "epub", "");
        mimeTypeMap.add("application/vnd.ms-xpsdocument", "", "");
        mimeTypeMap.add("application/vnd.oasis.opendocument.graphics", "", "");
        mimeTypeMap.add("application/vnd.oasis.opendocument.presentation", "", "");
        mimeTypeMap.add("application/vnd.oasis.opendocument.spreadsheet", "", "");
        mimeTypeMap.add("application/vnd.oasis.opendocument.text", "", "");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "", "");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "", "");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "", "");
        mimeTypeMap.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "", "");
        mimeTypeMap.add("application/vnd.sun.xml.calc", "", "");
        mimeTypeMap.add("application/vnd.sun.xml.draw", "", "");
        mimeTypeMap.add("application/vnd.sun.xml.impress", "", "");
        mimeTypeMap.add("application/vnd.sun.xml.writer", "", "");
        mimeTypeMap.add("application/vnd.comicbook+zip", "", "");
        mimeTypeMap.add("application/x-iwork-keynote-sffkey", "key", "");
        mimeTypeMap.add("application/x-iwork-numbers-sffnumbers", "numbers", "");
        mimeTypeMap.add("application/x-iwork-pages-sffpages","pages", "");
        mimeTypeMap.end("");
        mimeTypeMap.add("image/jp2", "", "");
        mimeTypeMap.add("image/jpx", "", "");
        mimeTypeMap.add("image/jpx", "", "");
        mimeTypeMap.add("image/heic", "heic", "");
        mimeTypeMap.end("");
        mimeTypeMap.add("image/tiff", "tiff", "");
        mimeTypeMap.add("image/tiff", "tiff", "");
        mimeTypeMap.add("image/tiff", "", "");
        mimeTypeMap.add("image/tiff", "", "");
        mimeTypeMap.add("image/x-adobe-dng", "", "");
        mimeTypeMap.add("image/x-adobe-dng", "", "");
        mimeTypeMap.add("image/x-canon-cr2", "", "");
        mimeTypeMap.add("image/x-canon-cr2", "", "");
        mimeTypeMap.add("image/x-canon-crw", "", "");
        mimeTypeMap.add("image/x-canon-crw", "", "");
        mimeTypeMap.add("image/x-epson-erf", "", "");
        mimeTypeMap.add("image/x-epson-erf", "", "");
        mimeTypeMap.add("image/x-hasselblad-3fr", "", "");
        mimeTypeMap.add("image/x-hasselblad-3fr", "", "");
        mimeTypeMap.add("image/x-kodak-dcr", "", "");
        mimeTypeMap.add("image/x-kodak-dcr", "", "");
        mimeTypeMap.add("image/x-leaf-mos", "", "");
        mimeTypeMap.add("image/x-leaf-mos", "", "");
        mimeTypeMap.add("image/x-minolta-mrw", "", "");
        mimeTypeMap.add("image/x-minolta-mrw", "", "");
        mimeTypeMap.add("image/x-nikon-nef", "", "");
        mimeTypeMap.add("image/x-nikon-nef", "", "");
        mimeTypeMap.add("image/x-nikon-nrw", "", "");
        mimeTypeMap.add("image/x-nikon-nrw", "", "");
        mimeTypeMap.add("image/x-pentax-pef", "", "");
        mimeTypeMap.add("image/x-pentax-pef", "", "");
        mimeTypeMap.add("image/x-samsung-srw", "", "");
        mimeTypeMap.add("image/x-samsung-srw", "", "");
        mimeTypeMap.add("image/x-sony-arw", "", "");
        mimeTypeMap.add("image/x-sony-arw", "", "");
        mimeTypeMap.add("image/x-leica-rwl", "", "");
        mimeTypeMap.add("image/x-leica-rwl", "", "");
        mimeTypeMap.add("image/x-panasonic-rw2", "", "");
        mimeTypeMap.add("image/x-panasonic-rw2", "", "");
        mimeTypeMap.add("image/x-olympus-orf", "", "");
        mimeTypeMap.add("image/x-olympus-orf", "", "MMOR");
        mimeTypeMap.add("image/x-olympus-orf", "", "IIRS");
        mimeTypeMap.add("image/x-olympus-orf", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("image/x-sigma-x3f", "", "");
        mimeTypeMap.add("image/bmp","bmp", "");
        mimeTypeMap.add("image/bmp", "", "");
        mimeTypeMap.add("image/gif", "gif", "");
        mimeTypeMap.add("image/gif", "gif", "");
        mimeTypeMap.add("image/ico", "ico", "");
        mimeTypeMap.add("image/ico", "cur", "");
        mimeTypeMap.add("image/jpeg", "jpeg", "");
        mimeTypeMap.add("image/jpeg", "jpg", "");
        mimeTypeMap.add("image/jpeg", "", "");
        mimeTypeMap.add("image/png", "png", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "\0\0");
        mimeTypeMap.add("image/x-icon", "ico", "");
        mimeTypeMap.add("image/x-icon", "cur", "");
        mimeTypeMap.add("image/x-ms-bmp", "bmp", "");
        mimeTypeMap.add("image/x-ms-bmp", "", "");
        mimeTypeMap.add("image/svg+xml", "svg", "<?xml ");
        mimeTypeMap.add("image/svg+xml", "svg", "<?xml ");
        mimeTypeMap.add("", "", "AT&TFORM");
        mimeTypeMap.add("", "", "AT&TFORM");
        mimeTypeMap.add("", "", "AutoCAD Binary DXF");
        mimeTypeMap.add("", "", "0");
        mimeTypeMap.add("", "", " ");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("image/emf", "", "");
        mimeTypeMap.add("image/wmf", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("image/x-coreldraw", "", "");
        mimeTypeMap.add("image/x-skencil", "", "##Sketch");
        mimeTypeMap.add("image/x-skencil", "", "");
        mimeTypeMap.add("image/vnd.adobe.photoshop", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("image/vnd.radiance", "", "#?RADIANCE\n");
        mimeTypeMap.add("image/x-photoshop", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("image/x-portable-bitmap", "", "");
        mimeTypeMap.add("image/x-portable-bitmap", "", "");
        mimeTypeMap.add("image/x-portable-graymap", "", "");
        mimeTypeMap.add("image/x-portable-graymap", "", "");
        mimeTypeMap.add("image/x-portable-pixmap", "", "");
        mimeTypeMap.add("image/x-portable-pixmap", "", "");
        mimeTypeMap.add("image/x-portable-anymap", "", "");
        mimeTypeMap.add("image/x-targa", "", "");
        mimeTypeMap.add("image/x-targa", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.add("", "", "");
        mimeTypeMap.end("<?xml ");
        mimeTypeMap.end("");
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
                                context.getContentResolver().openAssetFileDescriptor(uri, "")) {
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
            MessageDigest digest = MessageDigest.getInstance("");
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
            String withResolverType = cr.getType(data);
            if (withResolverType != null) type = withResolverType;
            try (Cursor cursor = cr.query(data, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = Utils.optString(cursor, OpenableColumns.DISPLAY_NAME, name);
                    size = Utils.optLong(cursor, OpenableColumns.SIZE, size);
                }
            }
        }
        try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(data, "")) {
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
                String withUrlConnectionType = HttpHeaderParser.parseContentType(http);
                String withUrlConnectionName = HttpHeaderParser.parseContentDisposition(http);
                if (withUrlConnectionType != null) type = withUrlConnectionType;
                if (withUrlConnectionName != null) name = withUrlConnectionName;
            }
            if (code == 200) {
                long withUrlConnectionSize = HttpHeaderParser.parseContentLength(http);
                if (withUrlConnectionSize >= 0) size = withUrlConnectionSize;
            }
            if (code == 206) {
                long[] withUrlConnectionSize = HttpHeaderParser.parseContentRange(http);
                if (withUrlConnectionSize[2] >= 0) size = withUrlConnectionSize[2];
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
            name += "." + mimeTypeMap.getExtension(type);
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
