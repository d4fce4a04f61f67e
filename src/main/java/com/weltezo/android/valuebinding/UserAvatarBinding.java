/*
 * Binds a User to an ImageView by passing each consumed value, with the view, to
 * MaskUtils.setMaskImage, which decides what is drawn. The provider argument is null, so no
 * ValueProvider is supplied.
 */
package com.weltezo.android.valuebinding;

import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.polo.User;
import com.weltezo.android.util.MaskUtils;

public class UserAvatarBinding extends ValueBinding<ImageView, User> {
    public UserAvatarBinding(ImageView target) {
        super(target, null, null, new ValueConsumer<ImageView, User>() {
            @Override
            public void consume(ImageView imageView, User user) {
                bindAvatar(imageView, user);
            }

            void bindAvatar(ImageView imageView, User user) {
                MaskUtils.setMaskImage(imageView, user);
            }
        });
    }

}
