package com.weltezo.android.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowDialog;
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
 * -Dsteps=... (comma separated: click:ID, longclick:ID, type:ID=TEXT, back, wait:MS, open:CLASS,
 * dialog:CLASS[?KEY=VALUE&...]; a TEXT "@sms:PHONE" types the SMS code the server sent last to the phone;
 * ID may name a framework id as android:ID; a click goes, as a tap would, to the view or the first of its
 * parents that takes clicks), and after each step prints the texts on screen (with the dialogs shown over it,
 * and a new toast) and writes screenshots to target/screens/. dialog: shows a DialogFragment over the current
 * activity, with string arguments, or a Parcelable written as CLASS(V1|V2|...): the values go in order into a
 * Parcel (whole numbers as int, else as text) read by the class's CREATOR. It does the host's part that
 * Android would do: it starts the activities and services that the app asks for, and finishes them, and it
 * performs the downloads enqueued with the DownloadManager (HostDownloads). An intent that nothing in the
 * app handles is printed as "not handled by the host".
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
    private Toast lastToast;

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
                // as a tap: the view, or the first of its parents that takes clicks
                View target = find(arg);
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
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
                current().onBackPressed();
                break;
            case "wait":
                settle(Long.parseLong(arg));
                return;
            case "open":
                launch(new Intent().setClassName(app, arg));
                break;
            case "dialog":
                showDialog(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle(500);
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

    /** The dialogs showing over the current activity, the latest first. */
    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                shown.add(0, dialog);
            }
        }
        return shown;
    }

    private View find(String idName) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = null;
        for (Dialog dialog : shownDialogs()) {
            if (view == null && id != 0) {
                view = findShown(dialog.getWindow().getDecorView(), id);
            }
        }
        view = view != null || id == 0 ? view : findShown(activity.getWindow().getDecorView(), id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static View findShown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    /**
     * What Android would do for the app: start requested activities and services, perform enqueued
     * downloads, drop finished activities.
     */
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
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                launch(next);
            } else {
                System.out.println("== not handled by the host: " + next + (next.getData() != null ? " data " + next.getData() : ""));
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
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        screenshot(root, new File(dir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName())), label);
        for (Dialog dialog : shownDialogs()) {
            View decor = dialog.getWindow().getDecorView();
            System.out.println("== dialog over it: " + dialog.getClass().getName());
            printTexts(decor, activity);
            screenshot(decor, new File(dir, String.format("%02d-%s-dialog.png", shot++, activity.getClass().getSimpleName())), label);
        }
    }

    private static void screenshot(View root, File png, String label) throws Exception {
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
