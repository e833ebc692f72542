/*
 * Covers the first-run intro, signing in from LoginActivity, and the automatic login
 * SplashActivity performs from saved preferences. start marks the access notice and intro as seen,
 * plants an old service token, builds the splash screen and returns the intent it started.
 * startWithSavedLogin first stores an ID, an encoded password and a card address. Tests then
 * compare the started screen, the MainSkip extra and what remains in preferences. A refused saved
 * login must wipe all three stored values.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.splash.IntroActivity;
import com.melvirix.ecard.screen.splash.SplashActivity;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melvirix.ecard.screen.Screens.ID;
import static com.melvirix.ecard.screen.Screens.PWD;
import static com.melvirix.ecard.screen.Screens.next;
import static com.melvirix.ecard.screen.Screens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Intro, sign-in and the auto-login at start. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    private static LoginActivity signIn(String id, String pwd) {
        // Builds the real login screen, fills both fields and taps sign in. Callers read the
        // outcome from toasts, started intents and preferences.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_email)).setText(id);
        ((EditText) a.findViewById(R.id.login_pw)).setText(pwd);
        a.findViewById(R.id.login_btn).performClick();
        return a;
    }

    private static Intent startWithSavedLogin(String pwd) {
        // The password is stored through encodePassword, the same sealed form the sign-in test
        // checks for.
        MyApplication.prefs.edit().putString(MyApplication.KEY_LOGIN_ID, ID)
                .putString(MyApplication.KEY_LOGIN_PW, PrefsHelper.encodePassword(pwd))
                .putString(MyApplication.KEY_SAVED_ADDRESS, "00:11:22:33:44:55").commit();
        return start();
    }

    /** The app started again, past the access-rights notice and the intro. */
    private static Intent start() {
        // Both skip flags keep the splash screen away from the access notice and the intro, so its
        // next screen depends on the saved login alone.
        MyApplication.prefs.edit().putBoolean("AccessPermissionSkip", true).putBoolean("IntroSkip", true).commit();
        // A known old token lets savedLoginLogsInAtStart prove that a fresh one was issued.
        MyApplication.serviceToken = "token-of-last-run";
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next();
    }

    @Test
    public void introLastPageStartsLoginAndIsNotShownAgain() {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Button start = a.findViewById(R.id.bpay_start_btn);
        // Three taps page through the intro, and on the last page the button text changes. The
        // fourth tap leaves for login.
        for (int i = 0; i < 3; i++) start.performClick();
        assertEquals(a.getString(R.string.intro_lets_start), start.getText().toString());
        start.performClick();
        assertEquals(LoginActivity.class.getName(), screen(next()));
        assertTrue(MyApplication.prefs.getBoolean("IntroSkip", false));
    }

    @Test
    public void signInOpensMainAndKeepsTheLoginForNextStart() {
        Screens.member(ID, PWD);
        signIn(ID, PWD);
        Intent main = next();
        assertEquals(MainActivity.class.getName(), screen(main));
        // MainSkip arrives here as the plain string true.
        assertEquals("true", main.getStringExtra("MainSkip"));
        assertEquals(ID, MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
        // The token the backend issued is saved so the next start can use it.
        assertEquals(MyApplication.serviceToken, MyApplication.prefs.getString(MyApplication.KEY_SERVICE_TOKEN, "-"));
        assertEquals("Ann", MyApplication.nickName);
        String kept = MyApplication.prefs.getString(MyApplication.KEY_LOGIN_PW, "");
        assertFalse(kept, kept.isEmpty() || kept.contains(PWD));   // sealed, not plain text
        assertEquals(MainActivity.class.getName(), screen(start()));   // and the next start logs in with it
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStays() {
        Screens.member(ID, PWD);
        signIn(ID, "wrong-password");
        // The toast text comes from the server's reply, not from a string resource.
        assertEquals("The ID or password is incorrect.", Screens.toast());
        assertNull(Screens.started());
        // Nothing is started and no login ID is saved for the failed attempt.
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
    }

    @Test
    public void invalidEmailIsMarkedAndNotSent() {
        Screens.member(ID, PWD);
        // An ID without an at sign fails the local check, so a required-entry toast shows and no
        // screen starts.
        LoginActivity a = signIn("ann.example.com", PWD);
        assertEquals(a.getString(R.string.str_please_check_the_required_entry_again), Screens.toast());
        assertNull(Screens.started());
    }

    @Test
    public void savedLoginLogsInAtStart() {
        Screens.member(ID, PWD);
        Intent main = startWithSavedLogin(PWD);
        assertEquals(MainActivity.class.getName(), screen(main));
        assertEquals("true", main.getStringExtra("MainSkip"));
        // The old token planted by start was replaced by a new one from the saved login.
        assertFalse("token-of-last-run".equals(MyApplication.serviceToken));
        assertEquals(MyApplication.serviceToken, MyApplication.prefs.getString(MyApplication.KEY_SERVICE_TOKEN, "-"));
        assertFalse(MyApplication.prefs.getString(MyApplication.KEY_LOGIN_PW, PWD).contains(PWD));   // kept sealed
    }

    @Test
    public void refusedSavedLogin902IsClearedAndLoginOpens() {
        Screens.member(ID, PWD);
        // The saved password no longer matches, so the backend refuses it with 902.
        Intent login = startWithSavedLogin("changed-elsewhere");
        assertEquals(LoginActivity.class.getName(), screen(login));
        // Login also opens with MainSkip, and the ID, password and card address are all cleared.
        assertEquals("true", login.getStringExtra("MainSkip"));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_PW, ""));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_SAVED_ADDRESS, ""));
    }
}
