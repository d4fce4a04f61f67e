/*
 * Maps a user's maskId to a drawable through MaskFactory and sets it on an ImageView.
 */
package com.weltezo.android.util;

import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.weltezo.android.R;
import com.weltezo.android.module.user.model.MaskFactory;
import com.weltezo.android.module.user.pojo.Mask;
import com.weltezo.android.polo.User;

public class MaskUtils {

    public static void setMaskImage(ImageView imageView, User user) {
        if (user == null) return;
        imageView.setImageResource(getMaskDrawable(user.maskId));
    }

    @DrawableRes
    public static int getMaskDrawable(int maskId) {
        Mask maskRes = MaskFactory.getMaskById(maskId);
        // An id that MaskFactory does not know falls back to the male_baqi drawable; a null user
        // leaves the image unchanged.
        return maskRes == null ? R.drawable.male_baqi : maskRes.maskRes.mMaskDrawable;
    }
}
