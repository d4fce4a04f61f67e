/*
 * A debug screen whose buttons start a file upload, switch the uploader to a debug token, open a
 * user by id, show device info, jump into the registration flow and start QQ login or share. An
 * UploadLogger is added to the shared UploadListenerManager in onCreate and removed in onDestroy,
 * so upload progress and results are logged while the activity is alive. Activity results with
 * request code 11101 go to Tencent with the TencentManager listener before the base class handles
 * them.
 */
package com.weltezo.android.module.test;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.TencentManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadListener;
import com.weltezo.android.manager.oss.OSSUploadTask;
import com.weltezo.android.manager.oss.OssUploadManager;
import com.weltezo.android.manager.oss.UploadListenerManager;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.RandomStringUtils;
import com.weltezo.android.util.ToastUtils;
import com.tencent.tauth.Tencent;

public class TestActivity extends WeltezoBaseActivity<TestViewModel> {

    /**
     * Uses a plain explicit intent with no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, TestActivity.class));
    }

    /**
     * Kept in a field so that onDestroy removes the same instance that onCreate added.
     */
    private UploadLogger uploadListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uploadListener = new UploadLogger();
        // Added before any button is wired, so even the first upload reports to this logger.
        UploadListenerManager.getInstance().addListener(uploadListener);

        findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = "/sdcard/xiami/audios/踏青 采茶_左宏元.mp3";
                // The upload result is not returned here; it arrives through the OSSUploadListener
                // callbacks that UploadLogger logs.
                OssUploadManager.getInstance().uploadFile(path);
            }
        });

        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.btn_token).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OssUploadManager.getInstance().useDebugToken();
            }
        });

        findViewById(R.id.btn_user_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserIdInput();
            }
        });

        getViewDelegate().bindClick(R.id.tv_login, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a RegisterInfo from fixed phone and code values and opens the
                // birthday/sex screen directly with it.
                RegisterInfo info = new RegisterInfo("13000000000", "123456");
                IntentNavigator.openBirthdaySex(TestActivity.this, info);
            }
        });

        getViewDelegate().bindClick(R.id.tv_device_info, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceInfo();
            }
        });

        // Both lambdas forward to private methods that ignore the View argument.
        getViewDelegate().bindClick(R.id.btn_qq_login, (view) -> onQqLoginClick(view));
        getViewDelegate().bindClick(R.id.btn_qq_share, (view) -> onQqShareClick(view));
    }

    private void onQqLoginClick(View view) {
        // The login result comes back through onActivityResult, which passes it to Tencent.
        TencentManager.getInstance().login(this);
    }

    private void onQqShareClick(View view) {
        TencentManager.getInstance().share(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the manager would keep a reference to the listener, and that inner
        // class holds this activity.
        UploadListenerManager.getInstance().removeListener(uploadListener);
    }


    private void showDeviceInfo() {
        // Joins the UTDevice id and the current user id, each on its own line, and reuses the same
        // text for the message and the copy action.
        String info = "utdid:" + com.ut.device.UTDevice.getUtdid(this) + "\n"
                + "uid:" + UserManager.getInstance().getUserId() + "\n";

        // setCancelable(false) stops back presses and outside taps from closing the dialog, so
        // only the two buttons close it.
        new AlertDialog.Builder(this)
                .setTitle("Info")
                .setNegativeButton("Copy", (dialog, which) -> copyInfo(info, dialog, which))
                .setPositiveButton("Close", (dialog, which) -> dismissDialog(dialog, which))
                .setMessage(info)
                .setCancelable(false)
                .create().show();
    }

    /**
     * dialog and which are unused. The toast is shown before the text is placed on the clipboard.
     */
    private void copyInfo(String info, DialogInterface dialog, int which) {
        Logger2.info("info = " + info);
        ToastUtils.showToast("Copy to clipboard");
        RandomStringUtils.copyToClipboard(this, info);
    }

    /**
     * Static because it uses no activity state.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showUserIdInput() {
        EditText input = new EditText(this);
        // The number input type only sets up the keyboard, and the click handler still checks the
        // text.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("请输入用户ID");

        new AlertDialog.Builder(this).setView(input).setPositiveButton("open", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = input.getText().toString();
                // isDigitsOnly is true for an empty string, so the isEmpty check is needed to
                // reject blank input. For example, "42" opens user 42L.
                if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
                    long userId = Long.valueOf(s);
                    IntentNavigator.openUserById(TestActivity.this, userId);
                    // AlertDialog buttons close the dialog after their listener runs anyway, so
                    // the dialog also closes when the toast for invalid input appears.
                    dialog.dismiss();
                } else {
                    ToastUtils.showToast("请输入符合要求的用户ID");
                }
            }
        }).create().show();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_test;
    }

    @Override
    protected boolean needsStatusBarPadding() {
        // Tells the base activity not to add padding under the status bar.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every result is logged, whatever its request code.
        Logger2.info("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        // QQ login request code
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, TencentManager.getInstance().getListener());
        }
        // Called after the forwarding, so each result still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only logs. As an inner class it holds the activity, which is why it is removed in onDestroy.
     */
    private class UploadLogger implements OSSUploadListener {
        @Override
        public void onProgress(OSSUploadTask task, long currentSize, long totalSize) {
            Logger2.info("onProgress currentSize = %d,totalSize = %d", currentSize, totalSize);
        }

        @Override
        public void onSuccess(OSSUploadTask task) {
            Logger2.info("onSuccess = %s", task);
        }

        @Override
        public void onFailure(OSSUploadTask task, OSSException exception) {
            Logger2.error("onFailure = %s", task);
            // The stack trace is logged as a separate entry, using Log.getStackTraceString.
            Logger2.error("onFailure exception = %s", Log.getStackTraceString(exception));
        }
    }
}
