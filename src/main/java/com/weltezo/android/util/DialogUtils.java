/*
 * Builds the app's dialogs: a loading dialog shown at once, and a confirm dialog whose message,
 * tips and two buttons live in a custom layout. CommonDialogBuilder inflates that layout in its
 * constructor, so its setters write straight into the views and may be called in any order.
 * build() then creates the AlertDialog that the button handlers act on, so it must run before the
 * dialog is shown. On show, the window gets a transparent background and 90% of the screen width.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.weltezo.android.R;

/**
 * description: dialog 工具
 */

public class DialogUtils {

    public static AlertDialog showLoadingDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(R.layout.dialog_loading)
                .create();
        // Outside touches do not close it; the caller keeps the returned dialog and closes it with
        // dismissDialog.
        dialog.setCanceledOnTouchOutside(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    public static CommonDialogBuilder createCommonDialog(Context context) {
        return new CommonDialogBuilder(context);
    }

    /**
     * Accepts null and an already hidden dialog, doing nothing in both cases.
     */
    public static void dismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static class CommonDialogBuilder {
        private AlertDialog dialog;
        private AlertDialog.Builder builder;
        private View contentView;
        private TextView messageView;
        private TextView tipsView;
        private Button positiveButton;
        private Button negativeButton;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public CommonDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            contentView = inflater.inflate(R.layout.dialog_common_layout, null);
            messageView = contentView.findViewById(R.id.message);
            tipsView = contentView.findViewById(R.id.tips_en);
            positiveButton = contentView.findViewById(R.id.positive);
            negativeButton = contentView.findViewById(R.id.negative);
            // These buttons belong to the inflated layout, not to AlertDialog's own button bar, so
            // each click dismisses the dialog itself and then calls the listener with the matching
            // BUTTON_ constant.
            positiveButton.setOnClickListener((view) -> {
                onPositiveClick(view);
            });
            negativeButton.setOnClickListener((view) -> {
                onNegativeClick(view);
            });
            builder.setView(contentView);
        }

        private void onPositiveClick(View view) {
            // Uses the dialog created by build(); a click before build() would find it null.
            dialog.dismiss();
            if (positiveListener != null) {
                positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        }

        private void onNegativeClick(View view) {
            dialog.dismiss();
            if (negativeListener != null) {
                negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        }

        public CommonDialogBuilder setMessage(@StringRes int message) {
            messageView.setText(message);
            return this;
        }

        public CommonDialogBuilder setTips(@StringRes int message) {
            tipsView.setText(message);
            return this;
        }

        public CommonDialogBuilder setPositiveText(@StringRes int text) {
            positiveButton.setText(text);
            return this;
        }

        public CommonDialogBuilder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public CommonDialogBuilder setCanceledOnTouchOutside(boolean canceled) {
            // Sets the builder's cancelable flag, which covers the back key as well as outside
            // touches; false blocks both ways of closing.
            builder.setCancelable(canceled);
            return this;
        }

        public CommonDialogBuilder setNegativeVisibility(int visibility) {
            negativeButton.setVisibility(visibility);
            return this;
        }

        public AlertDialog build() {
            // Each call creates a new dialog and replaces the field, so clicks act on the most
            // recent one.
            dialog = builder.create();
            dialog.setOnShowListener((di) -> {
                applyDialogWindowStyle(di);
            });
            return dialog;
        }

        private void applyDialogWindowStyle(DialogInterface di) {
            // Works on the dialog field rather than the passed interface. For a 1080 px wide
            // screen, the width becomes (int)(1080 * 0.9) = 972 px.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = (int) (ScreenUtils.getScreenWidth() * .9);
                window.setAttributes(lp);
            }
        }
    }
}
