/*
 * Shows PopupItem labels in a rounded, elevated PopupWindow near a view and reports which item was
 * tapped. The constructor creates a private view model, binds the items to a RecyclerView through
 * a value-binding helper, and wraps the list in a rounded frame. A row tap is raised as the
 * "ve_item_click" event and reaches the view model's handler, which calls onItemSelected. That
 * method dismisses the popup, clears the view model and forwards the index and item to the
 * listener. show either drops the popup below the target or computes a gravity and offset from the
 * target's position and the activity's last touch.
 */
package com.weltezo.android.popup;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.layout.FrameLayoutBuilder;
import com.weltezo.android.widget.layout.Layouts;
import com.weltezo.android.widget.round.RoundFrameLayout;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.Arrays;

public class SimplePopupWindow {

    private PopupWindow popupWindow;
    private ItemClickListener itemClickListener;
    private PopupItem[] items;
    /**
     * Owns the bound item list and the click handler, and it is cleared on every selection.
     */
    private PopupWindowViewModel viewModel;

    public SimplePopupWindow(Context context, PopupItem[] items) {
        this.items = items;
        // The view model base takes an Application, so the application context is cast to one
        // here.
        viewModel = new PopupWindowViewModel((Application) context.getApplicationContext());
        initPopupWindow(context);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void initPopupWindow(Context context) {
        View view = createContentView(context);
        // The final true makes the popup focusable, so it takes focus and key input while it is
        // shown.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(android.R.anim.fade_in);
        popupWindow.setTouchable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(10);
        }

        // The interceptor always returns false, so it never consumes a touch, and every event goes
        // on to the popup's normal handling.
        popupWindow.setTouchInterceptor((v, event) -> passTouchThrough(v, event));
        popupWindow.setBackgroundDrawable(DrawableUtils.createSolidDrawable(
                Color.WHITE, context.getResources().getDimensionPixelSize(R.dimen.popup_menu_corner_radius)));
    }

    private View createContentView(Context context) {
        RecyclerView recyclerView = new RecyclerView(context);
        // Draws 1dp separators between rows in the black_06_p color.
        ViewUtils.addItemSpacing(recyclerView, context.getResources().getColor(R.color.black_06_p), ScreenUtils.dpToPx(1.0F));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        bindItems(recyclerView);

        RoundFrameLayout roundFrameLayout = new RoundFrameLayout(context);
        roundFrameLayout.setCornerRadii(new float[]{
                context.getResources().getDimensionPixelSize(R.dimen.popup_menu_corner_radius)
        });

        ((FrameLayoutBuilder) Layouts.frame(roundFrameLayout)
                .setView((View) recyclerView)
                .wrapContent())
                .build();

        return roundFrameLayout;
    }

    private void bindItems(RecyclerView recyclerView) {
        // Clicks are raised under the event name "ve_item_click", the same name the view model
        // registers its handler for in registerViewEventHandlers.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .setItemClickListener("ve_item_click", viewModel)
                .bindItemType(R.layout.popup_item, new RecyclerViewBinding.ItemViewBinder() {

                    @Override
                    public void onBindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
                        itemViewBinding.bind(R.id.tv_popup_item);
                    }

                }, new RecyclerViewBinding.ItemDataBinder() {

                    @Override
                    public void onBindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                                           Object popupItem, int i) {
                        // Each row shows only the item's label, and the item's value is never
                        // displayed.
                        itemDataBinding.setData(R.id.tv_popup_item, ((PopupItem) popupItem).getLabel());
                    }

                })
                .build();

        // Arrays.asList wraps the items array as a list, and rows are drawn from the list bound
        // under PROP_BIND_DATA_LIST.
        viewModel.bind(PopupWindowViewModel.PROP_BIND_DATA_LIST, Arrays.asList(items), binding);
    }

    /**
     * A null target is ignored. Without a WeltezoBaseActivity context or a recorded touch, the
     * popup drops down below the target.
     */
    public void show(View target) {
        if (target == null) return;

        if (target.getContext() instanceof WeltezoBaseActivity) {
            MotionEvent event = ((WeltezoBaseActivity) target.getContext()).getLastTouchEvent();
            if (event == null) {
                popupWindow.showAsDropDown(target, 0, 0);
                return;
            }

            Resources resources = target.getContext().getResources();
            // The height is estimated as item count times the fixed item height in pixels, for
            // example 3 items at 48px gives 144px. It is used only to decide whether the popup
            // fits below or above the target or touch point.
            int popupMenuHeight = items.length * resources.getDimensionPixelSize(R.dimen.popup_menu_item_height);
            int targetPositionInWindow[] = new int[2];
            int targetWidth = target.getWidth();
            int targetHeight = target.getHeight();
            target.getLocationInWindow(targetPositionInWindow);
            int screenWidth = ScreenUtils.getScreenWidth();
            int screenWidthHalf = screenWidth / 2;
            int screenHeight = ScreenUtils.getScreenHeight();
            // 1 when the popup is placed at the touch point instead of beside the target
            int followTouch = 1;
            int gravity = Gravity.RIGHT;
            int x = 0, y = 0;
            // When the target lies wholly left of the middle, the popup's left edge is aligned
            // with the target's left edge. For example, on a 1080px screen a target at x 100 with
            // width 200 ends at 300, which is below 540, so x = 100 with LEFT gravity.
            if ((targetPositionInWindow[0] < screenWidthHalf) && (targetPositionInWindow[0] + targetWidth < screenWidthHalf)) {
                x = targetPositionInWindow[0];
                gravity = Gravity.LEFT;
                followTouch = 0;
            } else if ((targetPositionInWindow[0] > screenWidthHalf) && (targetPositionInWindow[0] + targetWidth > screenWidthHalf)) {
                x = screenWidth - (targetPositionInWindow[0] + targetWidth);
                followTouch = 0;
            } else {
                if (event.getX() < screenWidthHalf) {
                    x = (int) event.getX();
                    gravity = Gravity.LEFT;
                } else {
                    x = screenWidth - (int) event.getX();
                }
                followTouch = 1;
            }

            if (followTouch == 0) {
                // The popup goes below the target if it ends above the screen bottom, otherwise
                // above the target if its top stays positive. If neither fits, BOTTOM gravity is
                // used with y left at 0.
                if (targetPositionInWindow[1] + targetHeight + popupMenuHeight < screenHeight) {
                    y = targetPositionInWindow[1] + targetHeight;
                    gravity = gravity | Gravity.TOP;
                } else {
                    if (targetPositionInWindow[1] - popupMenuHeight > 0) {
                        y = targetPositionInWindow[1] - popupMenuHeight;
                        gravity = gravity | Gravity.TOP;
                    } else {
                        gravity = gravity | Gravity.BOTTOM;
                    }
                }
            } else {
                // Uses the same below-then-above-then-bottom choice as the branch above, but
                // measured from the touch's y instead of the target's edges.
                if (event.getY() + popupMenuHeight < screenHeight) {
                    y = (int) event.getY();
                    gravity = gravity | Gravity.TOP;
                } else {
                    if (event.getY() - popupMenuHeight > 0) {
                        y = (int) event.getY() - popupMenuHeight;
                        gravity = gravity | Gravity.TOP;
                    } else {
                        gravity = gravity | Gravity.BOTTOM;
                    }
                }
            }

            // With showAtLocation, x and y are offsets from the edges named by gravity, so under
            // RIGHT gravity x is measured from the right edge.
            popupWindow.showAtLocation(target, gravity, x, y);
        } else {
            // If the context is not a WeltezoBaseActivity, no touch history is available, so the
            // popup drops below the target.
            popupWindow.showAsDropDown(target, 0, 0);
        }
    }

    private void onItemSelected(int index, PopupItem item) {
        popupWindow.dismiss();
        // The view model is cleared after the popup is dismissed and before the listener is
        // notified.
        viewModel.onCleared();

        if (itemClickListener != null) {
            itemClickListener.onItemClick(index, item);
        }
    }

    private static boolean passTouchThrough(View v, MotionEvent event) {
        return false;
    }

    public interface ItemClickListener<T> {

        void onItemClick(int index, PopupItem<T> item);

    }

    /**
     * This is a non-static inner class, so its click handler can call the enclosing instance's
     * onItemSelected.
     */
    private class PopupWindowViewModel extends BaseViewModel {

        public static final String PROP_BIND_DATA_LIST = "prop_data_list";

        public PopupWindowViewModel(Application application) {
            super(application);
            registerViewEventHandlers();
        }

        private void registerViewEventHandlers() {
            // The handler passes the clicked row's index and its PopupItem straight to
            // onItemSelected.
            bindListItemViewEventHandler("ve_item_click",
                    (ListItemViewEventHandler<PopupItem>) (source, index, data, extra) -> onItemSelected(index, data));
        }

    }

}
