/*
 * Keeps media files in a media_map folder under the app cache directory, each named after the
 * decimal hashCode of its cache key. cacheFile stores a file there and getCachedPath looks it up
 * by the same key, returning "" when it is absent. LocalPlayService uses this to swap original
 * paths for cached ones.
 */
package com.au.callevex;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import java.io.File;

public class MediaCache {

    private Context context;

    public MediaCache(Context context) {
        this.context = context;
    }

    /**
     * Returns silently on empty arguments, a missing source or a folder that cannot be created;
     * copy or move failures are printed and swallowed.
     */
    @WorkerThread
    public void cacheFile(String cacheKey, String cacheFile, int cacheMode) {
        if (TextUtils.isEmpty(cacheKey) || TextUtils.isEmpty(cacheFile))
            return;

        File videoFile = new File(cacheFile);
        if (!videoFile.exists() || !videoFile.isFile())
            return;

        cacheKey = hashKey(cacheKey);

        File mediaDir = getMediaMapDir(context);
        if (mediaDir.isFile())
            mediaDir.delete();

        if (!mediaDir.exists() && !mediaDir.mkdirs())
            return;

        try {
            File mediaFile = new File(mediaDir, cacheKey);

            // mode 1 always copies; other modes move files that already live in the app's own storage
            if (cacheMode == 1 || !isInInternalCache(videoFile)) {
                FileUtils.copyFile(videoFile, mediaFile, true);
            }
            else {
                videoFile.renameTo(mediaFile);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public String getCachedPath(String key) {
        if (TextUtils.isEmpty(key))
            return "";

        File mediaDir = getMediaMapDir(context);
        File mediaFile = new File(mediaDir, hashKey(key));
        return mediaFile.exists() ? mediaFile.getAbsolutePath() : "";
    }

    public static File getMediaMapDir(Context context) {
        return new File(context.getCacheDir(), "media_map");
    }

    /**
     * Example: a key whose hashCode is -7 maps to the file name "-7".
     */
    private String hashKey(String key) {
        return String.valueOf(key.hashCode());
    }

    private boolean isInInternalCache(File file) {
        String internalCacheDir = context.getCacheDir().getParent();
        return file.getAbsolutePath().startsWith(internalCacheDir);
    }
}
