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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the app under Robolectric: the runner boots MainApplication from the manifest, then this
 * launches the launcher activity (or the activity named by -Dopen=...), performs the steps given in
 * -Dsteps=... (comma separated: click:ID (ID@N: the Nth shown), longclick:ID, type:ID=TEXT, back, wait:MS, open:CLASS, view:URI,
 * clicktext:TEXT, smscode:ID=PHONE), and after
 * each step prints the texts on screen and writes a screenshot to target/screens/. It does the host's part
 * that Android would do: it starts the activities and services that the app asks for, and finishes them.
 * It uses the server stand-in that answers on 127.0.0.1:18080, or starts one there (ServerHost).
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.SharedServerApplication.class)
public class AppHost {

    /** The app with the server stand-in on port 18080: a running one is shared, else one is started there. */
    public static class SharedServerApplication extends HostApplication {
        @Override
        protected int serverPort() {
            return 18080;
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shot;
    private int toasts;

    @Test
    public void run() throws Exception {
        File logFile = new File("target/app.log");
        ShadowLog.stream = new PrintStream(new FileOutputStream(logFile, true), true);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== started " + app.getClass().getName() + " (app log: " + logFile.getPath() + ")");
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
                find(arg).performClick();
                break;
            case "longclick":
                find(arg).performLongClick();
                break;
            case "type":
                ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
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
                launch(new Intent().setClassName(app, arg));
                break;
            case "view":
                launch(resolveActivity(app, new Intent(Intent.ACTION_VIEW, Uri.parse(arg))));
                break;
            case "clicktext":
                clickText(current(), arg);
                break;
            case "smscode":
                String phone = arg.substring(arg.indexOf('=') + 1);
                ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(ServerHost.smsCode(phone));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle(500);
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
                if (child.hasOnClickListeners()) {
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
        View view = found.size() < nth ? null : found.get(nth - 1);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static void findAllShown(View root, int id, List<View> found) {
        if (root.getId() == id && root.isShown()) {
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
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.push(controller);
        System.out.println("== opened " + cls.getName());
    }

    /** Runs the main looper while real time passes, so background work and timers both go on. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            hostPart();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android would do for the app: start requested activities and services, drop finished activities. */
    private void hostPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        while ((next = shadowApp.getNextStartedService()) != null) {
            ((HostApplication) app).startHostedService(next);
        }
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                launch(next);
            } else {
                System.out.println("== not handled by the host: " + next);
            }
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
    }

    private static void printTexts(View view, Activity activity) {
        if (!view.isShown()) {
            return;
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
