/*
 * Bottom navigation item built entirely in code from a centered single-line label, a small
 * selection dot and a small badge for new content. init creates the three views and sets their
 * backgrounds from dimension resources. It then nests the label and badge in an inner FrameLayout
 * and places that container and the dot in this layout through the Layouts builder. Callers switch
 * between setSelected and setUnselected and show or hide the badge; both indicators start hidden.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltezo.android.R;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.layout.Layouts;

public class BottomNavigationMenu extends FrameLayout {

    private TextView mTextView;
    private View mSelectMarkView;
    private View mNewTipView;

    public BottomNavigationMenu(Context context) {
        this(context, null);
    }

    public BottomNavigationMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.BLACK);
        // The size is in dp rather than sp, so the label does not follow the user's font scale
        // setting.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mTextView.setSingleLine();

        mSelectMarkView = new View(context);
        mNewTipView = new View(context);

        Resources res = context.getResources();
        int selectMarkSize = res.getDimensionPixelSize(R.dimen.bottom_menu_select_dot_size);
        // Half the dot size is passed with the color, and integer division runs before the cast,
        // so a 9px dot passes 4.0.
        mSelectMarkView.setBackground(DrawableUtils.createSolidDrawable(Color.BLACK, (float) (selectMarkSize / 2)));

        int newTipSize = res.getDimensionPixelSize(R.dimen.bottom_menu_new_tip_size);
        // The badge likewise gets half its size, as an int.
        mNewTipView.setBackground(DrawableUtils.createGradientDrawable(newTipSize / 2));


        int textMargin = res.getDimensionPixelOffset(R.dimen.bottom_menu_text_margin_h);

        FrameLayout textContainer = new FrameLayout(context);
        // The badge is added to the inner container together with the label, so its right and top
        // margins are set within that container.
        Layouts.frame(textContainer)
                .setView(mNewTipView).size(newTipSize).alignRight()
                .rightMargin(res.getDimensionPixelOffset(R.dimen.bottom_menu_new_tip_margin_right))
                .topMargin(res.getDimensionPixelOffset(R.dimen.bottom_menu_new_tip_margin_top))
                .setView(mTextView).center()
                .leftMargin(textMargin).rightMargin(textMargin)
                .build();


        Layouts.frame(this)
                .setView(mSelectMarkView).size(selectMarkSize).alignBottom()
                .topMargin(ScreenUtils.dpToPx(1.0F)).bottomMargin(ScreenUtils.dpToPx(5.0F)).alignLeft()
                .setView((View) textContainer).wrapWidth().matchHeight().alignLeft()
                .build();

        // INVISIBLE rather than GONE keeps the space of both indicators reserved, so showing them
        // later does not shift the label.
        mNewTipView.setVisibility(INVISIBLE);
        mSelectMarkView.setVisibility(INVISIBLE);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /**
     * A bold label plus a visible dot form the selected look; setUnselected reverts exactly these
     * two changes.
     */
    public void setSelected() {
        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
        mSelectMarkView.setVisibility(VISIBLE);
    }

    public void setUnselected() {
        mTextView.setTypeface(Typeface.DEFAULT);
        mSelectMarkView.setVisibility(INVISIBLE);
    }

    public void showNewTip() {
        mNewTipView.setVisibility(VISIBLE);
    }

    public void hideNewTip() {
        mNewTipView.setVisibility(INVISIBLE);
    }
}
