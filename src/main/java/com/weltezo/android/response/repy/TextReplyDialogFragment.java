/*
 * Shows a dialog for typing a text reply, with a publish button and a button that switches to
 * voice recording. Views are wired in onViewCreated, and the keyboard is raised on every resume.
 * Typing keeps the publish button's enabled state and color in step with whether the field holds
 * any text. Both buttons dismiss the dialog before calling a listener set from outside. Either
 * listener may be left null, and then the click only closes the dialog.
 */
package com.weltezo.android.response.repy;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.vm.Binding;
import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseDialogFragment;
import com.weltezo.android.reply.IReplyServiceListener;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SoftInputUtils;
import com.weltezo.android.util.ToastUtils;

/**
 * 弹起输入框
 */
public class TextReplyDialogFragment extends WeltezoBaseDialogFragment {


    private IReplyServiceListener mReplyServiceListener;
    private OnClickListener mRecordBtnClickListener;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.text_reply_dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the dialog raises the keyboard on the reply
        // field again.
        SoftInputUtils.showSoftInputDelayed(getView().findViewById(R.id.et_reply_content), getActivity());
    }

    private void initViews(View view) {
        Window window = getDialog().getWindow();
        // Replaces the window background with a solid white drawable, passing it 20 dp converted
        // to pixels.
        window.getDecorView().setBackground(DrawableUtils.createSolidDrawable(0xffffffff, ScreenUtils.dpToPx(20.0F)));
        // Keeps a stray tap outside the dialog from throwing away typed text.
        getDialog().setCanceledOnTouchOutside(false);
        new Binding(this)
                .bindClick(view.findViewById(R.id.iv_record), this::onRecordBtnClick)
                .bindClick(view.findViewById(R.id.tv_publish), this::onPublishBtnClick)
                .bindAfterTextChanged(R.id.et_reply_content, this::onContentAfterTextChanged);
    }


    //region 对外接口

    /**
     * 设置 IReplyServiceListener
     *
     * @param listener IReplyServiceListener
     */
    public void setReplyServiceListener(IReplyServiceListener listener) {
        mReplyServiceListener = listener;
    }

    /**
     * 设置点击语音回复监听
     *
     * @param listener 设置点击语音回复监听
     */
    public void setRecordBtnClickListener(OnClickListener listener) {
        mRecordBtnClickListener = listener;
    }

    //endregion

    //region 用户操作

    private void onRecordBtnClick(View v) {
        // Dismisses first, then passes the clicked view on to the listener.
        getDialog().dismiss();
        if (mRecordBtnClickListener != null) {
            mRecordBtnClickListener.onClick(v);
        }
    }

    void onContentAfterTextChanged(Editable s)
    {
        TextView publish = getView().findViewById(R.id.tv_publish);

        // Example: typing "a" gives length 1, which enables publish in the primary color. Deleting
        // it gives length 0, which disables publish and switches to the hint color.
        if (s.length() > 0) {
            publish.setEnabled(true);
            publish.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryEnd));
        } else {
            publish.setEnabled(false);
            publish.setTextColor(getContext().getResources().getColor(R.color.textColorHint));
        }
    }

    private void onPublishBtnClick(View v) {
        EditText editText = getView().findViewById(R.id.et_reply_content);
        String replyContent = editText.getText().toString();
        // Empty text shows a toast and keeps the dialog open. Text of only spaces passes, because
        // only emptiness is checked.
        if (replyContent == null || replyContent.isEmpty()) {
            ToastUtils.showToast("不能回复空的内容哦");
            return;
        }
        // The text was read before this dismiss, so closing the dialog does not lose what is
        // handed to the listener.
        getDialog().dismiss();

        if (mReplyServiceListener != null) {
            mReplyServiceListener.onConfirmTextContent(replyContent);
        }
    }

    //endregion
}
