/*
 * Shows and hides the on-screen keyboard for an EditText through InputMethodManager, swallowing
 * any Throwable so keyboard calls never crash the caller. The delayed variant defers through
 * AppContext.postDelayed and then follows the same path as the immediate show, with flag 0.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.weltezo.android.app.AppContext;

public class SoftInputUtils {

    public static void showSoftInput2(EditText editText, Context context, int flag) {
        // Focus is requested before the null-context check, so the field gains focus even when the
        // keyboard cannot be shown.
        editText.requestFocus();
        if (context == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, flag);
        } catch (Throwable t) {
            // 忽略异常
        }
    }

    public static void showSoftInputDelayed(final EditText editText, final Context context) {
        if (editText == null) {
            return;
        }
        // A null context is not checked here; it reaches showSoftInput2 later, which then only
        // moves focus.
        AppContext.postDelayed(() -> showSoftInputNow(editText, context), 100);
    }

    private static void showSoftInputNow(EditText editText, Context context) {
        showSoftInputDefault(editText, context);
    }

    public static void showSoftInputDefault(EditText editText, Context context) {
        showSoftInput2(editText, context, 0);
    }

    public static void hideSoftInput(EditText editText, Context context) {
        if (editText == null) {
            return;
        }
        if (context == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Throwable throwable) {
            // 忽略异常
        }
    }

}
