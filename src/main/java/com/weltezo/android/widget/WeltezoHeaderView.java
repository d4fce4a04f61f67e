/*
 * Title bar inflated from a fixed layout with a back icon, a title, and an end area. The end area
 * can be an image, a text, or a custom layout inflated from a ViewStub. The constructor looks up
 * the fixed views once, and the setters change text, images, visibility and click listeners on
 * them. setOnEndClickListener depends on the current visibility of the end views, so set
 * visibility before calling it.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.weltezo.android.R;

public class WeltezoHeaderView extends RelativeLayout {

    protected ImageView mIvBack;
    protected TextView mTvTitle;

    protected View mRightView;

    /**
     * Looked up on the first setEndLayout call and reused afterwards.
     */
    private ViewStub mViewStubEnd;

    private ImageView mIvEnd;

    private TextView mTvEnd;

    public WeltezoHeaderView(Context context) {
        this(context, null);
    }

    public WeltezoHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeltezoHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.weltezo_view_header, this);
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mIvEnd = (ImageView) findViewById(R.id.iv_end);
        mTvEnd = (TextView) findViewById(R.id.tv_end);
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setTitle(@StringRes int titleResId) {
        mTvTitle.setText(titleResId);
    }

    public void setBackClickListener(@Nullable View.OnClickListener listener) {
        mIvBack.setOnClickListener(listener);
    }

    /**
     * ViewStub.inflate replaces the stub in the hierarchy and throws if the same stub is inflated
     * again, so only one end layout can be set. Its root is kept as mRightView.
     */
    public void setEndLayout(@LayoutRes int layoutRes) {
        if (mViewStubEnd == null) {
            mViewStubEnd = (ViewStub) findViewById(R.id.stub_end_layout);
        }
        mViewStubEnd.setLayoutResource(layoutRes);
        mRightView = mViewStubEnd.inflate();
    }

    /**
     * Does nothing until setEndLayout has inflated a view.
     */
    public void dismissRightView() {
        if (null != mRightView) {
            mRightView.setVisibility(GONE);
        }
    }

    public void setEndImageResource(@DrawableRes int res) {
        mIvEnd.setImageResource(res);
    }

    public void setEndImageVisibility(int visibility) {
        mIvEnd.setVisibility(visibility);
    }

    public void setEndTextVisibility(int visibility) {
        mTvEnd.setVisibility(visibility);
    }

    public void setEndText(CharSequence text) {
        mTvEnd.setText(text);
    }

    public void setEndTextAlpha(@FloatRange(from = 0.0F, to = 1.0f) float alpha) {
        mTvEnd.setAlpha(alpha);
    }

    public void setEndText(@StringRes int textResId) {
        mTvEnd.setText(textResId);
    }

    /**
     * The text takes the listener when both views are visible. When neither is visible the
     * listener is dropped, and later visibility changes do not move it.
     */
    public void setOnEndClickListener(@Nullable View.OnClickListener listener) {
        if (mTvEnd.getVisibility() == VISIBLE) {
            mTvEnd.setOnClickListener(listener);
        } else if (mIvEnd.getVisibility() == VISIBLE) {
            mIvEnd.setOnClickListener(listener);
        }
    }
}
