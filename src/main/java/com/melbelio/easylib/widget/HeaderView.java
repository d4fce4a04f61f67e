/*
 * Builds a reusable header by inflating a fixed layout into itself at construction and then
 * exposing setters for the title, the back button and one end image. An optional custom end view
 * comes from a ViewStub that is looked up on first use and inflated with a caller-chosen layout;
 * the result is kept so it can later be hidden.
 */
package com.melbelio.easylib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melbelio.easylib.ResourceIds;

/**
 * 通用的 Header
 */
public class HeaderView extends RelativeLayout {

    protected ImageView mIvBack;
    protected TextView mTvTitle;
    protected View mRightView;
    private ImageView mIvEnd1;

    private ViewStub mViewStubEnd;

    public HeaderView(Context context) {
        // Every constructor chains down to the three-argument one, so initView runs exactly once
        // whichever is used.
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The layout is attached to this view, so the findViewById calls below only resolve after
        // this inflate.
        inflate(context, ResourceIds.LayoutIds.view_header, this);
        mIvBack = findViewById(ResourceIds.ViewIds.iv_back);
        mTvTitle = findViewById(ResourceIds.ViewIds.tv_title);
        mIvEnd1 = findViewById(ResourceIds.ViewIds.iv_end1);
    }

    /**
     * Title 的设置
     *
     * @param titleRes title
     */
    public void setTitle(@StringRes int titleRes) {
        mTvTitle.setText(titleRes);
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    /**
     * 返回按钮点击的监听
     *
     * @param listener listener
     */
    @SuppressWarnings("ConstantConditions")
    public void setBackClickListener(@Nullable OnClickListener listener) {
        mIvBack.setOnClickListener(listener);
    }

    /**
     * 设置 HeaderView 右侧 View (自定义 View)
     */
    public void setEndLayout(@LayoutRes int layout) {
        // Call at most once per header: inflate replaces the stub in the hierarchy, and a stub
        // that has lost its parent cannot inflate again.
        if(mViewStubEnd == null){
            mViewStubEnd = findViewById(ResourceIds.ViewIds.stub_end_layout);
        }
        mViewStubEnd.setLayoutResource(layout);
        // mRightView holds the inflated root, which is the view that dismissRightView hides.
        mRightView = mViewStubEnd.inflate();
    }

    public void dismissRightView() {
        // Does nothing if setEndLayout has not been called yet.
        if (mRightView != null) {
            mRightView.setVisibility(GONE);
        }
    }

    public void setEnd1ImageResource(@DrawableRes int res) {
        mIvEnd1.setImageResource(res);
    }

    public void setEnd1Visibility(int visibility) {
        mIvEnd1.setVisibility(visibility);
    }

    public void setOnEnd1ClickListener(@Nullable OnClickListener listener) {
        mIvEnd1.setOnClickListener(listener);
    }
}
