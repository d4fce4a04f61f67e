/*
 * Binds a String to a TextView. Two reserved marker strings only switch visibility and leave the
 * text as it was; any other value becomes the text, and the view is hidden when that value is null
 * or empty.
 */
package com.weltezo.android.valuebinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

public class TextViewBinding extends ValueBinding<TextView, String> {
    public TextViewBinding(TextView target) {
        super(target, null, null, new ValueConsumer<TextView, String>() {
            @Override
            public void consume(TextView textView, String text) {
                applyText(textView, text);
            }

            void applyText(TextView textView, String text) {
                // The constant is the receiver of equals, so a null text reaches the last branch
                // without a NullPointerException, and that branch hides the view.
                if ("com.weltezo.android.valuebinding.EmptyTextGoneBinding.GONE".equals(text)) {
                    textView.setVisibility(View.GONE);
                } else if ("com.weltezo.android.valuebinding.EmptyTextGoneBinding.VISIBLE".equals(text)) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setText(text);
                    textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

}
