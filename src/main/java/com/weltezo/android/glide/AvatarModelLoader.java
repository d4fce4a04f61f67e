/*
 * Glide model loader that turns a UserIdImage into InputStream data by pairing a cache key built
 * from the model with a UserAvatarDataFetcher that does the work. It accepts every UserIdImage it
 * is given. The nested factory gives Glide a fresh loader for each build call and holds nothing to
 * release at teardown.
 */
package com.weltezo.android.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.weltezo.android.glide.model.UserIdImage;

import java.io.InputStream;

/**
 * 通过用户id加载用户头像
 */

public class AvatarModelLoader implements ModelLoader<UserIdImage, InputStream> {

    @Nullable
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull UserIdImage model, int width, int height,
                                                           @NonNull Options options) {
        return createLoadData(model, width, height, options);
    }

    @Override
    public boolean handles(@NonNull UserIdImage model) {
        // Always true, so Glide routes every UserIdImage to this loader.
        return handlesUserId(model);
    }

    @Nullable
    public ModelLoader.LoadData<InputStream> createLoadData(@NonNull UserIdImage model, int width, int height,
                                                            @NonNull Options options) {
        // UserIdImage overrides only toString, so ObjectKey equality falls back to identity and
        // two instances with the same userId give different cache keys.
        return new ModelLoader.LoadData<>(new ObjectKey(model), new UserAvatarDataFetcher(model));
    }

    public boolean handlesUserId(@NonNull UserIdImage model) {
        return true;
    }

    /**
     * The default factory for {@link AvatarModelLoader}s.
     */
    public static class AvatarModelLoaderFactory implements ModelLoaderFactory<UserIdImage, InputStream> {

        @NonNull
        @Override
        public ModelLoader<UserIdImage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The loader holds no state, so a new instance per build is enough.
            return new AvatarModelLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
