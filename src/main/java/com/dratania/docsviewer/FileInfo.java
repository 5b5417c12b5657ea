/*
 * Describes one document the viewer opens: its URI, detected MIME type, cleaned display name,
 * size, leading bytes, and cached upload and download state. load() runs once on a serial
 * executor. It first fills name, type, size and magic from a content resolver or a ranged HTTP
 * request. It then cleans the name with filename(), settles the type with mimetype() against the
 * static magic table, adds a missing extension and restores cached upload data keyed by the
 * content MD5. The object crosses process boundaries as a Parcelable, while deletable, password
 * and the shared cache stay out of the parcel.
 */
package com.dratania.docsviewer;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.FragmentStore;
import androidx.transition.R$id;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dratania.utils.ExitException;
import com.dratania.utils.Executors;
import com.dratania.utils.HSTSURLConnectionFactory;
import com.dratania.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields before the Non-parcelable marker are written to and read from a Parcel in one fixed
 * order, so adding one means changing writeToParcel and the Parcel constructor together.
 */
public final class FileInfo implements Parcelable {
    // Parcelable
    public final Uri data;
    /**
     * Starts as the caller's type or application/unknown; load replaces it with the resolver or
     * HTTP type, then with the verdict of mimetype.
     */
    public String type;
    public String name;
    /**
     * -1 means unknown; it is set from the provider's SIZE column, the descriptor length,
     * Content-Length or the Content-Range value.
     */
    public long size;
    /**
     * DownloadManager id of a saved copy; 0 means none, which getSave takes as nothing to look up.
     */
    public long saveId;
    /**
     * Epoch milliseconds when upload was set; getUpload treats upload as stale 12 hours later.
     */
    public long uploadDate;
    /**
     * Content digest computed lazily by getMd5, also used as the cache key by loadCache and
     * FileInfoCacheWriter.
     */
    public byte[] md5;
    /**
     * Leading bytes of the content, 16 by default, compared by mimetype against each table prefix.
     */
    public byte[] magic = new byte[16];
    /**
     * One of the DocsViewer error URIs set by load, or null after a successful load.
     */
    public Uri error;
    /**
     * Cached result of getSave; only set once the download's file can be opened.
     */
    public // local save
            Uri save;
    /**
     * Returned by getUpload only while uploadDate is under 12 hours old.
     */
    public Uri upload;
    /**
     * The single load task; once set, load returns it again, including after a failure.
     */
    public Task<Void> load;

    /**
     * Read in mimetype as parallel lists indexed together: mAdded gives an entry's type,
     * mNonConfig its byte prefix and mActive its extension. Entry order matters, because mimetype
     * stops at the first entry that matches on bytes and on the declared type or the extension.
     */
    public static final FragmentStore magicTypeMap = new FragmentStore(3);

    static {
        // application
        magicTypeMap.add("application/pdf", "pdf", "");
        magicTypeMap.add("application/pdf", "", "");
        magicTypeMap.add("application/rtf", "", "");
        magicTypeMap.add("application/postscript", "", "");
        magicTypeMap.add("application/postscript", "", "");
        magicTypeMap.add("application/postscript", "", "");
        magicTypeMap.add("application/postscript", "", "");
        magicTypeMap.add("application/postscript", "", "");
        magicTypeMap.add("application/vnd.lotus-wordpro", "", "");
        magicTypeMap.add("application/vnd.wordperfect", "", "");
        magicTypeMap.add("application/vnd.visio+xml", "", "<?xml ");
        magicTypeMap.add("application/vnd.visio+xml", "", "");
        magicTypeMap.add("application/x-hwp", "", "HWP Document");
        magicTypeMap.add("application/x-abiword", "", "<?xml ");
        magicTypeMap.add("application/x-abiword", "", "");
        magicTypeMap.add("application/x-latex", "", "\\documentclass{");
        magicTypeMap.add("application/x-latex", "", "\u00ef\u00bb\u00bf\\documentclass{");
        magicTypeMap.add("application/x-latex", "latex", "\\documentclass{");
        magicTypeMap.add("application/x-latex", "latex", "\u00ef\u00bb\u00bf\\documentclass{");
        magicTypeMap.add("application/x-ms-reader", "", "ITOLITLS");
        magicTypeMap.add("application/x-fictionbook+xml", "", "<?xml ");
        magicTypeMap.add("application/x-fictionbook+xml", "", "");
        magicTypeMap.add("application/msword", "doc", "");
        magicTypeMap.add("application/vnd.ms-word", "doc", "");
        magicTypeMap.add("application/vnd.ms-excel", "", "");
        magicTypeMap.add("application/vnd.ms-powerpoint", "", "");
        magicTypeMap.add("application/vnd.ms-powerpoint", "", "");
        magicTypeMap.add("application/vnd.ms-works", "", "");
        magicTypeMap.add("application/vnd.stardivision.calc", "", "");
        magicTypeMap.add("application/vnd.stardivision.draw", "", "");
        magicTypeMap.add("application/vnd.stardivision.impress", "", "");
        magicTypeMap.add("application/vnd.stardivision.writer", "", "");
        magicTypeMap.add("application/vnd.visio", "", "");
        magicTypeMap.add("application/x-hwp", "", "");
        magicTypeMap.add("application/wps-office.dps", "", "");
        magicTypeMap.add("application/wps-office.et", "", "");
        magicTypeMap.add("application/wps-office.wps", "", "");
        magicTypeMap.end("");
        magicTypeMap.add("application/epub+zip", "epub", "");
        magicTypeMap.add("application/vnd.ms-xpsdocument", "", "");
        magicTypeMap.add("application/vnd.ms-visio.drawing", "", "");
        magicTypeMap.add("application/vnd.oasis.opendocument.graphics", "", "");
        magicTypeMap.add("application/vnd.oasis.opendocument.presentation", "", "");
        magicTypeMap.add("application/vnd.oasis.opendocument.spreadsheet", "", "");
        magicTypeMap.add("application/vnd.oasis.opendocument.text", "", "");
        magicTypeMap.add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "", "");
        magicTypeMap.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "", "");
        magicTypeMap.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "", "");
        magicTypeMap.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "", "");
        magicTypeMap.add("application/vnd.sun.xml.calc", "", "");
        magicTypeMap.add("application/vnd.sun.xml.draw", "", "");
        magicTypeMap.add("application/vnd.sun.xml.impress", "", "");
        magicTypeMap.add("application/vnd.sun.xml.writer", "", "");
        magicTypeMap.add("application/vnd.comicbook+zip", "", "");
        magicTypeMap.add("application/x-iwork-keynote-sffkey", "key", "");
        magicTypeMap.add("application/x-iwork-numbers-sffnumbers", "numbers", "");
        magicTypeMap.add("application/x-iwork-pages-sffpages", "pages", "");
        magicTypeMap.add("application/x-vnd.corel.draw.document+zip", "", "");
        magicTypeMap.end("");
        // image
        magicTypeMap.add("image/jp2", "", "");
        magicTypeMap.add("image/jpx", "", "");
        magicTypeMap.add("image/jpx", "", "");
        magicTypeMap.add("image/heic", "heic", "");
        magicTypeMap.end("");
        magicTypeMap.add("image/tiff", "tiff", "");
        magicTypeMap.add("image/tiff", "tiff", "");
        magicTypeMap.add("image/tiff", "", "");
        magicTypeMap.add("image/tiff", "", "");
        magicTypeMap.add("image/x-adobe-dng", "", "");
        magicTypeMap.add("image/x-adobe-dng", "", "");
        magicTypeMap.add("image/x-canon-cr2", "", "");
        magicTypeMap.add("image/x-canon-cr2", "", "");
        magicTypeMap.add("image/x-canon-crw", "", "");
        magicTypeMap.add("image/x-canon-crw", "", "");
        magicTypeMap.add("image/x-epson-erf", "", "");
        magicTypeMap.add("image/x-epson-erf", "", "");
        magicTypeMap.add("image/x-hasselblad-3fr", "", "");
        magicTypeMap.add("image/x-hasselblad-3fr", "", "");
        magicTypeMap.add("image/x-kodak-dcr", "", "");
        magicTypeMap.add("image/x-kodak-dcr", "", "");
        magicTypeMap.add("image/x-leaf-mos", "", "");
        magicTypeMap.add("image/x-leaf-mos", "", "");
        magicTypeMap.add("image/x-minolta-mrw", "", "");
        magicTypeMap.add("image/x-minolta-mrw", "", "");
        magicTypeMap.add("image/x-nikon-nef", "", "");
        magicTypeMap.add("image/x-nikon-nef", "", "");
        magicTypeMap.add("image/x-nikon-nrw", "", "");
        magicTypeMap.add("image/x-nikon-nrw", "", "");
        magicTypeMap.add("image/x-pentax-pef", "", "");
        magicTypeMap.add("image/x-pentax-pef", "", "");
        magicTypeMap.add("image/x-samsung-srw", "", "");
        magicTypeMap.add("image/x-samsung-srw", "", "");
        magicTypeMap.add("image/x-sony-arw", "", "");
        magicTypeMap.add("image/x-sony-arw", "", "");
        magicTypeMap.add("image/x-leica-rwl", "", "");
        magicTypeMap.add("image/x-leica-rwl", "", "");
        magicTypeMap.add("image/x-panasonic-rw2", "", "");
        magicTypeMap.add("image/x-panasonic-rw2", "", "");
        magicTypeMap.add("image/x-olympus-orf", "", "");
        magicTypeMap.add("image/x-olympus-orf", "", "MMOR");
        magicTypeMap.add("image/x-olympus-orf", "", "IIRS");
        magicTypeMap.add("image/x-olympus-orf", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("image/x-sigma-x3f", "", "");
        magicTypeMap.add("image/bmp", "bmp", "");
        magicTypeMap.add("image/bmp", "", "");
        magicTypeMap.add("image/gif", "gif", "");
        magicTypeMap.add("image/gif", "gif", "");
        magicTypeMap.add("image/ico", "ico", "");
        magicTypeMap.add("image/ico", "cur", "");
        magicTypeMap.add("image/jpeg", "jpeg", "");
        magicTypeMap.add("image/jpeg", "jpg", "");
        magicTypeMap.add("image/jpeg", "", "");
        magicTypeMap.add("image/apng", "apng", "");
        magicTypeMap.add("image/png", "png", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("", "", "\0\0");
        magicTypeMap.add("image/x-icon", "ico", "");
        magicTypeMap.add("image/x-icon", "cur", "");
        magicTypeMap.add("image/x-ms-bmp", "bmp", "");
        magicTypeMap.add("image/x-ms-bmp", "", "");
        magicTypeMap.add("image/svg+xml", "svg", "<?xml ");
        magicTypeMap.add("image/svg+xml", "svg", "");
        magicTypeMap.add("", "", "AT&TFORM");
        magicTypeMap.add("", "", "AT&TFORM");
        magicTypeMap.add("", "", "AutoCAD Binary DXF");
        magicTypeMap.add("", "", "0");
        magicTypeMap.add("", "", " ");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("image/emf", "", "");
        magicTypeMap.add("image/wmf", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("image/x-coreldraw", "", "");
        magicTypeMap.add("image/x-skencil", "", "##Sketch");
        magicTypeMap.add("image/x-skencil", "", "");
        magicTypeMap.add("image/vnd.adobe.photoshop", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("image/vnd.radiance", "", "#?RADIANCE\n");
        magicTypeMap.add("image/vnd.radiance", "rgbe", "#?RGBE\n");
        magicTypeMap.add("image/x-photoshop", "", "");
        magicTypeMap.add("", "", "");

        magicTypeMap.add("image/x-portable-bitmap", "", "");
        magicTypeMap.add("image/x-portable-bitmap", "", "");
        magicTypeMap.add("image/x-portable-graymap", "", "");
        magicTypeMap.add("image/x-portable-graymap", "", "");
        magicTypeMap.add("image/x-portable-pixmap", "", "");
        magicTypeMap.add("image/x-portable-pixmap", "", "");
        magicTypeMap.add("image/x-portable-anymap", "", "");
        magicTypeMap.add("image/x-targa", "", "");
        magicTypeMap.add("image/x-targa", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.add("", "", "");
        magicTypeMap.end("<?xml ");
        magicTypeMap.end("");
    }

    /**
     * Throws for a null URI; size -1 marks it unknown until load runs.
     */
    public FileInfo(Uri data, String type) {
        if (data == null) {
            throw new NullPointerException("data == null");
        }
        this.data = data;
        this.type = type;
        size = -1;
        // Falls back to document when the URI has no last path segment.
        if ((name = data.getLastPathSegment()) == null) {
            name = "document";
        }
        if (this.type == null) {
            this.type = "application/unknown";
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A parcel written after load was
     * started restores load as an already finished task, so the copy does not load again; its
     * error field still tells whether that load failed.
     */
    private FileInfo(Parcel in) {
        data = Uri.CREATOR.createFromParcel(in);
        type = in.readString();
        name = in.readString();
        size = in.readLong();
        saveId = in.readLong();
        uploadDate = in.readLong();
        md5 = in.createByteArray();
        magic = in.createByteArray();
        error = Utils.readTypedObject(in, Uri.CREATOR);
        save = Utils.readTypedObject(in, Uri.CREATOR);
        upload = Utils.readTypedObject(in, Uri.CREATOR);
        if (in.readByte() != 0) {
            load = Tasks.forResult(null);
        }
    }

    /**
     * Makes a display name usable as a file name: a double quote becomes a single quote, and the
     * characters * / : < > ? \ | and ISO control characters are dropped. Null, an empty result or
     * a result made only of dots gives document; for example a/b?.pdf becomes ab.pdf and ..
     * becomes document.
     */
    public static String filename(String name) {
        if (name == null) {
            return "document";
        }
        StringBuilder sb = new StringBuilder(name.length());
        int dots = 0;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            switch (ch) {
                case '"':
                    sb.append('\'');
                    break;
                case '*':
                case '/':
                case ':':
                case '<':
                case '>':
                case '?':
                case '\\':
                case '|':
                    break;
                case '.': // avoided if "name" only has dots
                    // Counted before falling through to be appended, so the count equals the dots
                    // kept in sb.
                    dots++;
                    // fall-through
                default:
                    if (!Character.isISOControl(ch)) {
                        sb.append(ch);
                    }
                    break;
            }
        }
        if (sb.length() == 0 || sb.length() == dots) {
            return "document";
        }
        return sb.toString();
    }

    /**
     * Opens the shared cache on first use in the info folder of the app cache directory, with app
     * version 1, three values per entry and a 65536-byte limit. Being synchronized, concurrent
     * first calls open it only once.
     */
    public static synchronized DiskLruCache getCache() throws IOException {
        if (cache == null) {
            cache = DiskLruCache.open(new File(DocsViewer.context.getCacheDir(), "info"), 1, 3, 65536);
        }
        return cache;
    }

    public static boolean isTextType(String type) {
        return !Utils.isNullOrEmpty(type) && FragmentStore.indexOf((ArrayList) magicTypeMap.mAdded, type) < 0
                && (type.startsWith("text/")
                || type.equals("application/xml") || type.equals("application/json")
                || type.equals("application/javascript")
                || (type.startsWith("application/") && type.endsWith("+xml"))
                || (type.startsWith("application/") && type.endsWith("+json")));
    }

    /**
     * Decides the final type from the name's extension, the declared type and the leading bytes.
     * Each table entry whose prefix matches magic is checked in order. An entry with a null type
     * or extension gives application/unknown. One whose type equals the declared type, or whose
     * extension equals the name's, wins at once. Otherwise the first match with a prefix longer
     * than 2 characters is kept as the fallback.
     */
    public static String mimetype(String name, String thisType, byte[] magic) {
        String parsedType = "application/unknown";
        // parsedType stays application/unknown when thisType is null or the pattern does not
        // match; otherwise group 1 is lowercased with Locale.ROOT.
        if (thisType != null) {
            Matcher matcher = Pattern.compile("", Pattern.CASE_INSENSITIVE).matcher(thisType);
            if (matcher.matches()) {
                parsedType = matcher.group(1).toLowerCase(Locale.ROOT);
            }
        }
        String extension;
        // A dot at index 0, or no dot, gives no extension, so .profile has none and a.b.pdf gives
        // pdf.
        int dot_pos = name.lastIndexOf('.');
        if (dot_pos <= 0) {
            extension = "";
        }
        else {
            extension = name.substring(dot_pos + 1);
        }
        int i;
        String type = null;
        String summaryType = null;
        FragmentStore map = magicTypeMap;
        for (i = 0; i < ((ArrayList) map.mAdded).size(); i++) {
            String summary = (String) ((ArrayList) map.mAdded).get(i);
            String magic0 = (String) ((ArrayList) map.mNonConfig).get(i);
            String extension0 = (String) ((ArrayList) map.mActive).get(i);
            // Only the shorter of the prefix and magic is compared; for an 8-character prefix and
            // 16-byte magic, 8 bytes are checked.
            int count = Math.min(magic0.length(), magic.length);
            int j;
            for (j = 0; j < count; j++) {
                char a = magic0.charAt(j);
                // A char above 0xFF never counts as a mismatch, so it acts as a wildcard byte;
                // other chars are compared by their low byte.
                if (a <= 0xFF && (byte)a != magic[j]) {
                    break;
                }
            }
            if (j == count) {
                // a matching entry without type or extension ends the search as unknown
                if (summary == null || extension0 == null) {
                    type = "application/unknown";
                    break;
                }
                if (summary.equalsIgnoreCase(parsedType) || extension0.equalsIgnoreCase(extension)) {
                    type = summary;
                    break;
                }
                // Prefixes of 2 characters or fewer never become the fallback; they can only win
                // through a type or extension match.
                if (summaryType == null && magic0.length() > 2) {
                    summaryType = summary;
                }
            }
        }
        // With no deciding match the fallback type is used, else application/unknown.
        if (type == null) {
            if (summaryType != null) {
                type = summaryType;
            }
            else {
                type = "application/unknown";
            }
        }
        // A declared text type survives only when the byte verdict is unknown. The platform's type
        // for the extension replaces it when that is a text type other than text/plain; for
        // example, a declared text/plain with no table match stays text/plain unless the extension
        // maps to another text type.
        if (type.equals("application/unknown") && isTextType(parsedType)) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null && !"text/plain".equals(mime) && isTextType(mime)) {
                parsedType = mime;
            }
        }
        else {
            // Any verdict other than unknown, or unknown with a non-text declared type, becomes
            // the result.
            parsedType = type;
        }
        return parsedType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds an extension when the name has none; a name with a dot after index 0 that is not its
     * last character is kept as is. A trailing dot is removed first, so report. becomes report
     * plus the type's extension, while a name like .cfg keeps its leading dot and gets the
     * extension appended after it.
     */
    public final void fixExtension() {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot != name.length() - 1) {
            return;
        }
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String ext = "";
        // The extension comes from the entry that FragmentStore.indexOf returns for the type. When
        // that is empty or missing, text types fall back to the platform's extension; with
        // neither, the name stays without an extension.
        int index = FragmentStore.indexOf((ArrayList) magicTypeMap.mAdded, type);
        if (index >= 0) {
            ext = (String) ((ArrayList) magicTypeMap.mActive).get(index);
        }
        if (Utils.isNullOrEmpty(ext) && isTextType(type)) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (Utils.isNullOrEmpty(ext)) {
                return;
            }
        }
        if (!Utils.isNullOrEmpty(ext)) name += "." + ext;
    }

    /**
     * Digests the content once and keeps it in md5. Only content and file URIs are read; other
     * schemes give null. Any failure while opening or reading returns null without caching, so a
     * later call retries. A missing digest algorithm is rethrown unchecked through sneakyThrow.
     */
    public byte[] getMd5() {
        try {
            if (md5 != null) {
                return md5;
            }
            String scheme = data.getScheme();
            if ("content".equals(scheme) || "file".equals(scheme)) {
                ContentResolver resolver = DocsViewer.context.getContentResolver();
                MessageDigest digest = MessageDigest.getInstance("");
                try (InputStream in = resolver.openInputStream(data)) {
                    if (in == null) {
                        throw new FileNotFoundException();
                    }
                    // Streams the content in 8 KiB chunks, so the whole file is never held in
                    // memory.
                    byte[] buf = new byte[8192];
                    while (true) {
                        int n = in.read(buf);
                        if (n < 0) {
                            break;
                        }
                        digest.update(buf, 0, n);
                    }
                } catch (Exception e) {
                    return null;
                }
                md5 = digest.digest();
            }
            return md5;
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Looks up a saved copy through DownloadManager when saveId is set and save is not yet known.
     * The download must be successful, have a local URI and have a media type listed in
     * mediaTypes, and its file must open as a descriptor; only then is save set. Any exception is
     * swallowed, and save, still null, is returned.
     */
    public Uri getSave(String... mediaTypes) {
        if (save == null && saveId != 0) {
            Context context = DocsViewer.context;
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(saveId).setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            try (Cursor c = manager.query(query)) {
                if (c == null || !c.moveToFirst()) {
                    return save;
                }
                String mediaType = Utils.optString(c, "media_type");
                String uri = Utils.optString(c, "local_uri");
                if (uri == null || !Arrays.asList(mediaTypes).contains(mediaType)) {
                    return save;
                }
                // This local shadows the field; it is copied to this.save only after the
                // descriptor opens.
                Uri save = Uri.parse(uri);
                try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(save, "")) {
                    if (fd != null) {
                        this.save = save;
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
        return save;
    }

    public String getScheme() {
        return data.getScheme();
    }

    public Uri getUpload() {
        // 12*60*60*1000 = 43,200,000 ms, so an uploadDate of 0 is always stale. Clearing also
        // resets uploadDate, so a later FileInfoCacheWriter run stores 0.
        if (uploadDate + 12 * 60 * 60 * 1000 <= System.currentTimeMillis()) {
            uploadDate = 0;
            upload = null;
        }
        return upload;
    }

    /**
     * Starts the one-time load on Executors.SERIAL and returns its task. Metadata must be fetched
     * before filename and mimetype run, and the type must be known before fixExtension; loadCache
     * is reached only for a known type. Every failure, including an unknown type, records error
     * and throws ExitException.EXIT, so the task fails.
     */
    public Task<Void> load() {
        if (load == null) {
            load = com.dratania.utils.Tasks.call(Executors.SERIAL, () -> {
                try {
                    String scheme = data.getScheme();
                    if ("content".equals(scheme) || "file".equals(scheme)) {
                        withResolver();
                    }
                    // Other schemes skip both readers, so detection relies on the name and on the
                    // type and magic already held.
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        withUrlConnection();
                    }
                    error = null;
                    name = filename(name);
                    type = mimetype(name, type, magic);
                    if (!"application/unknown".equals(type)) {
                        fixExtension();
                        loadCache();
                        return null;
                    }
                    error = DocsViewer.E_TYPE;
                }
                catch (IOException | SecurityException e) {
                    // A FileNotFoundException maps to E_FOUND; other I/O and permission errors map
                    // to E_ERROR.
                    error = e instanceof FileNotFoundException ? DocsViewer.E_FOUND : DocsViewer.E_ERROR;
                }
                catch (Exception e) {
                    error = DocsViewer.E_ERROR;
                }
                throw ExitException.EXIT;
            });
        }
        return load;
    }

    /**
     * Restores upload, uploadDate and saveId from the cache entry for the content's hex MD5,
     * reading the slots in the order FileInfoCacheWriter writes them. No digest or no entry
     * returns at once; an I/O error or an unparsable number stops without assigning the remaining
     * fields.
     */
    public final void loadCache() {
        byte[] md5 = getMd5();
        if (md5 == null) {
            return;
        }
        try (DiskLruCache.Snapshot snapshot = getCache().get(Utils.toHex(md5))) {
            if (snapshot == null) {
                return;
            }
            String uploadUri = snapshot.getString(0);
            // An empty slot 0 stands for no upload.
            upload = uploadUri.isEmpty() ? null : Uri.parse(uploadUri);
            uploadDate = Long.parseLong(snapshot.getString(1));
            saveId = Long.parseLong(snapshot.getString(2));
        }
        catch (IOException | NumberFormatException ignored) {
        }
    }

    /**
     * For content URIs, takes type from the resolver and name and size from the provider's columns
     * when present. deletable is set only for document URIs whose flags allow deletion, on KitKat
     * or later. Content and file URIs are both then opened as a descriptor: a null descriptor is a
     * FileNotFoundException, size falls back to the descriptor length, and Utils.read receives
     * magic with the descriptor's stream.
     */
    public final void withResolver() throws IOException {
        Context context = DocsViewer.context;
        ContentResolver resolver = context.getContentResolver();
        if ("content".equals(data.getScheme())) {
            String type0 = resolver.getType(data);
            if (type0 != null) {
                type = type0;
            }
            try (Cursor c = resolver.query(data, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0 && !c.isNull(nameIndex)) {
                        name = c.getString(nameIndex);
                    }
                    int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex >= 0 && !c.isNull(sizeIndex)) {
                        size = c.getLong(sizeIndex);
                    }
                    deletable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                && DocumentsContract.isDocumentUri(context, data)
                                && (Utils.optInt(c, DocumentsContract.Document.COLUMN_FLAGS, 0)
                                            & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
                }
            }
        }
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(data, "")) {
            if (fd == null) {
                throw new FileNotFoundException();
            }
            if (size < 0) {
                size = fd.getLength();
            }
            Utils.read(fd.createInputStream(), magic);
        }
    }

    /**
     * Fetches metadata with one ranged GET for bytes 0-255, with 5-second connect and read
     * timeouts. On 200 or 206, the Content-Type and an attachment filename override type and name.
     * Size comes from Content-Length on 200 or from range[2] on 206, and the body stream is then
     * passed to Utils.read with magic. The finally block disconnects on every path.
     */
    public final void withUrlConnection() throws IOException {
        URL url = new URL(data.toString());
        HttpURLConnection con = HSTSURLConnectionFactory.openHSTSConnection(url);
        try {
            con.setConnectTimeout(5 * 1000); // 5 seconds
            con.setReadTimeout(5 * 1000);
            // A server that ignores ranges answers 200 instead of 206, and both codes are handled.
            con.setRequestProperty("range", "bytes=0-255"); // partial
            int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                String thisType = null;
                String shortType = con.getContentType();
                if (shortType != null) {
                    Matcher matcher = Pattern.compile("", Pattern.CASE_INSENSITIVE)
                            .matcher(shortType);
                    if (matcher.matches()) {
                        thisType = matcher.group(1);
                    }
                }
                String filename = null;
                String cd = con.getHeaderField("content-disposition");
                if (cd != null) {
                    // Only attachment dispositions match: attachment; filename="a b.pdf" yields
                    // group 1 a b.pdf, attachment; filename=report.pdf yields group 2 report.pdf,
                    // and inline; filename=x.pdf leaves filename null.
                    Matcher matcher = Pattern.compile(
                            "attachment;.*\\bfilename=(?:\"([^\"\\\\]*+)\"|([^\\x00-\\x20\\x7f()<>@,;:/?={}\"\\[\\]\\\\]*+)).*+",
                            Pattern.CASE_INSENSITIVE).matcher(cd);
                    if (matcher.matches()) {
                        filename = matcher.group(1);
                        if (filename == null) {
                            filename = matcher.group(2);
                        }
                    }
                }
                if (thisType != null) {
                    type = thisType;
                }
                if (filename != null) {
                    name = filename;
                }
            }
            if (code == HttpURLConnection.HTTP_OK) {
                String length = con.getHeaderField("content-length");
                long contentLength = -1;
                if (length != null && length.matches("")) {
                    contentLength = Long.parseLong(length);
                }
                if (contentLength >= 0) {
                    size = contentLength;
                }
            }
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                long[] range = R$id.parseContentRange(con);
                // Only a non-negative range[2] replaces size; otherwise the earlier value stays.
                if (range[2] >= 0) {
                    size = range[2];
                }
            }
            try (InputStream in = con.getInputStream()) {
                Utils.read(in, magic);
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Writes in the order the Parcel constructor reads. load is reduced to a one-byte started
     * flag, and deletable, password and cache are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        data.writeToParcel(out, flags);
        out.writeString(type);
        out.writeString(name);
        out.writeLong(size);
        out.writeLong(saveId);
        out.writeLong(uploadDate);
        out.writeByteArray(md5);
        out.writeByteArray(magic);
        Utils.writeTypedObject(error, out, flags);
        Utils.writeTypedObject(save, out, flags);
        Utils.writeTypedObject(upload, out, flags);
        out.writeByte(load != null ? (byte)1 : 0);
    }

    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<>() {
        // Lets Android rebuild a FileInfo from a Parcel through the private constructor.
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked at run time, so the checked exception escapes
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    // Non-parcelable
    public boolean deletable;
    public String password;
    /**
     * Shared by all instances and by FileInfoCacheWriter; reach it through getCache, which opens
     * it.
     */
    public static DiskLruCache cache;
}
