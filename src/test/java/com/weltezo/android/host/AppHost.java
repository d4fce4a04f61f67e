package com.weltezo.android.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import com.uc.crashsdk.export.CrashApi;
import com.ut.mini.UTAnalytics;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the app under Robolectric: the runner boots MainApplication from the manifest, then this
 * launches the launcher activity (or the activity named by -Dopen=...), performs the steps given in
 * -Dsteps=... (comma separated: click:ID (ID@N: the Nth shown), clicktext:TEXT, longclick:ID, type:ID=TEXT, back,
 * wait:MS, view:URI (resolved through the manifest), dialog:CLASS[?KEY=VALUE&...] (a DialogFragment shown over
 * the activity, with string arguments, or a Parcelable written as CLASS(V1|V2|...): the values go in order into a
 * Parcel, whole numbers as int, else as text, read by the class's CREATOR), open:CLASS, where CLASS may
 * carry extras as CLASS?key=value&key=value, a value 12L a long, 12 an int, true/false a boolean, else a string;
 * service:CLASS=ACTION; pull:ID=up|down swipes over the view until a list in it is at its end, then pulls past it;
 * login:PHONE signs in as the person with that phone (HostUser); a TEXT
 * "@sms:PHONE" types the SMS code the server sent last to the phone), and after each step prints the texts
 * on screen and writes a screenshot to target/screens/. It does the host's part
 * that Android would do: it starts the activities and services that the app asks for (clearing the task when
 * asked), and finishes them; a click on a link text follows the link; a WebView's page is fetched and its
 * client told of the load (Robolectric's WebView loads nothing).
 * The user grants the permissions the manifest asks for; the microphone hears -Dmic=path/to.wav (HostMic); with
 * -Duser=PHONE that phone is logged in (registered first if new) before the first screen opens (HostUser).
 * It uses the server stand-in that answers on 127.0.0.1:18080, or starts one there (ServerHost).
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.SharedServerApplication.class)
public class AppHost {

    /**
     * The app with the server stand-in on port 18080 (or -Dserver.port=N): a running one is shared, else one is
     * started there; -Dserver.port=0 starts one of its own on a free port.
     */
    public static class SharedServerApplication extends HostApplication {
        @Override
        protected int serverPort() {
            return Integer.getInteger("server.port", 18080);
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shot;
    private final Map<WebView, String> webLoaded = new WeakHashMap<>();
    private final Map<WebView, String> webText = new WeakHashMap<>();
    private int analyticsShown;
    private int toasts;
    private int crashLogsShown;

    @Test
    public void run() throws Exception {
        // the screenshots of an earlier start go
        File[] earlier = new File("target/screens").listFiles();
        for (File png : earlier == null ? new File[0] : earlier) {
            png.delete();
        }
        File logFile = new File("target/app.log");
        ShadowLog.stream = new PrintStream(new FileOutputStream(logFile, true), true);
        Application app = RuntimeEnvironment.getApplication();
        // A phone-sized screen (-Dscreen=Robolectric qualifiers), so that the bottom bars of the screens are on it.
        RuntimeEnvironment.setQualifiers(System.getProperty("screen", "w360dp-h720dp-xhdpi"));
        System.out.println("== started " + app.getClass().getName() + " (app log: " + logFile.getPath() + ")");
        // A frame is drawn when the clock reaches it, as on a device, and the clock goes with real time (settle):
        // Robolectric's Choreographer otherwise moves the clock on by a frame at each frame asked for, so an
        // endless animation (a playing row's, the recorder's) runs the clock, and the players and timers that go
        // by it, far ahead of real time.
        ShadowChoreographer.setPaused(true);
        HostMic.grantManifestPermissions(app);
        HostMic.feed(HostMic.configured());
        String user = System.getProperty("user", "");
        if (!user.isEmpty()) {
            System.out.println("== logged in as user " + HostUser.login(user).userId + " (" + user + ")");
        }
        // -Dbefore=CLASS: a Runnable of the test classes run once the app has booted, before the first screen
        // (e.g. one that registers a user and publishes posts through the app's API, to start with a session).
        String before = System.getProperty("before", "");
        if (!before.isEmpty()) {
            ((Runnable) Class.forName(before).getDeclaredConstructor().newInstance()).run();
            System.out.println("== ran " + before);
        }
        String open = System.getProperty("open", "");
        if (open.isEmpty()) {
            launch(launcherIntent(app));
        } else {
            launch(new Intent().setClassName(app, open));
        }
        settle(1500);
        show("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            step = step.trim();
            if (!step.isEmpty()) {
                perform(app, step);
                show(step);
            }
        }
    }

    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        return main.setClassName(app, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void perform(Application app, String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        System.out.println("== step " + step);
        switch (verb) {
            case "click":
                click(clickable(find(arg)));
                break;
            case "longclick":
                find(arg).performLongClick();
                break;
            case "type": {
                // a value "@sms:PHONE" stands for the SMS code the server sent last to the phone
                String value = arg.substring(arg.indexOf('=') + 1);
                if (value.startsWith("@sms:")) {
                    value = ServerHost.smsCode(value.substring(5));
                }
                ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(value);
                break;
            }
            case "back":
                View top = windowRoots(current()).get(0);
                if (top == current().getWindow().getDecorView()) {
                    current().onBackPressed();
                } else {
                    // a dialog or popup over the activity takes the key, as the focused window would
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "wait":
                settle(Long.parseLong(arg));
                return;
            case "open":
                launch(openIntent(app, arg));
                break;
            case "view":
                launch(resolveActivity(app, new Intent(Intent.ACTION_VIEW, Uri.parse(arg))));
                break;
            case "dialog":
                showDialog(arg);
                break;
            case "clicktext":
                clickText(current(), arg);
                break;
            case "login":
                System.out.println("== signed in as user " + HostUser.login(arg).userId + " (" + arg + ")");
                break;
            case "pull":
                pull(find(arg.substring(0, arg.indexOf('='))), arg.endsWith("=up"));
                break;
            case "service":
                // what a push does: the system starts one of the app's services with an action
                app.startService(new Intent(arg.substring(arg.indexOf('=') + 1))
                        .setClassName(app, arg.substring(0, arg.indexOf('='))));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle(500);
    }

    /** A tap: on a text that is one link (a ClickableSpan under a LinkMovementMethod) it follows the link. */
    private static void click(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(view);
                return;
            }
        }
        view.performClick();
    }

    /**
     * A finger's swipes up (or down) over the view, as a user pulls a list: while a list in it can still
     * scroll that way a swipe scrolls it, then a last swipe pulls past its end.
     */
    private void pull(View view, boolean up) {
        for (int i = 0; i < 50 && canScroll(view, up ? 1 : -1); i++) {
            swipe(view, up);
        }
        swipe(view, up);
    }

    private static boolean canScroll(View view, int direction) {
        if (view.isShown() && view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (canScroll(((ViewGroup) view).getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A touch down, ten moves 16 ms apart over 60% of the view's height, and the finger lifted, to its window. */
    private static void swipe(View view, boolean up) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float from = at[1] + view.getHeight() * (up ? 0.8f : 0.2f);
        float step = view.getHeight() * (up ? -0.06f : 0.06f);
        long down = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + i * step, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, from + 10 * step, 0));
        // a fling that the swipe started runs out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** CLASS or CLASS?key=value&key=value: 12L is a long, 12 an int, true/false a boolean, anything else a string. */
    private static Intent openIntent(Application app, String arg) {
        int q = arg.indexOf('?');
        Intent intent = new Intent().setClassName(app, q < 0 ? arg : arg.substring(0, q));
        if (q >= 0) {
            for (String pair : arg.substring(q + 1).split("&")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.matches("-?\\d+L")) {
                    intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    /** A tap lands on the nearest view that takes clicks, as on a device. */
    private static View clickable(View view) {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v.isClickable() ? v : view;
    }

    private void showDialog(String arg) throws Exception {
        String cls = arg.contains("?") ? arg.substring(0, arg.indexOf('?')) : arg;
        DialogFragment dialog = (DialogFragment) Class.forName(cls).getDeclaredConstructor().newInstance();
        if (arg.contains("?")) {
            Bundle args = new Bundle();
            for (String pair : arg.substring(arg.indexOf('?') + 1).split("&")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.matches("[\\w.$]+\\(.*\\)")) {
                    args.putParcelable(key, parcelable(value));
                } else {
                    args.putString(key, value);
                }
            }
            dialog.setArguments(args);
        }
        dialog.show(((FragmentActivity) current()).getSupportFragmentManager(), cls);
    }

    private static Parcelable parcelable(String spec) throws Exception {
        Class<?> cls = Class.forName(spec.substring(0, spec.indexOf('(')));
        Parcel parcel = Parcel.obtain();
        for (String v : spec.substring(spec.indexOf('(') + 1, spec.length() - 1).split("\\|", -1)) {
            if (v.matches("-?\\d{1,9}")) {
                parcel.writeInt(Integer.parseInt(v));
            } else {
                parcel.writeString(v);
            }
        }
        parcel.setDataPosition(0);
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) cls.getField("CREATOR").get(null);
        Parcelable p = (Parcelable) creator.createFromParcel(parcel);
        parcel.recycle();
        return p;
    }

    /** An implicit intent resolved through the manifest, as Android would resolve it. */
    private static Intent resolveActivity(Application app, Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalArgumentException("no activity of the manifest handles " + intent);
        }
        return intent.setClassName(app, info.activityInfo.name);
    }

    /**
     * The root views of the activity's windows on screen, topmost first: its own, and the dialogs and popups
     * shown over it.
     */
    public static List<View> windowRoots(Activity activity) {
        List<View> roots = new ArrayList<>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object view : (List<?>) views.get(global)) {
                View root = (View) view;
                if (root.isShown() && (root == activity.getWindow().getDecorView() || activityOf(root.getContext()) == activity)) {
                    roots.add(0, root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Taps the shown text: a row of a list goes to the list's item click, any other to its clickable view. */
    public static void clickText(Activity activity, String text) {
        for (View root : windowRoots(activity)) {
            View view = findText(root, text);
            if (view == null) {
                continue;
            }
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                View parent = (View) child.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    return;
                }
                // a tap goes to the innermost clickable view, also one that handles it itself (a TabLayout's tab)
                if (child.hasOnClickListeners() || child.isClickable()) {
                    child.performClick();
                    return;
                }
            }
            view.performClick();
            return;
        }
        throw new IllegalArgumentException("no text \"" + text + "\" on screen");
    }

    private static View findText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with that id (ID@N: the Nth one) in the topmost window that has one. */
    private View find(String idName) {
        Activity activity = current();
        int nth = 1;
        if (idName.contains("@")) {
            nth = Integer.parseInt(idName.substring(idName.indexOf('@') + 1));
            idName = idName.substring(0, idName.indexOf('@'));
        }
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : windowRoots(activity)) {
            if (id != 0) {
                findAllShown(root, id, found);
            }
        }
        if (found.size() < nth) {
            throw new IllegalArgumentException("no view with id " + idName + " on " + activity.getClass().getSimpleName());
        }
        return found.get(nth - 1);
    }

    private static void findAllShown(View root, int id, List<View> found) {
        // Shown and on screen: a page of a pager that is scrolled away is not the one the user taps.
        if (root.getId() == id && root.isShown() && root.getGlobalVisibleRect(new android.graphics.Rect())) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                findAllShown(group.getChildAt(i), id, found);
            }
        }
    }

    private Activity current() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity is open");
        }
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> done = stack.pop();
                if (!done.get().isDestroyed()) {
                    done.pause().stop().destroy();
                }
                System.out.println("== finished " + done.get().getClass().getName() + " (task cleared)");
            }
        } else if (singleTask(intent) && reuse(cls, intent)) {
            return;
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.push(controller);
        System.out.println("== opened " + cls.getName());
    }

    private static boolean singleTask(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A singleTask activity already in the stack is brought back as Android does: the activities above it are
     * finished and it gets the intent through onNewIntent.
     */
    private boolean reuse(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> found = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls && !c.get().isFinishing() && !c.get().isDestroyed()) {
                found = c;
            }
        }
        if (found == null) {
            return false;
        }
        boolean wasTop = stack.peek() == found;
        while (stack.peek() != found) {
            ActivityController<? extends Activity> done = stack.pop();
            if (!done.get().isDestroyed()) {
                done.pause().stop().destroy();
            }
            System.out.println("== finished " + done.get().getClass().getName());
        }
        if (wasTop) {
            found.pause();
        } else {
            found.restart();
        }
        found.newIntent(intent).resume();
        System.out.println("== brought back " + cls.getName());
        return true;
    }

    /** Runs the main looper while real time passes, so background work and timers both go on. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        do {
            // The clock goes on by the real time that passed, however long a turn of the host took.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            Thread.sleep(50);
            hostPart();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        // A screen that opened at the end of that time gets its first frame before it is looked at.
        for (int frame = 0; frame < 300 && !stack.isEmpty() && !current().getWindow().getDecorView().isLaidOut(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }

    /** What Android would do for the app: start requested activities and services, drop finished activities. */
    private void hostPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        if (HostDownloads.perform(app) > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next;
        while ((next = shadowApp.getNextStartedService()) != null) {
            ((HostApplication) app).startHostedService(next);
        }
        // Robolectric hands back the last start first; they are launched in the order the app started them
        // (a back stack from startActivities has its top last).
        java.util.ArrayDeque<Intent> started = new java.util.ArrayDeque<>();
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            started.push(next);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null) {
                launch(intent);
            } else {
                System.out.println("== not handled by the host: " + intent + (intent.getData() != null ? " data " + intent.getData() : ""));
            }
        }
        if (!stack.isEmpty()) {
            loadWebViews(current().getWindow().getDecorView());
        }
        while (!stack.isEmpty() && (stack.peek().get().isFinishing() || stack.peek().get().isDestroyed())) {
            ActivityController<? extends Activity> done = stack.pop();
            System.out.println("== finished " + done.get().getClass().getName());
            if (!done.get().isDestroyed()) {
                done.pause().stop().destroy();
            }
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        // An activity that finished under the top one (after starting it) is destroyed too.
        for (java.util.Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> below = it.next();
            if (below != stack.peek() && below.get().isFinishing()) {
                it.remove();
                System.out.println("== finished " + below.get().getClass().getName());
                if (!below.get().isDestroyed()) {
                    below.destroy();
                }
            }
        }
    }

    /**
     * What a WebView would do with the address it was told to load (Robolectric's WebView loads nothing): fetch
     * it, and tell the page's WebViewClient that it started and finished, or that it failed and then finished.
     * The page's text is kept for the screen print.
     */
    private void loadWebViews(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(webLoaded.get(web))) {
                webLoaded.put(web, url);
                WebViewClient client = shadowOf(web).getWebViewClient();
                client.onPageStarted(web, url, null);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    try (InputStream in = connection.getInputStream()) {
                        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        webText.put(web, html.replaceAll("(?s)<head>.*</head>", " ").replaceAll("<[^>]*>", " ")
                                .replaceAll("\\s+", " ").trim());
                    }
                } catch (IOException e) {
                    webText.remove(web);
                    System.out.println("== web page " + url + " failed: " + e);
                    client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
                }
                client.onPageFinished(web, url);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                loadWebViews(group.getChildAt(i));
            }
        }
    }

    private void show(String label) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== no activity on screen");
            return;
        }
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + activity.getClass().getName());
        printTexts(root, activity);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        List<View> windows = windowRoots(activity);
        windows.remove(root);
        for (View window : windows) {
            System.out.println("== window over it");
            printTexts(window, activity);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            canvas.save();
            canvas.translate((w - window.getWidth()) / 2f, (h - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getPath() + " after " + label);
        // what the analytics stand-in kept since the last screen
        List<Map<String, String>> kept = UTAnalytics.getInstance().getDefaultTracker().getSentEvents();
        for (Map<String, String> record : kept.subList(Math.min(analyticsShown, kept.size()), kept.size())) {
            System.out.println("== analytics " + record);
        }
        analyticsShown = kept.size();
        // and the logs the crash stand-in wrote (reported exceptions, custom logs)
        List<File> logs = CrashApi.getInstance() == null ? java.util.Collections.emptyList()
                : CrashApi.getInstance().getGeneratedLogs();
        for (File log : logs.subList(Math.min(crashLogsShown, logs.size()), logs.size())) {
            System.out.println("== crash log " + log.getPath());
        }
        crashLogsShown = logs.size();
    }

    private void printTexts(View view, Activity activity) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView && webText.containsKey(view)) {
            System.out.println("   (web page) \"" + webText.get(view) + "\"");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            String id = view.getId() == View.NO_ID ? "" : "#" + activity.getResources().getResourceEntryName(view.getId()) + " ";
            if (text != null && text.length() > 0) {
                System.out.println("   " + id + "\"" + text + "\"");
            } else if (hint != null && hint.length() > 0) {
                System.out.println("   " + id + "(hint) \"" + hint + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), activity);
            }
        }
    }
}
