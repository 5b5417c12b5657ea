/*
 * Stores a FileInfo's upload URI, upload time and download id in the shared disk cache, keyed by
 * the hex MD5 of its content, so loadCache can restore them for the same content. Nothing is
 * written without a digest or while another edit of the entry is open.
 */
package com.dratania.docsviewer;

import com.jakewharton.disklrucache.DiskLruCache;
import com.dratania.utils.Utils;

import java.io.IOException;
import java.util.concurrent.Callable;

final class FileInfoCacheWriter implements Callable<Void> {
    private final FileInfo info;

    public FileInfoCacheWriter(FileInfo info) {
        this.info = info;
    }

    @Override
    public Void call() {
        byte[] md5 = info.getMd5();
        if (md5 == null) {
            return null;
        }
        try {
            DiskLruCache.Editor edit = FileInfo.getCache().edit(Utils.toHex(md5));
            if (edit == null) {
                return null;
            }
            try {
                // Slots 0 to 2 follow the order loadCache reads; a null upload is stored as an
                // empty string, which loadCache turns back into null.
                edit.set(0, info.upload == null ? "" : info.upload.toString());
                edit.set(1, Long.toString(info.uploadDate));
                edit.set(2, Long.toString(info.saveId));
                edit.commit();
            }
            finally {
                edit.abortUnlessCommitted();
            }
        }
        catch (IOException | IllegalStateException ignored) {
        }
        return null;
    }
}
