/*
 * Cross-fades between two Lottie views, each playing an asset animation. setAnimation loads the
 * asset into the hidden next view, starts it and swaps it in. preload loads compositions ahead of
 * time into a shared map, and setAnimation reads them from there when they are ready.
 */
package com.weltezo.android.widget.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.weltezo.android.widget.ease.Easings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LottieViewSwitcher extends ImageSwitcher {

    private Map<String, LottieComposition> mPreloadMap = new ConcurrentHashMap<>();

    public LottieViewSwitcher(Context context) {
        super(context);
    }

    public LottieViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The factory builds each of the switcher's two child views as a QrLottieAnimationView
        // that fills the parent (-1 is MATCH_PARENT).
        setFactory(() -> {
            LottieAnimationView iv = new QrLottieAnimationView(getContext());
            iv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            return iv;
        });
        // The first view appears without the fade-in.
        setAnimateFirstView(false);

        AnimationSet inAs = new AnimationSet(true);
        AlphaAnimation ai = new AlphaAnimation(0.0f, 1.0f);
        inAs.addAnimation(ai);
        inAs.setDuration(300);
        inAs.setInterpolator(input -> Easings.QUART_OUT.getInterpolation(input));
        // The incoming view stays fully transparent until its fade starts.
        inAs.setFillBefore(true);
        setInAnimation(inAs);

        AnimationSet outAs = new AnimationSet(true);
        AlphaAnimation ao = new AlphaAnimation(1.0f, 0.0f);
        outAs.addAnimation(ao);
        outAs.setDuration(300);
        outAs.setInterpolator(input -> Easings.QUART_OUT.getInterpolation(input));
        setOutAnimation(outAs);
    }

    /**
     * Loading is asynchronous, so a composition lands in the map only when its listener runs.
     * Calling this again for the same name before that starts another load.
     */
    public void preload(String... assetNames) {
        for (String assetName : assetNames) {
            LottieComposition cmp = mPreloadMap.get(assetName);
            if (cmp == null) {
                LottieCompositionFactory.fromAsset(getContext(), assetName).addListener(cp -> {
                    LottieComposition oldCp = mPreloadMap.put(assetName, cp);
                });
            }
        }
    }

    /**
     * If the asset has not finished preloading, the view falls back to loading it by name itself.
     * The animation starts before showNext, so it is already running as the view fades in.
     */
    public void setAnimation(String assetName) {
        LottieAnimationView nextView = (LottieAnimationView) getNextView();
        LottieComposition cmp = mPreloadMap.get(assetName);
        if (cmp != null) {
            nextView.setComposition(cmp);
        } else {
            nextView.setAnimation(assetName);
        }
        nextView.playAnimation();
        showNext();
    }
}
