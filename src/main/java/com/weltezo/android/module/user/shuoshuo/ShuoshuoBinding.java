/*
 * Binds a user's UserShuoshuoInfo voice posts to item_user_shuoshuo rows through the value-binding
 * library. bindView runs per item view and sends clicks on the play and comment views to the view
 * model under event keys, and it attaches play/pause and background-alpha bindings. bindData then
 * sets the text, visibility, colours and play progress for each item. These depend on whether
 * publishType is a reply or a topic and whether the post belongs to the current user. The date
 * block is shown only for items with showDate set.
 */
package com.weltezo.android.module.user.shuoshuo;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.discover.DiscoverFormatter;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.viewmodel.UserShuoshuoListViewModel;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.UserShuoshuoInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SpannableUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.valuebinding.BackgroundAlphaBinding;
import com.weltezo.android.valuebinding.PlayPauseIconBinding;
import com.weltezo.android.widget.drawable.DotDrawable;
import com.weltezo.android.widget.drawable.ProgressDrawable;

import java.util.Calendar;
import java.util.List;

public class ShuoshuoBinding extends RecyclerViewBinder<UserShuoshuoInfo> {
    private UserShuoshuoListViewModel viewModel;

    public ShuoshuoBinding(UserShuoshuoListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView view, RecyclerViewBinding.ItemViewBinding binding) {
        // 开始/停止 播放
        binding.bindViewEvent(R.id.iv_play, "vm_event_play", ViewEventWrappers.CLICK, viewModel);

        // The comment text and the comment icon raise the same event key, so the view model cannot
        // tell them apart.
        binding.bindViewEvent(R.id.tv_comment, "view_event_comment", ViewEventWrappers.CLICK, viewModel);
        binding.bindViewEvent(R.id.iv_comment, "view_event_comment", ViewEventWrappers.CLICK, viewModel);

        // These bindings take the values that bindData later sets on the same ids: the playing
        // flag for iv_play and a fraction for layout_shuoshu.
        binding.bind(R.id.iv_play, new PlayPauseIconBinding((ImageView) binding.getView(R.id.iv_play)));
        binding.bind(R.id.layout_shuoshu, new BackgroundAlphaBinding(binding.getView(R.id.layout_shuoshu)));

    }

    @Override
    protected void bindData(RecyclerView view, RecyclerViewBinding.ItemDataBinding binding, UserShuoshuoInfo item, int position) {
        // The reply and topic checks are separate ifs. A type that is neither leaves tv_desc and
        // layout_comment as the recycled view had them.
        if (DiscoverFormatter.isReplyType(item.publishType)) {
            binding.getView(R.id.layout_comment).setVisibility(View.GONE);
            binding.setData(R.id.tv_desc, getDisplayText(item));
        }

        if (DiscoverFormatter.isTopicType(item.publishType)) {
            binding.setData(R.id.tv_desc, buildDescription(item));
            binding.getView(R.id.layout_comment).setVisibility(View.VISIBLE);
            binding.setData(R.id.tv_comment, DiscoverFormatter.getReplyLabel(item));
            // The reply count is rendered as a number segment followed by a suffix chosen for the
            // item.
            binding.setData(R.id.tv_comment_count, SpannableUtils.createNumberBuilder(item.replyNum)
                    .addSegment(DiscoverFormatter.getReplyCountSuffix(item)).build());

            // For your own posts, zero replies hides the whole comment area; otherwise only the
            // count is shown. For other users' posts, the label and icon stay visible, and a zero
            // count is INVISIBLE so it keeps its space.
            if (UserManager.getInstance().isCurrentUser(item.userInfo)) {
                if (item.replyNum == 0) {
                    binding.getView(R.id.layout_comment).setVisibility(View.GONE);
                } else {
                    binding.getView(R.id.tv_comment_count).setVisibility(View.VISIBLE);
                    binding.getView(R.id.tv_comment).setVisibility(View.GONE);
                    binding.getView(R.id.iv_comment).setVisibility(View.GONE);
                }
            } else {
                binding.getView(R.id.tv_comment_count).setVisibility(item.replyNum != 0 ? View.VISIBLE : View.INVISIBLE);
                binding.getView(R.id.tv_comment).setVisibility(View.VISIBLE);
                binding.getView(R.id.iv_comment).setVisibility(View.VISIBLE);
            }
        }

        // Colours and drawables are rebuilt on every bind, not cached per view.
        applyPublishTypeStyle(binding, item.publishType);

        binding.setData(R.id.tv_duration, TimeFormatter.formatCountdownSeconds(item.duration));
        binding.setData(R.id.iv_play, item.playing());
        // Multiplying by 1.0f avoids integer division. For example, progress() of 37 binds 0.37f.
        binding.setData(R.id.layout_shuoshu, item.progress() * 1.0f / 100);

        // createTime is read as epoch milliseconds in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.createTime);

        if (item.showDate) {
            binding.setData(R.id.tv_day_of_month, formatDayOfMonth(calendar));
            // Calendar.MONTH counts from zero, so March (2) shows as 3.
            binding.setData(R.id.tv_month, SpannableUtils.createNumberBuilder(calendar.get(Calendar.MONTH) + 1).addSegment("月").build());
            binding.getView(R.id.layout_date).setVisibility(View.VISIBLE);
        } else {
            binding.getView(R.id.layout_date).setVisibility(View.GONE);
        }
    }

    /**
     * Only the first hashtag is used. For name "a", " #a " is bolded, then an unbolded space and
     * the display text follow.
     */
    private CharSequence buildDescription(UserShuoshuoInfo item) {
        List<ShuoshuoInfo.HashTagInfo> infos = item.hashTagInfo;
        ShuoshuoInfo.HashTagInfo info = null;
        if (infos != null && !infos.isEmpty()) {
            info = infos.get(0);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (info != null && !TextUtils.isEmpty(info.name)) {
            String tips = " #" + info.name + " ";
            builder.append(tips);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, tips.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
        }

        builder.append(getDisplayText(item));
        return builder;
    }

    /**
     * The title wins over the text. A null item, or one where both are empty, gives "".
     */
    private String getDisplayText(UserShuoshuoInfo item) {
        if (item == null) {
            return "";
        }
        if (!TextUtils.isEmpty(item.title())) {
            return item.title();
        } else if (!TextUtils.isEmpty(item.text())) {
            return item.text();
        } else {
            return "";
        }
    }

    /**
     * The defaults match the topic values, so only the reply branch actually changes anything. If
     * both checks were true, the topic colours would win because that branch runs last.
     */
    private void applyPublishTypeStyle(RecyclerViewBinding.ItemDataBinding binding, int publishType) {
        int durationColor = ContextCompat.getColor(AppContext.getContext(), R.color.black_06_p);
        int automaticColor = ContextCompat.getColor(AppContext.getContext(), R.color.black_06_p);
        int progressColor = ContextCompat.getColor(AppContext.getContext(), R.color.bg_color_30);


        if (DiscoverFormatter.isReplyType(publishType)) {
            durationColor = ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimary_10);
            automaticColor = ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimary_10);
            progressColor = Color.WHITE;
        }

        if (DiscoverFormatter.isTopicType(publishType)) {
            durationColor = ContextCompat.getColor(AppContext.getContext(), R.color.black_06_p);
            automaticColor = ContextCompat.getColor(AppContext.getContext(), R.color.black_06_p);
            progressColor = ContextCompat.getColor(AppContext.getContext(), R.color.bg_color_30);
        }

        int radius = ScreenUtils.dpToPx(6.0F);
        // durationColor is passed for both colours, with 0 as the last argument.
        ProgressDrawable progressDrawable = ProgressDrawable.create(durationColor, durationColor, 0.0F);
        binding.getView(R.id.layout_shuoshu).setBackground(progressDrawable);

        Drawable durationBackground = DrawableUtils.createGradientCorners(
                new float[]{radius, radius, radius, ScreenUtils.dpToPx(2.0F)});
        binding.getView(R.id.tv_duration).setBackground(durationBackground);

        DotDrawable drawable = new DotDrawable(automaticColor, ScreenUtils.dpToPx(40.0F), ScreenUtils.dpToPx(14.0F));
        ImageView view = (ImageView) binding.getView(R.id.layout_play);
        view.setBackground(drawable);
        // progressColor tints the play image through a colour filter, while automaticColor paints
        // the dot background behind it.
        view.setColorFilter(progressColor);
    }


    private String formatDayOfMonth(Calendar calendar) {
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Pads single digits with a zero, so 7 becomes "07" and 15 stays "15".
        if (dayOfMonth < 10) {
            return "0" + dayOfMonth;
        }
        return String.valueOf(dayOfMonth);
    }


    @Override
    public int getLayoutResId() {
        return R.layout.item_user_shuoshuo;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<?> getDataTypeTeller() {
        return null;
    }


}
