/*
 * Process entry point: a native library is loaded when the class loads, then onCreate sets up
 * app-wide singletons in a set order, starting with the static context holders, crash reporting,
 * assertions, threading, playback, security and push. Work tied to UI, messaging and login is
 * placed in a block handed to IPCUtil.runInMainProcess. That block registers lifecycle callbacks,
 * ImageView value binding, binding error handling, foreground tracking, startup tasks and the
 * default refresh header and footer. Analytics setup runs last and sits outside that block.
 */
package com.weltezo.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.BindingConfig;
import cn.uc.android.lib.valuebinding.binding.ViewBindingContext;
import cn.uc.android.library.easyipc.util.IPCUtil;

import com.au.callevex.PlayManager;
import com.au.beldelix.app.Assert;
import com.au.beldelix.thread.ThreadUtil;
import com.bumptech.glide.Glide;
import com.facebook.stetho.Stetho;
import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.AnalyticsManager;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.manager.StartupTaskManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.service.AccsPushManager;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.widget.WeltezoRefreshHeader;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.melbelio.easylib.manager.ActivityManager;

public class MainApplication extends Application {

    static {
        // Runs once when the class is first initialised, before onCreate.
        System.loadLibrary("qer");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: later code, including the binding handlers and anything calling
        // getContext or post, reads the fields this sets.
        AppContext.init(this);

        //越早初始化，相关的异常才能捕获到
        CrashReporter.getInstance();

        // AppContext.isRelease always returns true, so this always disables assertions.
        Assert.setEnabled(!AppContext.isRelease());

        //todo au, thread-pool, context
        ThreadUtil.init();
        com.au.beldelix.app.AppContext.setContext(this);
        PlayManager.getInstance().init(this, false);

        SecurityManager.getInstance();
        AccsPushManager.getInstance().init(this);

        // Everything in this lambda runs only if IPCUtil.runInMainProcess invokes it; the push
        // setup above and the analytics setup below are not gated by that call.
        IPCUtil.runInMainProcess(this, () -> {
            Stetho.initializeWithDefaults(this);

            Application application = this;

            PlayManager.getInstance().init(this, false);

            registerActivityLifecycleCallbacks(ParallaxBackHelper.getInstance());

            Messenger.getInstance().init(this);

            //自动登录
            if (UserManager.getInstance().getUserId() > 0 && !TextUtils.isEmpty(UserManager.getInstance().getSessionId())) {
                // The user is passed to the messenger only with a positive user id and a non-empty
                // session id, so a stored user with id 0 or a blank session is skipped.
                Messenger.getInstance().login(UserManager.getInstance().getUser());
            }

            // Sets how bound values reach every ImageView: a String is loaded through Glide with
            // the default avatar as placeholder, a Bitmap or Drawable is set directly, and any
            // other value, including null, leaves the view unchanged.
            ViewBindingContext.getInstance().registerConsumerCreator(ImageView.class,
                    (ViewBindingContext.ValueConsumerCreator<ImageView, Object>) view -> {
                        return (imageView, o) -> {
                            if (o instanceof String) {
                                Glide.with(imageView)
                                        .load(o)
                                        .apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.ic_avatar_default))
                                        .into(imageView);
                            } else if (o instanceof Bitmap){
                                imageView.setImageBitmap((Bitmap) o);
                            } else if (o instanceof Drawable){
                                imageView.setImageDrawable((Drawable) o);
                            }
                        };
            });

            // Turns each background-thread warning from the binding library into a short toast
            // carrying the library's message.
            BindingConfig.setBackgroundThreadWarning(msg ->
                            Toast.makeText(application.getApplicationContext(), "WARNING: calling from background thread: " + msg,
                                    Toast.LENGTH_SHORT).show());

            // Since isRelease always returns true, the else branch is the one taken, so binding
            // exceptions are reported instead of rethrown.
            BindingConfig.setExceptionHandler(e -> {
                if (!AppContext.isRelease()) {
                    throw new RuntimeException(e);
                } else {
                    CrashReporter.getInstance().reportException(e);
                }
            });

            Logger2.log("device utdid: %s", com.ut.device.UTDevice.getUtdid(application));

            // The activity tracker is registered on the application before the listener is added;
            // the listener then keeps the messenger's foreground flag in step with app visibility.
            ActivityManager.getInstance().register(application);
            ActivityManager.getInstance().addForegroundListener(new ActivityManager.ForegroundListener() {
                @Override
                public void onForeground(Activity activity) {
                    Messenger.getInstance().setAppInForeground(true);
                }

                @Override
                public void onBackground(Activity activity) {
                    Messenger.getInstance().setAppInForeground(false);
                }
            });

            StartupTaskManager.getInstance().start();
            // The refresh defaults are set inside the gated block, so they apply only where that
            // block runs.
            initDefaultSmartRefreshLayout();
        });

        // Outside the gated block, so analytics init does not depend on what runInMainProcess
        // decides.
        AnalyticsManager.getInstance().init(this);
    }

    /**
     * Sets static defaults for SmartRefreshLayout: each layout that has no header or footer of its
     * own gets a WeltezoRefreshHeader and a classic footer with drawable size 20.
     */
    private void initDefaultSmartRefreshLayout() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @NonNull
            @Override
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                return new WeltezoRefreshHeader(context);
            }
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                return new ClassicsFooter(context).setDrawableSize(20);
            }
        });
    }
}
