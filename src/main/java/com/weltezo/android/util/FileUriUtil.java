package com.weltezo.android.util;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.weltezo.android.app.AppContext;

import java.io.File;

/**
 * content:// URIs for the app's own files, served by the FileProvider the manifest declares.
 */
public class FileUriUtil {

    private static final String AUTHORITY = "com.weltezo.android.fileprovider";

    /**
     * The file must lie under one of the provider's configured paths, or FileProvider throws.
     */
    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(AppContext.getContext(), AUTHORITY, file);
    }
}
