/*
 * Keeps one bitmap, the user's head picture, in a disk LRU cache under the fixed key "head1",
 * shared through a lazily created singleton. The constructor opens the cache; putBitmap writes the
 * image as PNG, getBitmap reads it back, and removeCache deletes it. close and destory shut the
 * cache and clear the singleton, so the next getInstence call builds a new instance that reopens
 * it from disk.
 */
package com.fenrovo.intelligentcabinet.Unite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CacheImage {
    private static CacheImage cacheImage;
    private Context context;
    private DiskLruCache diskLruCache;
    /**
     * Cache size cap in bytes: 1024*1024*10 = 10,485,760, which is 10 MB.
     */
    private static final int MAX_SIZE=1024*1024*10;

    public CacheImage(Context context) {
        this.context=context;
        initDiskLruCache();
    }
    public static CacheImage getInstence(Context context){
        if (cacheImage == null) {
            synchronized (CacheImage.class) {
                if (cacheImage == null) {
                    cacheImage =new CacheImage(context.getApplicationContext());
                }
            }
        }
        return cacheImage;
    }
    public Bitmap getBitmap(){
        Bitmap cache = getCache();
        if (cache!=null) {
            return cache;
        }else {
            return null;
        }
    }
    /**
     * Opens the cache only when none is open yet. On IOException the field stays null, and
     * getCache and putBitmap then return null or false instead of failing.
     */
    private  void initDiskLruCache() {
        if (diskLruCache == null || diskLruCache.isClosed()) {
            try {
                File cacheDir = getDiskCacheDir(context, "mycache");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // The arguments are app version 1 and one value per entry; the library evicts
                // entries once their total size passes MAX_SIZE.
                diskLruCache = DiskLruCache.open(cacheDir, 1, 1, MAX_SIZE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;

        // Uses the external cache dir when storage is mounted or not removable, and the internal
        // cache dir otherwise. Either way the result is <cacheDir>/mycache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }
    private Bitmap getCache() {
        if (diskLruCache == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapshot = diskLruCache.get("head1");
            if (snapshot!=null) {
                InputStream is = snapshot.getInputStream(0);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                // The bitmap is fully decoded before the snapshot is closed, so the stream is no
                // longer needed.
                snapshot.close();
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
            return null;
    }

        public boolean putBitmap(Bitmap bitmap){
            if (diskLruCache == null) {
                return false;
            }
            try {
                // edit returns null while another edit of the same key is open, and that case
                // falls through to return false.
                DiskLruCache.Editor edit = diskLruCache.edit("head1");
                if (edit!=null) {
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(edit.newOutputStream(0));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is compressed to a byte array first, then copied into the cache
                    // stream in 100 KB (102,400-byte) chunks.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
                    byte[] buff = new byte[100 * 1024];
                    int len = 0;
                    while ((len = inputStream.read(buff)) != -1) {
                        bufferedOutputStream.write(buff, 0, len);
                    }
                    bufferedOutputStream.flush();
                    // commit publishes the entry, and flushing the cache writes its journal so the
                    // entry survives a restart.
                    edit.commit();
                    diskLruCache.flush();
                    inputStream.close();
                    baos.close();
                    bufferedOutputStream.close();
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
                return false;
        }

    public void destory(){
        try {
            if (diskLruCache != null) {
                diskLruCache.close();
                // Clearing the singleton makes a later getInstence call create and reopen a fresh
                // cache instead of returning this closed one.
                cacheImage = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void removeCache(){
        try {
            boolean removed = diskLruCache.remove("head1");
            System.out.println("删除缓存成功吗"+removed);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if(!isClose()) {
            try {
                diskLruCache.close();
                cacheImage = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public boolean isClose(){
        // A null cache counts as closed, which covers a cache that failed to open.
        if (diskLruCache == null || diskLruCache.isClosed()) {
            return true;
        }else {
            return false;
        }
    }
}
