/*
 * Produces an avatar image for a user id: it requests the user's info from the API, unwraps the
 * response, maps the user's mask id to a drawable resource, draws that drawable into a bitmap and
 * hands Glide the PNG bytes as an in-memory stream. Success reaches Glide through onDataReady and
 * any error in the chain, including drawing or compressing, through onLoadFailed. The result is
 * reported as remote data.
 */
package com.weltezo.android.glide;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.glide.model.UserIdImage;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.MaskUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 根据用户信息生成头像
 */

public class UserAvatarDataFetcher implements DataFetcher<InputStream> {

    private final UserIdImage model;
    private InputStream stream;

    public UserAvatarDataFetcher(UserIdImage model) {
        this.model = model;
    }

    /**
     * The Disposable returned by subscribe is not kept, which this lint suppression permits.
     */
    @SuppressLint("CheckResult")
    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super InputStream> callback) {
        Logger2.debug("%d loadData start", model.userId);

        ApiClient.getInstance().getApiService().getUserInfo(model.userId, false)
                .compose(ResponseTransformers.unwrapData())
                .map(new Function<User, InputStream>() {
                    @Override
                    public InputStream apply(User user) throws Exception {
                        Logger2.debug("%d user to InputStream", model.userId);
                        return userToStream(user);
                    }
                })
                .subscribe(new Consumer<InputStream>() {
                    @Override
                    public void accept(InputStream inputStream) throws Exception {
                        Logger2.debug("%d data ready", model.userId);
                        callback.onDataReady(inputStream);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.error("%d data failed", model.userId);
                        Logger2.error(Log.getStackTraceString(throwable));
                        // The new exception takes the throwable's message and its cause rather
                        // than the throwable itself; the full stack trace is logged just above.
                        callback.onLoadFailed(new Exception(throwable.getMessage(), throwable.getCause()));
                    }
                });
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            } finally {
                stream = null;
            }
        }
    }

    @Override
    public void cancel() {
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Reported as remote because the image depends on user info fetched over the network.
        return DataSource.REMOTE;
    }

    private InputStream userToStream(User user) {
        // MaskUtils maps the user's mask id to a drawable resource id, loaded from the application
        // context.
        int maskResId = MaskUtils.getMaskDrawable(user.maskId);
        Drawable drawable = ContextCompat.getDrawable(AppContext.getContext(), maskResId);
        return drawableToStream(drawable);
    }

    private InputStream drawableToStream(Drawable drawable) {
        return bitmapToStream(drawableToBitmap(drawable));
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap matches the drawable's intrinsic size, e.g. 96 by 96 at four bytes a pixel is
        // 36864 bytes; a drawable with no intrinsic size reports -1, createBitmap rejects it and
        // the load ends in onLoadFailed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private InputStream bitmapToStream(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless and keeps alpha, so the quality argument of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // The whole encoded image is held in memory and read back from this byte array.
        return new ByteArrayInputStream(baos.toByteArray());
    }
}
