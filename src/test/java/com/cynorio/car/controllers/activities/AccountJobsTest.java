/*
 * Drives the account screens by their visible texts. tap finds a clickable view by its label, type
 * fills an EditText, nextScreen checks which activity started next, and toastAfter returns the
 * toast an action leads to. Codes the app would get by SMS or as a captcha image are read back
 * from Backend, keyed by phone or by the session token. All tests share one Backend in the JVM, so
 * each sign-up uses a new phone from freshPhone, and a member stored in PrefStore is what shows
 * that someone is logged in.
 */
package com.cynorio.car.controllers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import cc.eltanix.core.PrefStore;
import cc.eltanix.request.TokenManager;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.fragments.MinePageFragment;
import com.cynorio.car.wxapi.WXEntryActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;

import host.Host;
import host.Idle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The account jobs run as a new user would, through the app's own screens, against the backend
 * stand-in: sign up, log in (phone, third party), forgotten password, bind a phone, log out and
 * auto-login, then the checks and refusals they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Counter that makes phones from the same millisecond differ.
     */
    private static int phones = 0;

    /** A phone number no earlier test used (the stand-in is one per JVM). */
    private static String freshPhone() {
        // Joins the last four digits of the time and the counter, each zero-padded. At a time
        // ending in 1234 ms with the counter at 7, this gives 13812340007, eleven digits.
        return String.format("138%04d%04d", System.currentTimeMillis() % 10000, phones++);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static PrefStore prefs() {
        return new PrefStore(app());
    }

    /**
     * Wraps TokenManager's exception in an AssertionError, so the token can be read inside lambdas
     * without a throws clause.
     */
    private static String token() {
        try {
            return TokenManager.getToken(app());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Searches depth-first, and only clickable TextViews count, so a label with the same text as a
     * button is skipped; contentEquals also matches styled text.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text. */
    private static void tap(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // performClick is true only when a click listener ran, so a view that ignores taps fails
        // here.
        assertTrue(view.performClick());
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent nextScreen(Class<?> expected) {
        Intent[] next = new Intent[1];
        // Takes the next intent Host hands out, so an unexpected screen started in between fails
        // the class check.
        Idle.until(() -> (next[0] = Host.next()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The toast the action leads to. */
    private static String toastAfter(Runnable action) {
        // The count is taken before the action, so a toast shown earlier cannot end the wait.
        int before = ShadowToast.shownToastCount();
        action.run();
        Idle.until(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the captcha a screen asked for (a new one after `old`) and types it. */
    private static void typeCaptcha(Activity activity, String old) {
        Backend backend = Host.backend();
        // The captcha is stored per session token. Passing the captcha an earlier screen used
        // makes the wait last until this screen has asked for a new one; with null, any captcha
        // counts.
        Idle.until(() -> backend.captcha(token()) != null && !backend.captcha(token()).equals(old));
        type(activity, R.id.captcha_code, backend.captcha(token()));
    }

    /** Login → 注册 → Register → OverRegister → Login, as a new user signs up; answers the last Login. */
    private static Login signUp(String phone) {
        Backend backend = Host.backend();
        Login login = Host.open(Login.class, null);
        tap(login, "注册新账号");
        Activity register = Host.follow(nextScreen(Register.class));
        type(register, R.id.phone, phone);
        typeCaptcha(register, null);
        // This tap sends the SMS, whose code the next screen reads back from the backend.
        tap(register, "获取短信验证码");
        Activity over = Host.follow(nextScreen(OverRegister.class));
        type(over, R.id.code, backend.smsCode(phone));
        type(over, R.id.password, "secret1");
        type(over, R.id.repeat_password, "secret1");
        tap(over, "完成注册");
        // The password secret1 set here is the one logIn types.
        return (Login) Host.follow(nextScreen(Login.class));
    }

    private static void logIn(Login login) {
        type(login, R.id.password, "secret1");
        tap(login, "登录");
        // A stored member is the sign that login finished.
        Idle.until(() -> prefs().contains("member"));
    }

    private static boolean broadcast(String action) {
        // Every broadcast the application sent so far counts, which is why bindPhone clears the
        // list first.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signUp() throws Exception {
        String phone = freshPhone();
        Login login = Host.open(Login.class, null);
        tap(login, "注册新账号");
        Activity register = Host.follow(nextScreen(Register.class));
        typeCaptcha(register, null);
        // The answer's image reaches the view as a data URI (ImageCodec); Fresco cannot decode it on
        // the host JVM (no native memory library), so the screenshot shows the empty box.
        Idle.until(() -> ((SimpleDraweeView) register.findViewById(R.id.captcha)).getController() != null);
        System.out.println("Screenshot: " + Host.screenshot(register, "account-register"));
        login = signUp(phone);
        // After sign-up, Login opens with the new phone already in the username field.
        assertEquals(phone, ((EditText) login.findViewById(R.id.username)).getText().toString());
        Host.screenshot(login, "account-login-filled");
    }

    @Test
    public void logInWithPhone() throws Exception {
        String phone = freshPhone();
        Login login = signUp(phone);
        // Opened before login so the same Home can be seen to react: go_login is visible now and
        // hidden after login.
        Home home = Host.open(Home.class, new Intent(app(), Home.class).putExtra("rs", true));
        assertEquals(View.VISIBLE, home.findViewById(R.id.go_login).getVisibility());
        type(login, R.id.password, "secret9");
        // A wrong password is refused, and no member is stored.
        assertEquals("密码错误", toastAfter(() -> tap(login, "登录")));
        assertFalse(prefs().contains("member"));
        logIn(login);
        JSONObject member = prefs().getJson("member");
        assertEquals(phone, member.getString("mobile"));
        assertTrue(login.isFinishing());
        // The push alias is a hex digest of the member id. The digest of "0" is the alias left
        // after logout, so the two must differ.
        String alias = AppUtils.toHexDigest("" + member.getInt("id"));
        assertEquals(alias, prefs().getString("alias", null));
        assertNotEquals(AppUtils.toHexDigest("0"), alias);
        assertTrue(PushAgent.getInstance(app()).getAliases("RCV-0-APP").contains(alias));
        assertTrue(broadcast("login"));
        // fragments[3] is the mine page, which fetches the member on its own; hence the wait.
        MinePageFragment mine = (MinePageFragment) home.fragments[3];
        Idle.until(() -> mine.memberInfo != null);
        assertEquals(phone, mine.memberInfo.getString("mobile"));
        assertEquals(View.GONE, home.findViewById(R.id.go_login).getVisibility());
    }

    @Test
    public void thirdPartySignInEndsInRefusal() throws Exception {
        Login login = Host.open(Login.class, null);
        tap(login, "微信");
        // The 微信 tap gets no answer on its own, so Login stays open until WXEntryActivity is
        // called below.
        Idle.settle();
        assertFalse(login.isFinishing());
        assertEquals("授权失败！", toastAfter(() -> tap(login, "QQ")));
        assertEquals("授权失败！", toastAfter(() -> tap(login, "微博")));

        // WeChat hands its sign-in answer to WXEntryActivity; Login reads the stored code back
        // and asks WeChat for a token, which the stand-in refuses.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // A new code each run, so the stored wx_code is known to come from this test.
        resp.code = "wx-code-" + freshPhone();
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // Counted before WXEntryActivity starts, because the refusal toast comes after the
        // wx_login broadcast.
        int toasts = ShadowToast.shownToastCount();
        WXEntryActivity entry = Host.open(WXEntryActivity.class,
                new Intent(app(), WXEntryActivity.class).putExtras(extras));
        assertTrue(entry.isFinishing());
        assertEquals(resp.code, prefs().getString("wx_code"));
        assertTrue(broadcast("wx_login"));
        Idle.until(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(prefs().contains("member"));
    }

    @Test
    public void forgottenPassword() throws Exception {
        Backend backend = Host.backend();
        String phone = freshPhone();
        Login login = signUp(phone);
        // Sign-up already asked for a captcha under this token, so the new screen must ask for
        // another.
        String old = backend.captcha(token());
        tap(login, "忘记密码？");
        Activity find = Host.follow(nextScreen(FindPwdActivity.class));
        type(find, R.id.phone, phone);
        typeCaptcha(find, old);
        tap(find, "下一步");
        Activity over = Host.follow(nextScreen(OverFindPwdActivity.class));
        // Picks a code that surely differs from the one sent: 111111 when the real code is 000000,
        // else 000000.
        type(over, R.id.code, "000000".equals(backend.smsCode(phone)) ? "111111" : "000000");
        type(over, R.id.password, "secret2");
        type(over, R.id.repeat_password, "secret2");
        assertEquals("短信验证码错误", toastAfter(() -> tap(over, "确认修改")));
        type(over, R.id.code, backend.smsCode(phone));
        tap(over, "确认修改");
        Login back = (Login) Host.follow(nextScreen(Login.class));
        assertEquals(phone, ((EditText) back.findViewById(R.id.username)).getText().toString());
        // The SMS code is used up once the password changes.
        assertNull(backend.smsCode(phone));
        // After the change, the old password no longer works and the new one does.
        type(back, R.id.password, "secret1");
        assertEquals("密码错误", toastAfter(() -> tap(back, "登录")));
        assertFalse(prefs().contains("member"));
        type(back, R.id.password, "secret2");
        tap(back, "登录");
        Idle.until(() -> prefs().contains("member"));
    }

    @Test
    public void bindPhone() throws Exception {
        Backend backend = Host.backend();
        String phone = freshPhone();
        // The QQ sign-in SDK answers as after a granted authorisation: a member with no phone (id 0).
        Login login = Host.open(Login.class, null);
        Map<String, String> auth = new HashMap<>();
        auth.put("access_token", "qq-token");
        auth.put("uid", "qq-" + phone);
        auth.put("expires_in", "7776000");
        // Calls Login's auth listener directly, as the QQ SDK would after the user agreed.
        login.createAuthListener().onComplete(SHARE_MEDIA.QQ, 0, auth);
        Idle.until(() -> prefs().contains("member"));
        // A member with no phone has id "0" yet is still stored, so the app counts as logged in.
        assertEquals("0", prefs().getJson("member").getString("id"));

        Activity setting = Host.open(Setting.class, null);
        // 我的地址 needs a bound phone, so the tap shows the toast and opens the Phone screen.
        assertEquals("需要先绑定手机！", toastAfter(() -> tap(setting, "我的地址")));
        Phone bind = (Phone) Host.follow(nextScreen(Phone.class));
        type(bind, R.id.mobile, phone);
        typeCaptcha(bind, null);
        // Sending is allowed once the phone and the captcha are filled.
        assertTrue(bind.sendEnabled);
        System.out.println("Screenshot: " + Host.screenshot(bind, "account-bind-phone"));
        tap(bind, "获取验证码");
        Idle.until(() -> backend.smsCode(phone) != null);
        // The QQ sign-in above already sent "login", so clearing the list makes the final check
        // see only the bind's broadcast.
        shadowOf(app()).clearBroadcastIntents();
        // Same choice as in forgottenPassword: a code that surely differs from the one sent.
        type(bind, R.id.captcha, "000000".equals(backend.smsCode(phone)) ? "111111" : "000000");
        assertEquals("短信验证码错误", toastAfter(() -> tap(bind, "确认绑定")));
        type(bind, R.id.captcha, backend.smsCode(phone));
        tap(bind, "确认绑定");
        Idle.until(bind::isFinishing);
        JSONObject member = prefs().getJson("member");
        // After binding, the member has a real id and the phone.
        assertNotEquals(0, member.getInt("id"));
        assertEquals(phone, member.getString("mobile"));
        assertTrue(broadcast("login"));
    }

    @Test
    public void logOut() throws Exception {
        Backend backend = Host.backend();
        logIn(signUp(freshPhone()));
        Home home = Host.open(Home.class, new Intent(app(), Home.class).putExtra("rs", true));
        // Moves this Home to tab 4, so logout has to bring it back.
        home.getWindow().getDecorView().findViewWithTag("4").performClick();
        assertEquals(4, home.currentTab);
        // Car/Order's back after a push opens Home on the mine tab: its home tab has no views yet.
        Home fromPush = Host.open(Home.class, new Intent(app(), Home.class).putExtra("tab", 3).putExtra("rs", true));
        // Stored so the test can check that logout clears it.
        prefs().putString("openid", "qq-openid");
        Activity setting = Host.open(Setting.class, null);
        tap(setting, "退出登录");
        Idle.until(() -> !prefs().contains("member"));
        // Waiting for the member to go is not enough; settle lets the rest of the logout work run
        // out before the checks.
        Idle.settle();
        assertFalse(prefs().contains("openid"));
        // The session under the current token is ended on the backend too.
        assertFalse(backend.sessions.containsKey(token()));
        assertEquals(AppUtils.toHexDigest("0"), prefs().getString("alias", null));
        assertTrue(PushAgent.getInstance(app()).getAliases("RCV-0-APP").contains(AppUtils.toHexDigest("0")));
        assertTrue(broadcast("logout"));
        // Both Homes, the one on tab 4 and the one opened on tab 3, go back to tab 1 and show
        // go_login.
        assertEquals(1, home.currentTab);
        assertEquals(View.VISIBLE, home.findViewById(R.id.go_login).getVisibility());
        assertEquals(1, fromPush.currentTab);
        assertEquals(View.VISIBLE, fromPush.findViewById(R.id.go_login).getVisibility());
    }

    @Test
    public void autoLoginOnMineTab() throws Exception {
        String phone = freshPhone();
        logIn(signUp(phone));
        // The stored member gets a made-up name and score 0, so only a fresh fetch can bring back
        // the phone as name and a score of 500.
        JSONObject stale = prefs().getJson("member").put("name", "旧名字").put("score", 0);
        prefs().putJson("member", stale);
        Home home = Host.open(Home.class, new Intent(app(), Home.class).putExtra("rs", true));
        home.getWindow().getDecorView().findViewWithTag("4").performClick();
        assertEquals(4, home.currentTab);
        // Opening the mine tab fetches the member again and fills the nickname with its name,
        // which for this new account is its phone.
        Idle.until(() -> phone.equals(((TextView) home.findViewById(R.id.nickname)).getText().toString()));
        assertEquals(phone, prefs().getJson("member").getString("name"));
        assertEquals(500, prefs().getJson("member").getInt("score"));
        System.out.println("Screenshot: " + Host.screenshot(home, "account-mine"));
    }

    @Test
    public void autoLoginWithoutAMemberGoesToLogin() {
        // Car/Order's back after a push opens Home on the mine tab, logged out too: the stand-in's 401 leads to Login.
        Host.open(Home.class, new Intent(app(), Home.class).putExtra("tab", 3).putExtra("rs", true));
        nextScreen(Login.class);
    }

    @Test
    public void signUpChecksAndRefusals() throws Exception {
        Backend backend = Host.backend();
        String phone = freshPhone();
        Register register = Host.open(Register.class, null);
        typeCaptcha(register, null);
        // Five digits fail the phone check.
        type(register, R.id.phone, "12345");
        assertEquals("手机号码填写有误", toastAfter(() -> tap(register, "获取短信验证码")));
        type(register, R.id.phone, phone);
        // Two letters fail the captcha form check.
        type(register, R.id.captcha_code, "ab");
        assertEquals("图片验证码填写有误", toastAfter(() -> tap(register, "获取短信验证码")));
        String captcha = backend.captcha(token());
        // AAAA or BBBB, whichever the real captcha cannot be by its first letter, so the answer is
        // certainly wrong.
        type(register, R.id.captcha_code, captcha.startsWith("A") ? "BBBB" : "AAAA");
        assertEquals("图片验证码错误", toastAfter(() -> tap(register, "获取短信验证码")));

        // Opened directly with the phone and with no SMS sent for it, so even a well-formed code
        // is refused at the end.
        Activity over = Host.open(OverRegister.class, new Intent(app(), OverRegister.class).putExtra("mobile", phone));
        // The checks come in this order: code format, matching passwords, empty password, then the
        // code itself on the backend.
        type(over, R.id.code, "12");
        assertEquals("验证码填写有误", toastAfter(() -> tap(over, "完成注册")));
        type(over, R.id.code, "123456");
        type(over, R.id.password, "a");
        type(over, R.id.repeat_password, "b");
        assertEquals("两次密码不一致", toastAfter(() -> tap(over, "完成注册")));
        type(over, R.id.password, "");
        type(over, R.id.repeat_password, "");
        assertEquals("请先填写密码", toastAfter(() -> tap(over, "完成注册")));
        type(over, R.id.password, "a");
        type(over, R.id.repeat_password, "a");
        assertEquals("短信验证码错误", toastAfter(() -> tap(over, "完成注册")));

        // Once registered, the same phone is refused by a new Register; old makes that screen wait
        // for a fresh captcha.
        signUp(phone);
        String old = backend.captcha(token());
        Register twice = Host.open(Register.class, null);
        type(twice, R.id.phone, phone);
        typeCaptcha(twice, old);
        assertEquals("该手机号已注册", toastAfter(() -> tap(twice, "获取短信验证码")));
    }

    @Test
    public void logInChecksAndRefusals() {
        Login login = Host.open(Login.class, null);
        // Seven digits fail the phone check.
        type(login, R.id.username, "1380000");
        assertEquals("登录手机填写有误", toastAfter(() -> tap(login, "登录")));
        // A well-formed phone without a password is stopped next; once a password is given, the
        // backend refuses the phone as unknown.
        type(login, R.id.username, freshPhone());
        assertEquals("请填写登录密码", toastAfter(() -> tap(login, "登录")));
        type(login, R.id.password, "secret1");
        assertEquals("该手机号未注册", toastAfter(() -> tap(login, "登录")));
        assertFalse(prefs().contains("member"));
    }

    @Test
    public void forgottenPasswordOfUnknownPhoneIsRefused() {
        FindPwdActivity find = Host.open(FindPwdActivity.class, null);
        // A phone that was never signed up.
        type(find, R.id.phone, freshPhone());
        typeCaptcha(find, null);
        assertEquals("该手机号未注册", toastAfter(() -> tap(find, "下一步")));
    }
}
