/*
 * Binds a ViewPager's current page index both ways: the provider reads getCurrentItem, and the
 * consumer sets the page with smooth scrolling.
 */
package com.weltezo.android.valuebinding;

import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

public class ViewPagerIndexBinding extends ValueBinding<ViewPager, Integer> {

    public ViewPagerIndexBinding(ViewPager target) {
        super(target, null, new ValueProvider<ViewPager, Integer>() {
            @Override
            public Integer provide(ViewPager viewPager) {
                return getPageIndex(viewPager);
            }

            Integer getPageIndex(ViewPager viewPager) {
                return viewPager.getCurrentItem();
            }
        }, new ValueConsumer<ViewPager, Integer>() {
            @Override
            public void consume(ViewPager viewPager, Integer pageIndex) {
                setPageIndex(viewPager, pageIndex);
            }

            void setPageIndex(ViewPager viewPager, Integer pageIndex) {
                // A null pageIndex throws NullPointerException on unboxing. The true argument
                // animates the change, e.g. going from page 0 to 3 scrolls rather than jumps.
                viewPager.setCurrentItem(pageIndex, true);
            }
        });
    }
}
