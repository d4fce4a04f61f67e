/*
 * View model for the hashtag page: it holds the chosen hash tag and builds a HashTagModel as its
 * page model. The tag's id reaches the model whether the tag arrives before or after the model is
 * built. It also names the page and play scene for the discover base class.
 */
package com.weltezo.android.discover.hashtag;

import android.app.Application;

import com.weltezo.android.discover.DiscoverItem;
import com.weltezo.android.discover.DiscoverViewModel;
import com.weltezo.android.polo.ShuoshuoInfo;

public class HashTagViewModel extends DiscoverViewModel {

    private ShuoshuoInfo.HashTagInfo mHashTagInfo;

    public HashTagViewModel(Application application) {
        super(application);
    }

    @Override
    protected void initPageModel() {
        HashTagModel model = new HashTagModel();
        // If the tag is already known the new model gets its id now; otherwise setHashTagInfo
        // supplies it later.
        if (mHashTagInfo != null) {
            model.setHashTagId(mHashTagInfo.id);
        }
        mModel = model;
    }

    @Override
    protected boolean almostPlayToTheEnd() {
        return false;
    }

    @Override
    protected void onAllFinished(DiscoverItem item) {
        // When every item has played, marks the duration label as finished and turns the floating
        // player off.
        setValue("current_audio_play_duration", "已播完");
        setValue("prop_float_player_enable", false);
    }

    @Override
    protected String getPageName() {
        return "topic_detail";
    }

    @Override
    protected void prepareShuoshuoFeatureRelyList(DiscoverItem item) {

    }

    public void setHashTagInfo(ShuoshuoInfo.HashTagInfo hashTagInfo) {
        this.mHashTagInfo = hashTagInfo;
        // Casts mModel, so initPageModel must have run first; a null argument clears the stored
        // tag but leaves the model's id unchanged.
        if (mHashTagInfo != null) {
            ((HashTagModel) mModel).setHashTagId(mHashTagInfo.id);
        }
    }

    @Override
    protected String getPlayScene() {
        return "hashtag";
    }
}
