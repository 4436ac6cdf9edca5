/*
 * Loads drawables for list rows, either from a URL or from an installed app's icon. When a cached
 * result exists it is returned at once; otherwise the method returns null and later delivers the
 * drawable through ImageCallback. Both methods share one in-memory map of soft references keyed by
 * URL or package name, so the garbage collector may clear entries, which are then loaded again.
 * URL loads also check an ImageFileCache before downloading and save to it afterwards.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.rensavik.androidbox.imagetools.ImageFileCache;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片加载器
 */
public class AsyncImageLoader {
    /**
     * Values are SoftReferences, so a key can still be present after its drawable has been
     * collected. For that reason lookups check get() for null.
     */
    private final HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    private final ImageFileCache fileCache;

    public AsyncImageLoader() {
        fileCache = new ImageFileCache();
    }

    /**
     * Lookup order is the memory cache, then the file cache, then a background download. A
     * file-cache hit is returned without being put into the memory map.
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        if (imageUrl == null) {
            return null;
        }
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
            drawable = fileCache.getImage(imageUrl);
            if (drawable != null) {
                return drawable;
            }
        }
        else {
            Drawable drawable = fileCache.getImage(imageUrl);
            if (drawable != null) {
                return drawable;
            }
        }

        // A Handler made without a Looper argument binds to the calling thread. This method
        // therefore needs a thread with a Looper, and imageLoaded runs on that thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };

        new Thread() {
            public void run() {
                // The worker downloads the image, stores it in memory and on storage, then posts
                // it to the handler as message.obj.
                Drawable drawable = ImageGetForHttp.downloadDrawable(imageUrl);
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                ImageFileCache sdCache = new ImageFileCache();
                sdCache.saveDrwToSd(drawable, imageUrl);
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();

        return null;
    }

    /**
     * No file cache is used here: a memory miss always starts a thread that asks PackageManager
     * for the icon.
     */
    public Drawable loadAppIcoDrawable(final PackageInfo appPackageInfo, final Context content, final ImageCallback imageCallback) {
        Handler handler;
        if (imageCache.containsKey(appPackageInfo.packageName)) {
            SoftReference<Drawable> softReference = imageCache.get(appPackageInfo.packageName);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }

        handler = new Handler() {
            public void handleMessage(Message message) {
                // The package name goes in the imageUrl slot because it is this load's cache key.
                imageCallback.imageLoaded((Drawable) message.obj, appPackageInfo.packageName);
            }
        };

        new Thread() {
            public void run() {
                Drawable drawable = appPackageInfo.applicationInfo.loadIcon(content.getPackageManager());
                imageCache.put(appPackageInfo.packageName, new SoftReference<Drawable>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();

        return null;
    }

    public interface ImageCallback {
        /**
         * imageUrl is the key the load used: a URL from loadDrawable, or a package name from
         * loadAppIcoDrawable.
         */
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }
}
