/*
 * Drives the sign-in and sign-up pages the way a user would: text is put straight into fields,
 * buttons are clicked, and the main looper runs until the server's reply shows up on screen.
 * Robolectric only records the activities a page starts, so each flow step finds its intent with
 * nextStarted and builds that page with open; one test can therefore walk login, birthday/sex,
 * mask and main in turn. Phone numbers come fresh from Accounts.newPhone, and the SMS code is read
 * back from ServerHost rather than from a message. The shared UserManager session is cleared after
 * each test.
 */
package com.weltezo.android.module.user;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.view.BirthdaySexActivity;
import com.weltezo.android.module.user.view.LoginActivity;
import com.weltezo.android.module.user.view.RegisterActivity;
import com.weltezo.android.module.user.view.UserMaskActivity;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.polo.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Leaves no session to the tests that run after (UserManager is shared by the whole run). */
    @After
    public void logOut() {
        UserManager.getInstance().logout();
    }

    /**
     * Robolectric's shadow of the test application; nextStarted drains its queue of
     * started-activity intents, and that queue lasts for the whole test.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** J2.1: code request with its countdown, a wrong code's message, then login to the main screen. */
    @Test
    public void logsInAKnownPhoneWithTheSmsCode() {
        String phone = Accounts.newPhone();
        // The account exists before the page opens, so the code later leads to login rather than
        // to the registration pages.
        User registered = Accounts.register(phone, 1, 2);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        login.findViewById(R.id.tv_send_code).performClick();
        // Both conditions are needed: a stored code shows that the request reached the server, and
        // the message shows that the page handled the reply.
        Accounts.waitUntil(() -> ServerHost.smsCode(phone) != null && text(login, R.id.tv_error_msg).equals("验证码已发送"));
        assertEquals("60", text(login, R.id.tv_resend));
        // waitUntil advances the looper clock 20 ms per step, so the label going from 60 to 58
        // shows that the countdown is ticking.
        Accounts.waitUntil(() -> text(login, R.id.tv_resend).equals("58"));
        String code = ServerHost.smsCode(phone);
        // A click on the resend label while it is still counting down must not request a new code,
        // so the code stored for the phone stays the one read above.
        login.findViewById(R.id.tv_resend).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(code, ServerHost.smsCode(phone));

        // Picks a code that surely differs from the real one: any real code other than 000000 is
        // answered with 000000, and 000000 itself is answered with 111111.
        type(login, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_next_step).performClick();
        Accounts.waitUntil(() -> text(login, R.id.tv_error_msg).equals("验证码错误"));

        type(login, R.id.et_code, code);
        login.findViewById(R.id.btn_next_step).performClick();
        // Waits for the MainActivity intent; any intents for other pages that were started in
        // between are taken off the queue and dropped.
        Intent main = nextStarted(MainActivity.class);
        assertEquals(registered.userId, UserManager.getInstance().getUserId());
        // Masking with the flag isolates that one bit, so the check passes whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /** J2.3: an unknown phone (40007) goes birthday/sex, then mask (type 1), then registers and opens main. */
    @Test
    public void registersAnUnknownPhoneThroughBirthdaySexAndMask() {
        String phone = Accounts.newPhone();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        login.findViewById(R.id.tv_send_code).performClick();
        // Only the existence of the code is awaited here; this flow does not check the page's
        // message.
        Accounts.waitUntil(() -> ServerHost.smsCode(phone) != null);
        type(login, R.id.et_code, ServerHost.smsCode(phone));
        login.findViewById(R.id.btn_next_step).performClick();

        // Robolectric does not launch activities from startActivity, so the recorded intent is
        // turned into a live activity that keeps its extras.
        Activity birthday = open(nextStarted(BirthdaySexActivity.class));
        // Ending with no age and no sex chosen must stop on this page with a message instead of
        // starting the mask page.
        birthday.findViewById(R.id.tv_end).performClick();
        assertEquals("请选择年龄段和性别", text(birthday, R.id.tv_error_msg));
        androidx.recyclerview.widget.RecyclerView ages = birthday.findViewById(R.id.recycler_view);
        // setup has already laid out the age list, so the holder at position 3 exists; picking it
        // yields ageLabel 4 in the RegisterInfo checked below.
        ages.findViewHolderForAdapterPosition(3).itemView.performClick();
        birthday.findViewById(R.id.tv_male).performClick();
        birthday.findViewById(R.id.tv_end).performClick();

        Intent maskIntent = nextStarted(UserMaskActivity.class);
        // Type 1 is the registration use of the mask page; UserMaskActivityTest opens the same
        // page with type 2 to change a signed-in user's mask.
        assertEquals(1, maskIntent.getIntExtra("key_type", 0));
        RegisterInfo info = maskIntent.getParcelableExtra("key_register_info");
        assertEquals(4, info.ageLabel);
        assertEquals(1, info.gender);
        Activity mask = open(maskIntent);
        // Moves one step forward from the first mask; after this the registered user has mask id
        // 2, as asserted below.
        mask.findViewById(R.id.iv_next).performClick();
        mask.findViewById(R.id.tv_end).performClick();
        nextStarted(MainActivity.class);
        // The mask page finishes itself once main has been started.
        assertTrue(mask.isFinishing());
        User user = UserManager.getInstance().getUser();
        assertEquals(2, user.maskId);
        assertEquals(1, user.gender);
    }

    /** J2.2/J2.4: a new QQ account (40008) binds a phone, then registers socially; the next QQ sign-in logs in. */
    @Test
    public void signsUpAndThenInWithQq() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.iv_qq).performClick();
        // A new QQ account has no phone account yet, so the button leads to the registration page
        // with social RegisterInfo that carries an openId.
        Intent registerIntent = nextStarted(RegisterActivity.class);
        RegisterInfo social = registerIntent.getParcelableExtra("key_register_info");
        assertEquals(RegisterInfo.Type.SOCIAL, social.type);
        assertNotNull(social.socialInfo.openId);

        String phone = Accounts.newPhone();
        Activity register = open(registerIntent);
        type(register, R.id.et_phone, phone);
        register.findViewById(R.id.tv_send_code).performClick();
        Accounts.waitUntil(() -> ServerHost.smsCode(phone) != null);
        type(register, R.id.et_code, ServerHost.smsCode(phone));
        register.findViewById(R.id.btn_next_step).performClick();

        Activity birthday = open(nextStarted(BirthdaySexActivity.class));
        androidx.recyclerview.widget.RecyclerView ages = birthday.findViewById(R.id.recycler_view);
        ages.findViewHolderForAdapterPosition(0).itemView.performClick();
        birthday.findViewById(R.id.tv_female).performClick();
        birthday.findViewById(R.id.tv_end).performClick();
        Activity mask = open(nextStarted(UserMaskActivity.class));
        mask.findViewById(R.id.tv_end).performClick();
        nextStarted(MainActivity.class);
        long userId = UserManager.getInstance().getUserId();
        assertTrue(userId != 0);

        // After logout, the same QQ sign-in goes straight to main with the same user id and skips
        // the registration pages.
        UserManager.getInstance().logout();
        login.findViewById(R.id.iv_qq).performClick();
        nextStarted(MainActivity.class);
        assertEquals(userId, UserManager.getInstance().getUserId());
    }

    /** J2.4, 303: a QQ account binding a phone that already has an account signs in socially, then main. */
    @Test
    public void bindingAPhoneThatHasAnAccountLogsInSocially() {
        String phone = Accounts.newPhone();
        User registered = Accounts.register(phone, 1, 1);
        // Builds the social identity by hand from the phone, so the openId and the token are new
        // on every run.
        RegisterInfo social = new RegisterInfo(new SocialInfo(2, "qq-" + phone, "token-" + phone));
        // Opens the registration page directly with that identity, skipping the login page.
        Activity register = open(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("key_register_info", social));
        type(register, R.id.et_phone, phone);
        register.findViewById(R.id.tv_send_code).performClick();
        Accounts.waitUntil(() -> ServerHost.smsCode(phone) != null);
        type(register, R.id.et_code, ServerHost.smsCode(phone));
        register.findViewById(R.id.btn_next_step).performClick();
        nextStarted(MainActivity.class);
        assertEquals(registered.userId, UserManager.getInstance().getUserId());
        // Besides the user id, a session id must be set and an API call made after the login must
        // succeed.
        assertFalse(android.text.TextUtils.isEmpty(UserManager.getInstance().getSessionId()));
        assertTrue(ApiClient.getInstance().getApiService().getDiscoverDataList(1, 10, 0).blockingFirst().isOK());
    }

    /** The input checks: a short phone and an empty code show their messages and send nothing. */
    @Test
    public void showsTheInputMessages() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // 1380000 fails the phone check, so the message appears without a code being requested.
        type(login, R.id.et_phone, "1380000");
        login.findViewById(R.id.tv_send_code).performClick();
        assertEquals("请输入正确的手机号", text(login, R.id.tv_error_msg));
        type(login, R.id.et_phone, Accounts.newPhone());
        // The code field is still empty here, so the next step stops on the code message.
        login.findViewById(R.id.btn_next_step).performClick();
        assertEquals("验证码错误", text(login, R.id.tv_error_msg));
        // These two buttons are checked by the toast text they leave behind, which ShadowToast
        // keeps.
        login.findViewById(R.id.iv_wechat).performClick();
        assertEquals("微信登录未实现", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.iv_weibo).performClick();
        assertEquals("微博登录未实现", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls through waitUntil, draining queued intents on each pass until one names cls. The match
     * is kept in a one-element array because the lambda can only capture effectively final locals.
     * Intents queued after the match stay there for the next call, and if nothing matches in time,
     * waitUntil fails the test.
     */
    private Intent nextStarted(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        Accounts.waitUntil(() -> {
            Intent next;
            while (found[0] == null && (next = app.getNextStartedActivity()) != null) {
                // Intents without an explicit component are skipped and dropped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Needs an intent with an explicit component. The class is loaded by that name and built
     * through create, start and resume with the intent attached; a class that cannot be found
     * becomes an IllegalStateException.
     */
    private static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the field's text directly, with no key events; the view must be a TextView or a
     * subclass of it such as EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * String.valueOf turns the view's CharSequence into a String so that it can be compared with
     * equals.
     */
    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
