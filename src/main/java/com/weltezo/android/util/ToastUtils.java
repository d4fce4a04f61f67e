/*
 * Shows short or long toasts from any thread and keeps at most one visible: every new toast
 * cancels the previous one, held in a shared static field. Public entry points run the work
 * directly on the main thread or post it there through AppContext.post, so the field is only
 * touched on the main thread.
 */
package com.weltezo.android.util;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.MainThread;

import com.weltezo.android.app.AppContext;

public class ToastUtils {
    /**
     * Most recent toast, kept so the next show can cancel it.
     */
    private static Toast toast;

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @MainThread
    private static void showToastRes(int resId, int duration) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(AppContext.getContext(), resId, duration);
        toast.show();
    }

    @MainThread
    private static void showToastText(String text, int duration) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(AppContext.getContext(), text, duration);
        toast.show();
    }

    public static void showToast(String text) {
        // Empty or whitespace-only text is skipped without showing anything.
        if (isBlank(text)) return;

        Runnable runnable = () -> showToastTextShort(text);
        if (isMainThread()) {
            runnable.run();
        } else {
            AppContext.post(runnable);
        }
    }

    private static void showToastTextShort(String text) {
        showToastText(text, Toast.LENGTH_SHORT);
    }

    /**
     * Unlike the text variants, this makes no check; any resource id is passed on.
     */
    public static void showToastResId(int resId) {
        Runnable r = () -> showToastResIdShort(resId);
        if (isMainThread()) {
            r.run();
        } else {
            AppContext.post(r);
        }
    }

    private static void showToastResIdShort(int resId) {
        showToastRes(resId, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String text) {
        if (isBlank(text)) return;

        Runnable runnable = () -> showToastTextLong(text);
        if (isMainThread()) {
            runnable.run();
        } else {
            AppContext.post(runnable);
        }
    }

    private static void showToastTextLong(String text) {
        showToastText(text, Toast.LENGTH_LONG);
    }

    /**
     * Trims before testing, so "  " counts as blank.
     */
    private static boolean isBlank(String s) {
        if (s != null) {
            return TextUtils.isEmpty(s.trim());
        } else {
            return false;
        }
    }

}
