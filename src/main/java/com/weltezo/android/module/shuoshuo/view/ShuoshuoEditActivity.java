/*
 * Edits a recorded AudioInfo that the caller passes in the intent. The screen shows a waveform,
 * the duration in the header, a title field, and three horizontal lists of background music,
 * effects and hashtags. Lists and the title are bound to ShuoshuoEditViewModel under string keys.
 * Clicks go to the view model as named view events, and the view model answers through named vm
 * events handled by the methods below. Save returns the view model's AudioInfo to the calling
 * fragment as RESULT_OK, but only when checkAudioInfo passes.
 */
package com.weltezo.android.module.shuoshuo.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.au.vm.Binding;
import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.module.shuoshuo.adapter.BgmAdapter;
import com.weltezo.android.module.shuoshuo.adapter.EffectAdapter;
import com.weltezo.android.module.shuoshuo.adapter.HashTagAdapter;
import com.weltezo.android.module.shuoshuo.viewmodel.ShuoshuoEditViewModel;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.widget.WaveformView;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.weltezo.android.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.Collections;

/**
 * 编辑试试
 */
public class ShuoshuoEditActivity extends WeltezoBaseActivity<ShuoshuoEditViewModel> {


    private WaveformView waveformView;
    private TextView changeHashTagView;
    private EditText titleEditText;
    private RecyclerView bgmList;
    private View bgmContainer;
    private View hashTagContainer;
    private RecyclerView effectList;
    private RecyclerView hashTagList;
    /**
     * Shown when a hashtag refresh starts and dismissed when it fails or succeeds.
     */
    private androidx.appcompat.app.AlertDialog loadingDialog;
    private ImageView clearTextButton;


    /**
     * The caller receives the result in onActivityResult with the same requestCode. The
     * "extra_audio_info" key is used both to send the audio in and to return it.
     */
    public static void start(WeltezoBaseFragment fragment, AudioInfo audioInfo, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), ShuoshuoEditActivity.class);
        intent.putExtra("extra_audio_info", audioInfo);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Read from the intent in onCreate and replaced by the view model's copy when saved.
     */
    private AudioInfo audioInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back finishes without calling setResult, so the caller gets RESULT_CANCELED.
        getHeaderView().setBackClickListener(this::onBackClicked);

        getHeaderView().setEndText(R.string.shuoshuo_edit_change_save);
        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setOnEndClickListener(this::onEndClicked);


        waveformView = findViewById(R.id.waveform_view);
        // Mono, 16000 Hz and 16-bit describe the short[] samples that later arrive through
        // vm_ev_get_audio_file_sample.
        waveformView.setChannels(1);
        waveformView.setSampleRate(16000);
        waveformView.setSampleBit(16);

        titleEditText = findViewById(R.id.title);

        bgmList = findViewById(R.id.bgm_list);
        effectList = findViewById(R.id.effect_list);
        hashTagList = findViewById(R.id.hash_tag_list);
        changeHashTagView = findViewById(R.id.change_hash_tag);

        bgmContainer = findViewById(R.id.bgm_container);
        hashTagContainer = findViewById(R.id.hash_tag_container);
        clearTextButton = findViewById(R.id.iv_clear);

        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is text. For example, clearTitle setting
                // an empty string hides it again.
                boolean hasText = !TextUtils.isEmpty(editable);
                if (hasText) {
                    clearTextButton.setVisibility(View.VISIBLE);
                } else {
                    clearTextButton.setVisibility(View.GONE);
                }
            }
        });

        // Item clicks reach the view model as "view_ev_bgm_item_click". The list is bound under
        // "bgmList" and starts empty until the view model fills it. The effect and hashtag lists
        // below follow the same pattern under their own keys.
        RecyclerViewBinding bgmListBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(bgmList)
                .setItemClickListener("view_ev_bgm_item_click", vm())
                .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
                .addItemBinder(new BgmAdapter(vm()))
                .build();

        vm().bind("bgmList", Collections.emptyList(), bgmListBinding);


        RecyclerViewBinding hashTagEffectListBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(effectList)
                .setItemClickListener("view_ev_hash_effect_click", vm())
                .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
                .addItemBinder(new EffectAdapter(vm()))
                .build();

        vm().bind("effectList", Collections.emptyList(), hashTagEffectListBinding);


        // 话题列表 item 之间的透明分隔线
        DividerItemDecoration simpleDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.getPaint().setColor(Color.TRANSPARENT);
        // For a HORIZONTAL DividerItemDecoration, the gap between items is the drawable's
        // intrinsic width, so this dimension sets the spacing between hashtags.
        shapeDrawable.setIntrinsicWidth(getResources().getDimensionPixelSize(R.dimen.shuoshuo_edit_hash_tag_divider_space));
        simpleDividerItemDecoration.setDrawable(shapeDrawable);


        RecyclerViewBinding hashTagListBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(hashTagList)
                .setItemDecoration(simpleDividerItemDecoration)
                .setItemClickListener("view_ev_hash_tag_item_click", vm())
                .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
                .addItemBinder(new HashTagAdapter(vm()))
                .build();

        vm().bind("hashTagList", Collections.emptyList(), hashTagListBinding);


        // R.id.title is the same EditText as titleEditText; its text is bound to the view model
        // value named "title".
        vm().bind("title", ViewBindings.bind(findViewById(R.id.title)));
        vm().bindViewEvent("view_ev_refresh_hash_tag_click", changeHashTagView, ViewEventWrappers.CLICK);
        // The clear button only reports its click to the view model. The field is emptied only
        // when the view model sends vm_ev_clear_text back.
        vm().bindViewEvent("view_ev_clear_text_click", clearTextButton, ViewEventWrappers.CLICK);


        // All handlers are registered before setAudioInfo below, so none is missing when the view
        // model first gets the audio.
        vm().bindVmEventHandler("vm_ev_publish_success", this::onPublishSuccess);
        vm().bindVmEventHandler("vm_ev_publish_failure", this::onPublishFailure);

        vm().bindVmEventHandler("vm_ev_get_audio_file_sample", this::onAudioSamplesReady);

        vm().bindVmEventHandler("vm_ev_refresh_hash_tag_start", this::onHashTagRefreshStart);
        vm().bindVmEventHandler("vm_ev_refresh_hash_tag_failure", this::onHashTagRefreshFailure);
        vm().bindVmEventHandler("vm_ev_refresh_hash_tag_success", this::onHashTagRefreshSuccess);
        vm().bindVmEventHandler("vm_ev_play_start", this::onPlayStart);
        vm().bindVmEventHandler("vm_ev_play_stop", this::onPlayStop);

        vm().bindVmEventHandler("vm_ev_bgm_list_empty", this::hideBgmContainer);
        vm().bindVmEventHandler("vm_ev_hash_tag_list_empty", this::hideHashTagContainer);
        vm().bindVmEventHandler("vm_ev_clear_text", this::clearTitle);


        // This extra is required: the lines below read audioInfo's fields without a null check.
        audioInfo = getIntent().getParcelableExtra("extra_audio_info");
        vm().setAudioInfo(audioInfo);

        String durationLabel = getString(R.string.shuoshuo_edit_duration) + " ";
        SpannableStringBuilder text = new SpannableStringBuilder(durationLabel)
                .append(TimeFormatter.formatCountdownSeconds(audioInfo.voiceDuration));

        // Set numbers with bold font
        Typeface bold = ResourcesCompat.getFont(this, R.font.futura_lt_heavy);
        // The bold span starts at the end of the label and stops one character short of the text's
        // end. With a 6-character label and a 5-character duration, it covers indices 6 to 10,
        // exclusive. Only the loaded font's style flag is applied, not the font face itself.
        text.setSpan(new StyleSpan(bold.getStyle()), durationLabel.length(), text.length() - 1, 0);
        getHeaderView().setTitle(text);

        // 如果标题不为空，则填充标题
        if (TextUtils.isEmpty(audioInfo.title)) {
            // 如果场景识别文本为空不填充标题
            if (!TextUtils.isEmpty(audioInfo.recognitionText)) {
                // 如果场景识别文本存在，截取前10个字符
                titleEditText.setText(audioInfo.recognitionText.substring(0, audioInfo.recognitionText.length() <= 10 ? audioInfo.recognitionText.length() : 10));
                // 设置光标到文本最后
                titleEditText.setSelection(titleEditText.getText().length());
            }
        } else {
            // A saved title takes precedence over recognition text, and the cursor is placed after
            // its last character.
            titleEditText.setText(audioInfo.title);
            // 设置光标到文本最后
            titleEditText.setSelection(audioInfo.title.length());
        }


        // Turns off the swipe-back edge gesture on this screen, as on the recording screen.
        ParallaxBackLayout parallaxBackLayout = ParallaxBackHelper.attach(this, false);
        if (parallaxBackLayout != null) {
            parallaxBackLayout.setEnableGesture(false);
        }
        // Enable done action for EditText.
        new Binding(this).bindEditorDoneAction(titleEditText, vm()::onTitleEditorDone);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_shuoshuo_edit;
    }


    private void onBackClicked(View view) {
        finish();
    }


    private void onEndClicked(View view) {
        // When checkAudioInfo returns false, the screen stays open and no result is set.
        if (vm().checkAudioInfo()) {
            audioInfo = vm().getAudioInfo();
            Intent data = new Intent();
            data.putExtra("extra_audio_info", audioInfo);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Finishes without calling setResult, so this path does not hand the audio back to the caller.
     */
    private void onPublishSuccess(Object value) {
        Toast.makeText(this, "Publish success", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onPublishFailure(Object value) {
        Toast.makeText(this, "Publish failure: " + value, Toast.LENGTH_SHORT).show();
    }


    private void onAudioSamplesReady(Object data) {
        // The payload must be a short[]; any other type throws ClassCastException here.
        waveformView.setSamples((short[]) data);
    }

    private void onHashTagRefreshStart(Object value) {
        loadingDialog = DialogUtils.showLoadingDialog(this);
    }

    private void onHashTagRefreshFailure(Object value) {
        DialogUtils.dismissDialog(loadingDialog);
        Toast.makeText(this, "Refresh hash tag failure: " + value, Toast.LENGTH_SHORT).show();
    }

    private void onHashTagRefreshSuccess(Object value) {
        DialogUtils.dismissDialog(loadingDialog);
    }


    private void onPlayStart(Object value) {
        if (waveformView != null) {
            waveformView.startPlay();
        }
    }

    private void onPlayStop(Object value) {
        if (waveformView != null) {
            // A null payload is treated as false; any other payload must be a Boolean.
            waveformView.stopPlay(value == null ? false : (Boolean) value);
        }
    }

    /**
     * Once hidden on an empty-list event, neither container is shown again anywhere in this class.
     */
    private void hideBgmContainer(Object value) {
        bgmContainer.setVisibility(View.GONE);
    }

    private void hideHashTagContainer(Object value) {
        hashTagContainer.setVisibility(View.GONE);
    }


    private void clearTitle(Object value) {
        titleEditText.setText("");
    }

}
