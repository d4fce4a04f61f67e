/*
 * Hosts two bottom tabs, response and discover, in one container managed by `FragmentController`,
 * and each tab is addressed by a tag string. Tab changes come from button clicks, EventBus
 * `SwitchTabEvent`s, `onNewIntent` extras, deep-link path segments and saved state. All of them
 * funnel into the controller. Its show callback updates button selection and `currentTabView`,
 * which `switchTab` and the tip watcher read to tell whether the response tab is on screen. The
 * EventBus and `TipManager` registrations made in `onCreate` are removed in `onDestroy`.
 */
package com.weltezo.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.au.vm.utils.FromUI;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.discover.DiscoverFragment;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.share.ShareFragment;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.response.ResponseFragment;
import com.weltezo.android.tip.TipItem;
import com.weltezo.android.tip.TipManager;
import com.weltezo.android.update.UpdateManager;
import com.weltezo.android.util.FP;
import com.weltezo.android.util.IntentNavigator;
import com.melbelio.easylib.base.view.FragmentController;
import com.ut.mini.UTAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends WeltezoBaseActivity<MainViewModel> implements View.OnClickListener {
    private FragmentController fragmentController;
    private Map<String, TabEntry> tabs = new HashMap<>();
    private ImageButton btnMsg;
    private ImageButton btnWorld;
    private ImageButton btnAdd;
    private ImageView msgBadge;
    private View bottomMenuContainer;
    private View currentTabView;

    /**
     * Delivered on the main thread; a null event is dropped here, and a null or empty target is
     * dropped by `switchTab`.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSwitchTab(SwitchTabEvent event) {
        if (event == null) {
            return;
        }
        final String target = event.target;
        switchTab(target);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets `onCreate` restore the visible tab after the activity is recreated.
        outState.putString("save_state_key_current_tag", fragmentController.getCurrentTag());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        String tag = intent.getStringExtra("target_tag");
        if (TextUtils.isEmpty(tag)) return;
        // Only the two tab tags are honoured; any other value is ignored.
        if ("fragment_tag_response".equals(tag) || "fragment_tag_discover".equals(tag)) {
            switchTab(tag);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        UTAnalytics.getInstance().getDefaultTracker().skipPage(this);
        btnMsg = (ImageButton) findViewById(R.id.btn_msg);
        btnWorld = (ImageButton) findViewById(R.id.btn_world);
        btnAdd = (ImageButton) findViewById(R.id.btn_add);
        msgBadge = (ImageView) findViewById(R.id.iv_msg_badge);

        // The buttons must already be found because each `TabEntry` captures them.
        // `fragmentController` is created here, so every `showFragmentByTag` call must come after
        // this.
        initTabs();
        boolean fromUserCentre = false;
        if (savedInstanceState != null) {
            String currentVisibleTag = savedInstanceState.getString("save_state_key_current_tag", "");
            if (!TextUtils.isEmpty(currentVisibleTag)) {
                fragmentController.showFragmentByTag(currentVisibleTag);
                fromUserCentre = true;
            }
        }
        Intent intent = getIntent();
        boolean fromChatNotif = intent.getBooleanExtra(
                "extra_from_chat_notif", false);
        // Priority: a chat notification forces the response tab, then a restored tag, then
        // discover as the default.
        if (fromChatNotif) {
            fragmentController.showFragmentByTag("fragment_tag_response");
        } else if (!fromUserCentre) {
            fragmentController.showFragmentByTag("fragment_tag_discover");
        }
        registerPropertyWatcher();

        btnMsg.setOnClickListener(this);
        btnWorld.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        bottomMenuContainer = findViewById(R.id.bottom_menu_container);

        // The event payload is cast to String in `showShareDialog`, so this event must carry a
        // String.
        vm().bindVmEventHandler(MainViewModel.VM_EVENT_SHOW_SHARE_DIALOG, e -> showShareDialog(e));
        UpdateManager.getInstance().checkUpdate(this, 3000L);
    }

    private void showShareDialog(Object e) {
        ShareInfo info = new ShareInfo(1, (String) e);
        ShareFragment.newInstance(info).show(getSupportFragmentManager(), "ShareFragment");
    }


    /**
     * Kept in a field so the same instance can be unbound in `onDestroy`.
     */
    private FromUI.SimplePropertyWatcher<TipItem> propertyWatcher = new FromUI.SimplePropertyWatcher<TipItem>() {
        @Override
        public void onChanged(TipItem tipItem) {
            onTipChanged(tipItem);
        }

        public void onTipChanged(TipItem tipItem) {
            if (tipItem == null || TextUtils.isEmpty(tipItem.name)) {
                return;
            }
            String name = tipItem.name;
            switch (name) {
                case "tip_response":
                    boolean visible = tipItem.enabled > 0;
                    // Hiding the badge always goes through. Showing it is skipped while the
                    // response tab is current, so a tip arriving while the user is already on that
                    // tab does not show the badge.
                    if (!visible || currentTabView != btnMsg) {
                        setTipVisible(msgBadge, visible);
                    }
                    break;
            }
        }
    };

    private void registerPropertyWatcher() {
        TipManager.getInstance().bindWatcher(propertyWatcher);
    }

    private void setTipVisible(ImageView view, boolean show) {
        Logger2.log("showMenuTip:%s", String.valueOf(show));
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps each tag to its fragment class and button. The provider builds fragments with their
     * no-argument constructor. It must only receive tags registered here. If reflective
     * construction fails, the error is printed and null is returned.
     */
    private void initTabs() {
        tabs.clear();
        tabs.put("fragment_tag_response", new TabEntry(ResponseFragment.class, btnMsg));
        tabs.put("fragment_tag_discover", new TabEntry(DiscoverFragment.class, btnWorld));
        fragmentController = new FragmentController(R.id.fragment_container, getSupportFragmentManager(),
                new FragmentController.IFragmentProvider() {
                    @Override
                    public Fragment getItem(final String tag) {
                        try {
                            return tabs.get(tag).fragmentClass.newInstance();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
        // Button selection follows whatever fragment the controller shows, not which button was
        // tapped.
        fragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
            @Override
            public void onFragmentShow(Fragment shown) {
                updateTabSelection(shown);
            }

            @Override
            public void onFragmentHide(Fragment shown) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // An unrecognised view id leaves the tag null, which `switchTab` ignores; the add button
        // opens another screen and never switches tabs.
        String tag = null;
        switch (v.getId()) {
            case R.id.btn_world:
                tag = "fragment_tag_discover";
                break;
            case R.id.btn_msg:
                tag = "fragment_tag_response";
                break;
            case R.id.btn_add:
                IntentNavigator.openShuoshuo(this);
                return;
        }
        switchTab(tag);

    }

    private void switchTab(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        switch (tag) {
            case "fragment_tag_response":
                // Re-selecting the response tab while it is current does nothing. Otherwise the
                // tab is shown first so that `findFragment` can return it, and then it is told to
                // show the tip-source page.
                if (currentTabView != btnMsg) {
                    fragmentController.showFragmentByTag("fragment_tag_response");
                    ResponseFragment fragment = (ResponseFragment) fragmentController.findFragment("fragment_tag_response");
                    fragment.showPageFromTipSource();
                }
                break;
            default:
                // Any other non-empty tag goes straight to the controller.
                fragmentController.showFragmentByTag(tag);
                break;
        }
    }

    private void updateTabSelection(Fragment shown) {
        for (String tag : tabs.keySet()) {
            TabEntry entry = tabs.get(tag);
            // Matches the exact class, so a subclass would not select a button. If no entry
            // matches, `currentTabView` keeps its previous value.
            if (shown.getClass() == entry.fragmentClass) {
                entry.button.setSelected(true);
                currentTabView = entry.button;
            } else {
                entry.button.setSelected(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment f = fragmentController.getCurrentFragment();
        if (f instanceof WeltezoBaseFragment) {
            WeltezoBaseFragment qf = (WeltezoBaseFragment) f;
            // The current fragment gets first chance at the back press; if it does not consume it,
            // the task moves to the background instead of finishing this activity.
            if (qf.onBackPressed()) return;
        }
        moveTaskToBack(true);
    }

    /**
     * Pairs a tab's fragment class with the bottom button that shows its selection.
     */
    private static class TabEntry {
        Class<? extends WeltezoBaseFragment> fragmentClass;
        ImageButton button;

        public TabEntry(Class<? extends WeltezoBaseFragment> fragmentClass, ImageButton button) {
            this.fragmentClass = fragmentClass;
            this.button = button;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unbinds the same watcher instance that `registerPropertyWatcher` bound.
        TipManager.getInstance().unbindWatcher(propertyWatcher);
        Logger2.log("GsonResponseBodyConverter onDestroy");
    }

    @Override
    public void parseIntent(Intent intent) {
        super.parseIntent(intent);
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        List<String> pathList = data.getPathSegments();
        if (FP.isEmpty(pathList)) {
            return;
        }
        Logger2.log("pathList = %s", pathList);
        // Only the first path segment picks the tab; for example, a URI whose path is
        // "/discover/x" maps to the discover tag, and unknown segments return early.
        String first = pathList.get(0);
        String matchTab = tagForPath(first);
        if (TextUtils.isEmpty(matchTab)) return;
        Fragment fragment = fragmentController.findFragment(matchTab);
        fragmentController.showFragment(fragment);
        Logger2.log("fragment = %s", fragment);
        if (fragment instanceof WeltezoBaseFragment) {
            WeltezoBaseFragment baseFragment = (WeltezoBaseFragment) fragment;
            // After the tab is shown, the intent is forwarded so the fragment can act on the rest
            // of the URI.
            baseFragment.onHandleNewIntent(intent);
        }

    }

    private String tagForPath(String first) {
        String destTab = null;
        if ("discover".equals(first)) {
            destTab = "fragment_tag_discover";
        } else if ("response".equals(first)) {
            destTab = "fragment_tag_response";
        }
        return destTab;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean needsStatusBarPadding() {
        return false;
    }
}
