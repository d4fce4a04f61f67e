/*
 * Parses a Retrofit response body into a value with a Gson adapter. When that value is the app's
 * Response envelope, its code is checked for a lost session. Codes 401 and 413 stop the messenger,
 * and if the app is in the foreground with a top activity, a dialog is posted. That dialog's
 * positive button opens the splash re-login screen. The dialog is built inside the posted Runnable
 * and kept in the errorDialog field.
 */
package com.weltezo.android.http.gson;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.IntentNavigator;
import com.melbelio.easylib.manager.ActivityManager;
import com.melbelio.easylib.util.ActivityUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;
    private androidx.appcompat.app.AlertDialog errorDialog;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value)
            throws IOException {
        // Reading through charStream lets the body's content type choose the charset instead of
        // fixing one here.
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            T result = adapter.read(jsonReader);

            // Anything left after the first complete JSON value makes the conversion fail rather
            // than being dropped silently.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }

            // The check runs on every converted value, so any endpoint returning the Response
            // envelope can trigger the session handling.
            if (result instanceof Response) {
                Response response = (Response) result;
                handleErrorResponse(response);
            }

            return result;

        } finally {
            // Closing in finally releases the body on success and also when the adapter or the
            // trailing-content check throws.
            value.close();
        }
    }

    /**
     * Only codes 401 and 413 act; any other code leaves the result untouched. The messenger is
     * stopped even in the background, but the dialog needs a foreground app and a non-null top
     * activity.
     */
    private void handleErrorResponse(Response response) {
        //session expired
        if (401 == response.code || 413 == response.code) {
            //kick out
            UserManager.getInstance().stopMessenger();

            Activity topActivity = ActivityManager.getInstance().getTopActivity();
            if (ActivityManager.getInstance().isForeground() && topActivity != null) {

                showErrorDialog(topActivity, response.code);
            }
        }
    }

    private void showErrorDialog(Context context, int code) {
        int res = 0;
        if (code == 401) {
            res = R.string.session_invalid;
        }
        if (code == 413) {
            res = R.string.login_kick_out;
        }

        // Any code other than 401 or 413 leaves res at 0 and nothing is posted.
        if (res == 0) return;

        // Copied into a local that is never reassigned so the anonymous Runnable can capture it.
        int resId = res;
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                errorDialog = DialogUtils.createCommonDialog(context)
                        .setMessage(resId)
                        .setNegativeVisibility(8)
                        .setPositiveText(R.string.common_retry)
                        .setCanceledOnTouchOutside(false)
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //reLaunch
                                IntentNavigator.openSplashRelogin(context);
                                dialog.dismiss();
                            }
                        })
                        .build();

                errorDialog.setCanceledOnTouchOutside(false);

                // The activity may have finished while the Runnable waited in the queue, so it is
                // checked again just before showing.
                if (!ActivityUtils.isActivityAlive(context))
                    return;

                if(!errorDialog.isShowing())
                    errorDialog.show();
            }
        });
    }
}
