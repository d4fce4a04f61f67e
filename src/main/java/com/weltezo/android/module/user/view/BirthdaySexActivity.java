/*
 * Collects the age bracket and gender for a registration in progress, then passes the updated
 * registration data on to the next step. The registration object arrives in the launch arguments,
 * and both the gender toggles and the age grid change it in place. Each change refreshes the
 * header's next-step button. That button stays clickable but is dimmed until the registration data
 * reports both fields valid. Tapping it either records the choice and moves on, or reveals the
 * error text.
 */
package com.weltezo.android.module.user.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.user.adapter.AgeLabelAdapter;
import com.weltezo.android.module.user.pojo.AgeLabel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.BaseRecyclerAdapter;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

@PageName(value = "sex_choice")
public class BirthdaySexActivity extends WeltezoBaseActivity implements View.OnClickListener {
    /**
     * Number of columns in the age grid. resolveItemSpacing also compares against one more than
     * this value.
     */
    private static final int SPAN_COUNT = 3;

    private TextView maleView;
    private TextView femaleView;
    /**
     * Hidden when the page opens and shown only after a next-step tap with incomplete input.
     */
    private TextView errorMsgView;

    /**
     * Registration data taken from the launch arguments. The gender and age handlers write into it
     * directly, so it must be present before either one is tapped.
     */
    private RegisterInfo registerInfo;
    private RecyclerView recyclerView;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_birthday_sex;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getViewDelegate().showContent();

        errorMsgView = findViewById(R.id.tv_error_msg);
        errorMsgView.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);

        maleView = findViewById(R.id.tv_male);
        femaleView = findViewById(R.id.tv_female);
        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);

        // Must be read before updateNextButton below, which checks this object's validity, so this
        // assignment has to stay ahead of that call.
        registerInfo = getArgumentsSafe().getParcelable("key_register_info");
        getHeaderView().setTitle(R.string.title_activity_birthday_sex);

        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setEndText(R.string.header_end_text_next_step);
        // Sets the starting opacity from whatever the incoming registration data already holds.
        updateNextButton();

        getHeaderView().setOnEndClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only dimmed, never disabled, so validity is checked again here on
                // every tap.
                if (isInputValid()) {
                    trackNextClick();
                    IntentNavigator.openUserMaskForRegister(BirthdaySexActivity.this, registerInfo);
                } else {
                    errorMsgView.setVisibility(View.VISIBLE);
                    errorMsgView.setText(R.string.error_need_age_gender);
                }
            }
        });

        getHeaderView().setBackClickListener(this::onBackClick);

        // Gives the gender toggle container a solid gray background with a 20dp corner radius.
        findViewById(R.id.layout_gender).setBackground(
            DrawableUtils.createSolidDrawable(
                ContextCompat.getColor(AppContext.getContext(), R.color.colorGray), ScreenUtils.dpToPx(
                    20.0F)));

        AgeLabelAdapter adapter = new AgeLabelAdapter(this);

        adapter.setOnItemClickListener2(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void setOnItemClickListener(View view, int pos, Object item) {
                onAgeSelected(view, pos, (AgeLabel) item);
            }

            public void onAgeSelected(View view, int pos, AgeLabel ageYearInfo) {
                Logger2.debug("pos = %d,ageYearInfo = %s", pos, ageYearInfo);

                // Clears the previous choice by its stored id before replacing it, so at most one
                // label shows as selected. For example, switching from id 3 to id 5 clears 3,
                // stores 5, then marks 5.
                adapter.setSelectedById(registerInfo.ageLabel, false);
                registerInfo.ageLabel = ageYearInfo.id;
                adapter.setSelectedById(registerInfo.ageLabel, true);
                updateNextButton();
            }
        });

        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, SPAN_COUNT);
        recyclerView.setLayoutManager(layoutManager);


        // Converted to pixels once here and captured by the decoration callback, so every spacing
        // lookup reuses the same value, which resolveItemSpacing decides per item.
        int spacingSize = ScreenUtils.dpToPx(8.0F);

        recyclerView.addItemDecoration(new SpaceItemDecoration(-1, 12, (wholeSpanCount, itemType, position) -> resolveItemSpacing(
            spacingSize,
            wholeSpanCount,
            itemType,
            position)));


        // Data is supplied only after the adapter, layout manager and decoration are all attached.
        List<AgeLabel> infoList = buildAgeOptions();
        adapter.setData(infoList);


    }

    /**
     * Builds the fixed list of six age labels with ids 1 through 6 in display order. The id, not
     * the text, is what gets stored in the registration data and sent with the tracking event.
     */
    private List<AgeLabel> buildAgeOptions() {
        List<AgeLabel> infoList = new ArrayList<>();

        infoList.add(new AgeLabel(1, "70前"));
        infoList.add(new AgeLabel(2, "70后"));
        infoList.add(new AgeLabel(3, "80后"));
        infoList.add(new AgeLabel(4, "90后"));
        infoList.add(new AgeLabel(5, "95后"));
        infoList.add(new AgeLabel(6, "00后"));
        return infoList;
    }

    // No spacing at position 2 when the whole span count is four.
    private static int resolveItemSpacing(int spacingSize, int wholeSpanCount, int itemType,
                                          int position) {
        // itemType is not consulted. Every other position or span count gets the full spacing.
        if (position == 2 && wholeSpanCount == SPAN_COUNT + 1) {
            return 0;
        } else {
            return spacingSize;
        }
    }

    private void onBackClick(final View view) {
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_male:
                setGender(1);
                break;
            case R.id.tv_female:
                setGender(2);
                break;

            default:
                break;
        }

        // Only the two gender taps change the registration data, so the button opacity is
        // refreshed just for them.
        if (v.getId() == R.id.tv_male || v.getId() == R.id.tv_female) {
            updateNextButton();
        }
    }

    /**
     * Applies a gender to both the registration data and the toggle's look. A value of 1
     * highlights the male view, 2 highlights the female view, and any other value changes nothing.
     * The selected side gets a gradient background and white text, while the other side is reset
     * to no background and the primary text color.
     */
    private void setGender(int gender) {

        int conner = ScreenUtils.dpToPx(20.0F);
        int colorText = ContextCompat.getColor(AppContext.getContext(),
            R.color.textColorPrimary);

        switch (gender) {
            case 1:
                femaleView.setBackground(null);
                femaleView.setTextColor(colorText);

                // The male and female corner arrays are mirror images of each other, so each
                // highlighted half is rounded on opposite sides.
                maleView.setBackground(DrawableUtils.createGradientCorners(new float[]{0, conner, conner,
                    0}));
                maleView.setTextColor(Color.WHITE);
                registerInfo.gender = 1;
                break;
            case 2:
                femaleView.setBackground(DrawableUtils.createGradientCorners(new float[]{conner, 0, 0, conner}));
                femaleView.setTextColor(Color.WHITE);

                maleView.setBackground(null);
                maleView.setTextColor(colorText);
                registerInfo.gender = 2;
                break;
            default:
                break;
        }


    }

    private boolean isInputValid() {

        return registerInfo.isBirthdayAndGenderValid();
    }

    private void updateNextButton() {
        // Full opacity when the input is valid, 0.3 otherwise. Only the look changes, not whether
        // the button can be tapped.
        getHeaderView().setEndTextAlpha(isInputValid() ? 1 : 0.3f);
    }

    private void trackNextClick() {

        // Sends the page's next-step control event with the stored age label id and gender code as
        // integer properties.
        StatTracker
            .newControlEvent(getPageName(), "top_next")
            .setIntProperty("qe_age", registerInfo.ageLabel)
            .setIntProperty("qe_sex", registerInfo.gender)
            .send2();

    }


}
