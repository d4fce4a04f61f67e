// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.footer.ClassicsFooter), which no
// registry serves: a row with a small progress indicator and a text that follows the load-more state.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * A footer row whose text tracks the load-more state and shows a spinner only while loading.
 * Unlike the library's ClassicsFooter, which also has an arrow icon that shows while pulling, this
 * stub has no arrow, so setDrawableSize resizes only the progress indicator.
 */
public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    private static final String TEXT_PULLING = "上拉加载更多";
    private static final String TEXT_RELEASE = "释放立即加载";
    private static final String TEXT_LOADING = "正在加载...";
    private static final String TEXT_FINISH = "加载完成";
    private static final String TEXT_NOTHING = "没有更多数据了";

    private final TextView mTitleText;
    private final ProgressBar mProgressView;
    private boolean mNoMoreData;

    public ClassicsFooter(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = dp(12);
        setPadding(0, padding, 0, padding);

        mProgressView = new ProgressBar(context);
        mProgressView.setVisibility(GONE);
        int size = dp(20);
        LayoutParams progressParams = new LayoutParams(size, size);
        progressParams.rightMargin = dp(8);
        addView(mProgressView, progressParams);

        mTitleText = new TextView(context);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitleText.setText(TEXT_PULLING);
        addView(mTitleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the size of the progress indicator, in dp.
     */
    public ClassicsFooter setDrawableSize(float size) {
        LayoutParams params = (LayoutParams) mProgressView.getLayoutParams();
        params.width = dp(size);
        params.height = dp(size);
        mProgressView.setLayoutParams(params);
        return this;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        if (mNoMoreData) {
            return;
        }
        mProgressView.setVisibility(newState == RefreshState.Loading ? VISIBLE : GONE);
        switch (newState) {
            case None:
            case PullUpToLoad:
                mTitleText.setText(TEXT_PULLING);
                break;
            case ReleaseToLoad:
                mTitleText.setText(TEXT_RELEASE);
                break;
            case Loading:
                mTitleText.setText(TEXT_LOADING);
                break;
            case LoadFinish:
                mTitleText.setText(TEXT_FINISH);
                break;
            default:
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        if (mNoMoreData != noMoreData) {
            mNoMoreData = noMoreData;
            mProgressView.setVisibility(GONE);
            mTitleText.setText(noMoreData ? TEXT_NOTHING : TEXT_PULLING);
        }
        return true;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
